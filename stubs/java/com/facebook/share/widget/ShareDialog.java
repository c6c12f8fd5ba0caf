// Stand-in for the Facebook SDK's ShareDialog. Showing it starts the share screen for a result (action
// "com.facebook.SHARE", with the content as extras); the screen's result decides: RESULT_OK shares (extra
// "post_id" names the post), RESULT_CANCELED cancels, and anything else, or an "error_message", is an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else if (resultCode != Activity.RESULT_OK || data == null || data.hasExtra("error_message")) {
                            callback.onError(new FacebookException(data != null ? data.getStringExtra("error_message") : "Share failed"));
                        } else {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                        }
                    }
                });
    }

    /**
     * Always starts the share screen, while the SDK's dialog picks the Facebook app, a web dialog
     * or a feed dialog by its mode.
     */
    public void show(ShareContent content) {
        Intent intent = new Intent("com.facebook.SHARE");
        content.putInto(intent);
        activity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
