// Stand-in for Google Sign-In's GoogleSignInOptions: only the Play Games sign-in is used.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    /**
     * Has no builder; the real class also offers DEFAULT_SIGN_IN and GoogleSignInOptions.Builder
     * for choosing scopes and tokens.
     */
    private GoogleSignInOptions() {
    }
}
