/*
 * Signs the user in with a Google account and passes the account details to SignInViewModel.
 * initData builds the dependency component, injects the fields and configures the Google sign-in
 * client. initViews obtains the view model and observes its response and sign-in result streams.
 * The sign-in button launches the Google sign-in screen with request code 101. onActivityResult
 * turns the returned intent into an account, and signInWithAccount fills the shared SignInInput
 * and calls signIn. The result observer saves the returned user, opens ChatHomeActivity and
 * finishes this screen.
 */
package com.alledor.live.tv.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import app.core.dialog.DialogManager;
import app.tv.live.core.common.factory.ViewModelFactory;
import com.live.tv.app.common.util.IntentUtils;
import app.core.utils.NetworkUtils;
import app.di.component.MainComponent;
import com.live.tv.app.model.SignInInput;
import app.ui.base.MovieBaseActivity;
import com.live.tv.app.viewmodel.SignInViewModel;
import com.safedk.android.utils.Logger;
import com.ypylibs.data.storage.SharedPrefStorage;
import com.shared.lib.utils.ApplicationUtils;
import com.library.base.utils.LogUtils;
import com.alledor.live.tv.R;
import com.alledor.live.tv.ui.chathome.ChatHomeActivity;
import com.alledor.live.tv.ui.main.MainActivity;
import com.ypylibs.data.model.UserModel;
import com.ypylibs.domain.entity.YPYResponse;
import com.ypylibs.domain.entity.YPYResult;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Also serves as the click handler; onClick acts on three view ids and ignores any other.
 */
public final class SignInActivity extends MovieBaseActivity implements View.OnClickListener {
    @Inject
    public DialogManager dialogManager;
    /**
     * Stays null until configureGoogleSignIn runs in initData; the sign-in click handles null by
     * starting nothing.
     */
    public GoogleSignInClient googleSignInClient;
    @Inject
    public MainComponent mainComponent;
    /**
     * Injected first, then replaced in initViews by the instance from ViewModelProvider, so the
     * observers and signIn use that one.
     */
    @Inject
    public SignInViewModel signInViewModel;
    /**
     * One input object is reused for every attempt; each call to signInWithAccount overwrites the
     * fields it sets.
     */
    public SignInInput signInInput = new SignInInput();
    @Inject
    public SharedPrefStorage sharedPrefStorage;
    @Inject
    public ViewModelFactory viewModelFactory;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_sign_in;
    }

    @Override
    public void initData() {
        super.initData();
        setupToolbar(0, true);
        setToolbarTitle(R.string.title_sign_in);
        // The component is built for this activity and fills the @Inject fields; this must happen
        // before initViews, which throws if viewModelFactory is still null.
        MainComponent.Builder builder = getAppComponent().mainComponentBuilder();
        builder.activity(this);
        MainComponent component = builder.build();
        this.mainComponent = component;
        if (component != null) {
            component.inject(this);
            configureGoogleSignIn();
            return;
        }
        // A null component ends in the not-initialized error; the throw null after it is never
        // reached and only tells Java the method ends there.
        Intrinsics.throwUninitializedPropertyAccessException("mainComponent");
        throw null;
    }

    /**
     * Returns the injected manager or throws UninitializedPropertyAccessException naming the
     * field, so callers never receive null.
     */
    public final DialogManager getDialogManager() {
        DialogManager manager = this.dialogManager;
        if (manager != null) {
            return manager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dialogManager");
        throw null;
    }

    public final SharedPrefStorage getSharedPrefStorage() {
        SharedPrefStorage storage = this.sharedPrefStorage;
        if (storage != null) {
            return storage;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
        throw null;
    }

    @Override
    public void initViews() {
        super.initViews();
        ViewModelFactory factory = this.viewModelFactory;
        if (factory != null) {
            // The provider scopes the view model to this activity, so it survives configuration
            // changes; the injected instance is dropped.
            this.signInViewModel = new ViewModelProvider(this, factory).get(SignInViewModel.class);
            SignInViewModel model = this.signInViewModel;
            if (model != null) {
                // Each general response is shown through handleResponse with the dialog manager;
                // with this activity as owner, delivery stops once it is destroyed.
                model.getResponse().observe(this, new Observer<YPYResponse>() {
                    @Override
                    public final void onChanged(YPYResponse response) {
                        MovieBaseActivity activity = SignInActivity.this;
                        Intrinsics.checkNotNullExpressionValue(response, "it");
                        activity.handleResponse(response, SignInActivity.this.getDialogManager());
                    }
                });
                SignInViewModel model2 = this.signInViewModel;
                if (model2 != null) {
                    // Sign-in results go through processResult with only the success callback; the
                    // other three arguments are null.
                    model2.getSignInResult().observe(this, new Observer<YPYResult<UserModel>>() {
                        @Override
                        public final void onChanged(YPYResult<UserModel> result) {
                            LogUtils.INSTANCE.logD("DCM",
                                    new StringBuilder().append("=======>status code=").append(result.getStatus())
                                    .append("==>result msg=").append(result != null ? result.getMsg() : null).toString());
                            SignInActivity activity = SignInActivity.this;
                            Intrinsics.checkNotNullExpressionValue(result, "it");
                            final class OnUserSignedIn extends Lambda implements Function1 {
                                public OnUserSignedIn() {
                                    super(1);
                                }

                                /**
                                 * The user is saved before navigation, so the stored user is in
                                 * place before ChatHomeActivity starts.
                                 */
                                public final void onUser(UserModel user) {
                                    Intrinsics.checkNotNullParameter(user, "user");
                                    SignInActivity.this.getSharedPrefStorage().saveUser(user);
                                    SignInActivity.this.openChatHome();
                                }

                                @Override
                                public Object invoke(Object o) {
                                    onUser((UserModel) o);
                                    return Unit.INSTANCE;
                                }
                            }
                            activity.processResult(result, new OnUserSignedIn(), null, null, null);
                        }
                    });
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("signInViewModel");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("signInViewModel");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewModelFactory");
            throw null;
        }
    }

    public final void openChatHome() {
        // Finishing after the start removes the sign-in screen, so going back from chat home does
        // not return here.
        SignInActivity.startActivityLogged(this, new Intent(this, ChatHomeActivity.class));
        finish();
    }

    public final void handleSignInTask(Task<GoogleSignInAccount> task) {
        try {
            // getResult rethrows a failed task as ApiException; on failure the status code is
            // logged and signInWithAccount gets null, which does nothing, so the screen stays as
            // it is.
            signInWithAccount(task.getResult(ApiException.class));
        } catch (ApiException e2) {
            LogUtils.logD("DCM", "=======>signInResult:failed code=" + e2.getStatusCode());
            signInWithAccount(null);
        }
    }

    public final void configureGoogleSignIn() {
        // Default sign-in options plus email, so the account returned later can carry the address
        // used by setEmail.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        this.googleSignInClient = GoogleSignIn.getClient(this, builder.build());
    }

    public final void signInWithAccount(GoogleSignInAccount googleSignInAccount) {
        // A null account is ignored. Any exception inside, including the not-initialized errors
        // below, is caught and printed, so signIn is simply not called.
        if (googleSignInAccount != null) {
            try {
                String id = googleSignInAccount.getId();
                // Falls back to Unknown for a null or empty display name. Names over 20 characters
                // keep their first 20 and get three dots, so a 25-character name becomes 23
                // characters, while a name of exactly 20 is kept whole.
                String name = !TextUtils.isEmpty(googleSignInAccount.getDisplayName()) ? googleSignInAccount.getDisplayName() : "Unknown";
                Intrinsics.checkNotNull(name);
                if (name.length() > 20) {
                    String substring = name.substring(0, 20);
                    Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
                    name = substring + "...";
                }
                this.signInInput.setAppVersion(ApplicationUtils.INSTANCE.getVersionName(this));
                // Email and photo address fall back to empty strings when the account lacks them.
                this.signInInput.setEmail(googleSignInAccount.getEmail() != null ? googleSignInAccount.getEmail() : "");
                SignInInput input = this.signInInput;
                String uri = googleSignInAccount.getPhotoUrl() != null ? googleSignInAccount.getPhotoUrl().toString() : "";
                input.setPhotoUrl(uri);
                input.setName(name);
                // The password comes from the account id with a gg_ prefix passed through
                // NetworkUtils.encode; a null result becomes an empty string.
                String password = NetworkUtils.INSTANCE.encode("gg_" + id);
                if (password == null) {
                    password = "";
                }
                input.setPassword(password);
                SharedPrefStorage storage = this.sharedPrefStorage;
                if (storage != null) {
                    // The push token is read from storage under the push_tokens key as a String.
                    input.setPushToken((String) storage.get("push_tokens", Reflection.getOrCreateKotlinClass(String.class)));
                    LogUtils.logD("DCM", "=====>signInInput=" + this.signInInput.getInfo());
                    LogUtils.logD("DCM", "======>id=" + id + "===>email=" + googleSignInAccount.getEmail() + "==>name=" + name + "==>photoUrl=" + this.signInInput.getPhotoUrl());
                    SignInViewModel model = this.signInViewModel;
                    if (model != null) {
                        // The outcome arrives later through the getSignInResult observer set in
                        // initViews, not as a return value.
                        model.signIn(this.signInInput);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("signInViewModel");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
                throw null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation starts MainActivity explicitly before finishing, instead of only closing
        // this screen.
        SignInActivity.startActivityLogged(this, new Intent(this, MainActivity.class));
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only request code 101, the code used to launch sign-in; any exception while
        // reading the intent is printed and dropped.
        if (requestCode == 101) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                Intrinsics.checkNotNullExpressionValue(task, "task");
                handleSignInTask(task);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Integer num;
        // A null view or any unhandled id does nothing. The terms and privacy ids each choose a
        // fixed address that the single openUrl call at the end opens, while the sign-in id
        // returns early.
        if (view != null) {
            num = Integer.valueOf(view.getId());
        } else {
            num = null;
        }
        IntentUtils utils;
        String url;
        if (num != null) {
            int intValue = num.intValue();
            if (intValue == R.id.mBtnTos) {
                utils = IntentUtils.INSTANCE;
                url = "https://site.example/privacy-policy.html";
            } else if (intValue == R.id.mBtnPrivacy) {
                utils = IntentUtils.INSTANCE;
                url = "http://site.example/privacy_policy.html";
            } else if (intValue == R.id.mBtnSignIn) {
                GoogleSignInClient client = this.googleSignInClient;
                // If the client was never configured, the intent is null and the helper starts
                // nothing; otherwise the result returns to onActivityResult with code 101.
                SignInActivity.startActivityForResultLogged(this, client != null ? client.getSignInIntent() : null, 101);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
        utils.openUrl(this, url);
    }

    // Logs the call, then starts the activity only when an intent is given.
    public static void startActivityLogged(Activity activity, Intent intent) {
        // Logs a fixed marker before each start request, even when the intent is null and nothing
        // starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // Logs the call, then starts the activity for a result only when an intent is given.
    public static void startActivityForResultLogged(FragmentActivity fragmentActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is skipped, so no result callback will arrive for it.
        if (intent == null) {
            return;
        }
        fragmentActivity.startActivityForResult(intent, requestCode);
    }
}
