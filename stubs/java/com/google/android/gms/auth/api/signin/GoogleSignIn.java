// Stand-in for Google Sign-In's GoogleSignIn (Google Play services auth), which is not served as a plain jar and
// whose service cannot be had here. The signed-in account is kept in the app's preferences ("gms.auth.signin"):
// the sign-in screen's result signs a player in only when it names one (extras "id" and "displayName"), and a
// signed-in account stays until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    /** The service's status code for a sign-in that the player did not complete. */
    static final int SIGN_IN_CANCELLED = 12501;
    private static Context sContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        return id != null ? new GoogleSignInAccount(id, prefs.getString("displayName", null)) : null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra("id") : null;
        if (id == null) {
            return answer(false, null, SIGN_IN_CANCELLED);
        }
        // Needs getClient to have run first to set sContext, unlike the library, which needs no
        // earlier call.
        prefs(sContext).edit().putString("id", id).putString("displayName", data.getStringExtra("displayName")).commit();
        return answer(true, getLastSignedInAccount(sContext), 0);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms.auth.signin", Context.MODE_PRIVATE);
    }

    /** Completes on a later turn of the main looper, as the service answers: with the result, or fails with the status. */
    static <T> Task<T> answer(final boolean succeeded, final T result, final int failureStatus) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (succeeded) {
                    source.setResult(result);
                } else {
                    source.setException(new ApiException(new Status(failureStatus)));
                }
            }
        });
        return source.getTask();
    }
}
