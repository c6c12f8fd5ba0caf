// Stand-in for the Facebook SDK's LoginManager. A login starts the login screen for a result (action
// "com.facebook.LOGIN", extra "permissions"); the screen's result decides: RESULT_OK with extras "access_token"
// and "user_id" (and "name", when the screen gives it) logs that user in with the permissions asked (added to
// those the user already granted), RESULT_CANCELED cancels, and anything else, or an "error_message", is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private ArrayList<String> requested = new ArrayList<String>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        onLoginResult(resultCode, data, callback);
                    }
                });
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The kind of permission is not checked here, unlike the SDK, which throws when publish
        // permissions are asked as read ones or the reverse.
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        requested = new ArrayList<String>(permissions);
        // The behavior only rides along as an extra and nothing here acts on it, while the SDK
        // uses it to choose between the Facebook app and a web login.
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", requested)
                .putExtra("loginBehavior", loginBehavior.name()), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data != null ? data.getStringExtra("access_token") : null;
        String userId = data != null ? data.getStringExtra("user_id") : null;
        if (resultCode != Activity.RESULT_OK || token == null || data.hasExtra("error_message")) {
            callback.onError(new FacebookException(data != null && data.hasExtra("error_message")
                    ? data.getStringExtra("error_message") : "Login failed"));
            return;
        }
        Set<String> granted = new HashSet<String>(requested);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(userId)) {
            granted.addAll(current.getPermissions());
        }
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId, granted, data.getStringExtra("name"));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
