// Stand-in for play-services-auth's GoogleSignInClient (Google sign-in service, not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    /** The sign-in screen's intent; it carries GoogleSignIn.chosenAccount, which it hands back as its result. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.chosenAccount;
        if (account != null) {
            account.writeTo(intent);
        }
        return intent;
    }
}
