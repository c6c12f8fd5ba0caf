// Stand-in for Google Sign-In's GoogleSignInClient. A silent sign-in finds the account that is still signed in
// (none on a fresh install); the sign-in screen is an intent for the caller to start for a result, which
// GoogleSignIn.getSignedInAccountFromIntent reads. Answers come on a later turn of the main looper.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** The service's status code for a silent sign-in that finds no account. */
    static final int SIGN_IN_REQUIRED = 4;
    private final Activity activity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        return GoogleSignIn.answer(account != null, account, SIGN_IN_REQUIRED);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(activity).edit().clear().commit();
        return GoogleSignIn.answer(true, null, 0);
    }
}
