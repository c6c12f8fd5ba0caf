// Stand-in for the Facebook SDK's ShareApi, which posts through the Graph API. There is no Graph API server
// here: every share fails, on a later turn of the main looper.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    private ShareApi() {
    }

    public static void share(ShareContent shareContent, final FacebookCallback<Sharer.Result> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new FacebookException("No Graph API server: POST me/feed"));
            }
        });
    }
}
