// Stand-in for the Facebook SDK's GameRequestDialog. Showing it starts the request screen for a result (action
// "com.facebook.GAME_REQUEST", with the request as extras); the screen's result decides: RESULT_OK sends it to
// the recipients in the string list extra "to", RESULT_CANCELED cancels, and anything else, or an
// "error_message", is an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else if (resultCode != Activity.RESULT_OK || data == null || data.hasExtra("error_message")) {
                            callback.onError(new FacebookException(data != null ? data.getStringExtra("error_message") : "Request failed"));
                        } else {
                            ArrayList<String> to = data.getStringArrayListExtra("to");
                            callback.onSuccess(new Result(to != null ? to : new ArrayList<String>()));
                        }
                    }
                });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.GAME_REQUEST");
        content.putInto(intent);
        activity.startActivityForResult(intent, CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }

    /**
     * Gives no request id, unlike the SDK's result, which also has getRequestId.
     */
    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
