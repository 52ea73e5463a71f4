// Stand-in for play-services-auth's GoogleSignInAccount (Google sign-in service, not served here):
// the signed-in account's id, name, e-mail and photo.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public final class GoogleSignInAccount {
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_NAME = "googleSignInAccount.name";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_PHOTO = "googleSignInAccount.photo";

    private final String id;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    void writeTo(Intent intent) {
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_NAME, displayName);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PHOTO, photoUrl);
    }

    /**
     * Returns null when the intent is null or lacks the id extra, and GoogleSignIn turns that null
     * into a cancelled sign-in; the other extras may still be null.
     */
    static GoogleSignInAccount fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ID)) {
            return null;
        }
        return new GoogleSignInAccount(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME),
                intent.getStringExtra(EXTRA_EMAIL), (Uri) intent.getParcelableExtra(EXTRA_PHOTO));
    }
}
