// Stand-in for the Google sign-in service: the sign-in screen answers with an intent whose
// AccountManager.KEY_ACCOUNT_NAME extra is the chosen account's email; with none, sign-in was cancelled.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        if (email == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }

        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
