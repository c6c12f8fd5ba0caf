// Stand-in for Google Play services' SafetyNetClient (play-services-safetynet), whose attestation service cannot be
// had here. attest answers on a later turn of the main looper: it fails with DEVELOPER_ERROR when the nonce is
// shorter than 16 bytes or no API key is given, as the service does; otherwise with a JWS whose payload is made
// from what it was handed (the nonce, the app's package, the time). This host is no certified device, so the
// payload says basicIntegrity and ctsProfileMatch false; the JWS is unsigned ("alg": "none").
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SafetyNetClient {
    private static final int MIN_NONCE_BYTES = 16;
    private static final int JWS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, final String apiKey) {
        final TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nonce == null || nonce.length < MIN_NONCE_BYTES) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Nonce too short")));
                } else if (apiKey == null || apiKey.isEmpty()) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No API key")));
                } else {
                    source.setResult(new SafetyNetApi.AttestationResponse(jws(nonce)));
                }
            }
        });
        return source.getTask();
    }

    private String jws(byte[] nonce) {
        try {
            // The real payload also carries the APK's digest and its signing certificates'
            // digests; this one does not.
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", context.getPackageName())
                    .put("ctsProfileMatch", false)
                    .put("basicIntegrity", false)
                    .put("evaluationType", "BASIC");
            return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), JWS);
    }
}
