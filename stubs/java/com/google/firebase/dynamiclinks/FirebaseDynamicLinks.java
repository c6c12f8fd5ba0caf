// Stand-in for Firebase Dynamic Links, whose service cannot be had here. A dynamic link is read from the intent's
// own URI: its "link" query parameter when it is a long dynamic link, else the URI itself; an intent without a URI
// holds none. Answers come on a later turn of the main looper.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /**
     * Any intent URI counts as a dynamic link here, while the real call gives null data for an
     * intent that carries none and resolves short links through the service.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return answer(data == null ? null : new PendingDynamicLinkData(link != null ? Uri.parse(link) : data), null);
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** Completes on a later turn of the main looper: with the result, or fails with the exception. */
    static <T> Task<T> answer(final T result, final Exception failure) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    source.setException(failure);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
