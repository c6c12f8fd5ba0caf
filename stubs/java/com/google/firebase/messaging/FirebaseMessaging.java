// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the push token service), which is not served as a
// plain jar. The token is made on first request and kept for the process; it is handed over later through the real
// play-services-tasks Task, as the real service answers from its server.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * This task never fails, and the token is a random UUID rather than one issued by the server,
     * so each process gets a new one.
     */
    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseMessaging.this) {
                    if (token == null) {
                        token = UUID.randomUUID().toString();
                    }
                    source.setResult(token);
                }
            }
        });
        return source.getTask();
    }
}
