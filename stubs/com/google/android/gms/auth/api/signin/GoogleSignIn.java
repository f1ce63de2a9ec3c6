package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in, a sign-in service that isn't rebuilt here. The sign-in screen is the
 * host's part: it is started with the client's sign-in Intent (action ACTION_SIGN_IN, carrying the
 * options as extras) and returns an Intent carrying the account's EXTRA_ID, EXTRA_ID_TOKEN and
 * EXTRA_EMAIL. The last account signed in stays signed in for silentSignIn() until signOut().
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EMAIL = "email";
    /** Status code of the ApiException when the screen returned no account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID))
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL));
        return Tasks.forResult(signedIn);
    }
}
