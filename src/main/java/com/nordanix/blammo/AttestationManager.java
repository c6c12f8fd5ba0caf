/*
 * Requests a SafetyNet attestation for a nonce supplied by native code and reports the outcome
 * back through the native OnAttestDataRetrieved callback. GetAttestationData checks the Play
 * services version, stores the nonce and the native address in static fields, resets the retry
 * state and calls TryGetAttestation. The success listener rejects an empty or error-bearing
 * result. Both listeners route failures into HandleAttestationError, which reschedules
 * TryGetAttestation on a Timer with a doubling delay until the retry limit and then reports
 * failure. A successful attempt reports the JWS string with an empty error and a true flag.
 */
package com.nordanix.blammo;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AttestationManager {
    /**
     * Static, so every attempt, including timer retries, sends the nonce stored by the latest
     * GetAttestationData call.
     */
    private static byte[] mNonce;
    /**
     * Passed back unchanged as the last argument of every OnAttestDataRetrieved call.
     */
    private static long mCppAttestMgrAddress;
    private static String API_KEY = "YOUR_API_KEY";
    /**
     * Key sent with every attest request in TryGetAttestation.
     */
    private static String API_KEY_PROD = "YOUR_PROD_API_KEY";
    private static String TAG = "BLAMMO";
    private Context mContext = null;
    private Timer timer;
    /**
     * Delay in milliseconds before the first retry; later delays double from this value.
     */
    private static final long firstRetryTime = 4 * 1000;
    private static final int maxRetries = 5;
    /**
     * Counts failed attempts since the last GetAttestationData; reaching maxRetries ends the
     * retries.
     */
    private int retriesTotal = 0;
    private long retryTimer = firstRetryTime;

    public AttestationManager(Context c){
        mContext = c;
        // A java.util.Timer runs its scheduled tasks on its own single background thread, so
        // retries run there.
        timer = new Timer();
    }
    /**
     * Implemented in native code; receives the JWS (empty on failure), an error text (empty on
     * success), the success flag and the stored address.
     */
    private static native void OnAttestDataRetrieved(String jsonWebSignature, String errorString, boolean success, long cppAttestMgrAddress);

    public static void debug(String message) {
    }

    /**
     * Decodes the payload of the compact JWS into an AttestationStatement using the Jackson JSON
     * factory; returns null when parsing throws IOException, after printing the rejected string to
     * standard error.
     */
    private static AttestationStatement ParseJWT(String jws) {
        AttestationStatement payload = null;
        // Parse the attestation statement payload from the jws.
        try {
            JsonWebSignature jsonWebSignature = JsonWebSignature.parser(JacksonFactory.getDefaultInstance())
                    .setPayloadClass(AttestationStatement.class)
                    .parse(jws);
            payload = (AttestationStatement) jsonWebSignature.getPayload();
        } catch (IOException e) {
            System.err.println("Failure: " + jws + " is not valid JWS format.");
            return null;
        }

        return payload;
    }

    /**
     * Returns the string's bytes in the platform default charset, which is UTF-8 on Android,
     * copied through a ByteArrayOutputStream; a null argument throws NullPointerException from
     * getBytes.
     */
    private byte[] ConvertNonceToBytes(String s){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            outputStream.write( s.getBytes() );
        }
        catch( IOException ex )
        {
            return null;
        }
        return outputStream.toByteArray();
    }

    /**
     * Shared failure path for empty results, payload errors and failed requests; each call counts
     * one failure.
     */
    private void HandleAttestationError(String errorMessage){
        retriesTotal++;
        debug("Attest: Error occured - " + errorMessage);
        // With maxRetries at 5, failures one to four schedule retries after 4000, 8000, 16000 and
        // 32000 ms (4000 * 2^(n-1)). The fifth failure reports its message to native code, so at
        // most five requests are made.
        if (retriesTotal >= maxRetries)
        {
            OnAttestDataRetrieved("", errorMessage, false, mCppAttestMgrAddress);
        }
        else{
            //calculate next delay
            retryTimer = firstRetryTime * (long)Math.pow(2, (retriesTotal-1));
            //schedule retry
            debug("Attest: Retry Number " + retriesTotal + ", delay:" + retryTimer );
            // The task runs on the timer's thread, not the caller's, and starts a fresh SafetyNet
            // request.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (this) {
                        TryGetAttestation();
                    }
                }
            }, retryTimer);
        }
    }

    private void TryGetAttestation(){
        debug("Attest: requesting data from safetynet API");
        // Sends the stored nonce; the listeners below choose between success, retry and final
        // failure.
        SafetyNet.getClient(mContext)
                .attest(mNonce, API_KEY_PROD)
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        String jwt = response.getJwsResult();
                        // A response without a JWS counts as a failed attempt and goes through the
                        // retry path.
                        if (jwt == null) {
                            Exception e = new Exception("Attestation Empty JWT");
                            FirebaseCrashlytics.getInstance().recordException(e);
                            HandleAttestationError("empty jwt");
                            return;
                        }
                        // Splits long tokens into 4000-character pieces. For a 9500-character
                        // token the loop emits 0-4000 and 4000-8000, and the last part starts at
                        // 8000; at exactly 8000 characters the last part is empty.
                        if (jwt.length() > 4000) {
                            for (int i = 0; i < jwt.length() / 4000; i++) {
                                debug("Attest: jwt part " + (i + 1) + ": " + jwt.substring(i * 4000, ((i + 1) * 4000)));
                            }
                            debug("Attest: jwt last part: " +
                                    jwt.substring((int) Math.floor(jwt.length() / 4000) * 4000));
                        }
                        else{
                            debug("Attest: jwt: " + jwt);
                        }
                        // Below KitKat the payload is not parsed, so any non-null token string is
                        // reported as success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            AttestationStatement mPayload = ParseJWT(jwt);
                            // An error field inside the payload is treated like a failed request
                            // and retried.
                            if (mPayload.getError() != null) {
                                Exception e = new Exception(mPayload.getError());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                HandleAttestationError(mPayload.getError());
                                return;
                            }
                        }

                        OnAttestDataRetrieved(jwt, "", true, mCppAttestMgrAddress);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // ApiException carries a status code, which is logged before the retry
                        // path runs.
                        if (e instanceof ApiException) {
                            // An error occurred while communicating with the service.
                            ApiException apiException = (ApiException) e;
                            debug("Attest: status code: " + apiException.getStatusCode());
                            HandleAttestationError(apiException.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(apiException);
                        } else {
                            // A different, unknown type of error occurred.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            HandleAttestationError(e.getMessage());
                        }

                    }
                });
    }

    public void GetAttestationData(String nonce, long cppAttestMgrAddress){
        // Stored before the version check so the failure report below also carries it.
        mCppAttestMgrAddress = cppAttestMgrAddress;
        if (!CheckDeviceVersions()){
            // This report passes false as the success flag, as giving up in
            // HandleAttestationError does.
            OnAttestDataRetrieved("", "Services not up to date", false, mCppAttestMgrAddress);
            return;
        }
        mNonce = ConvertNonceToBytes(nonce);
        //Start Getting Attestation from API
        retriesTotal = 0;
        // Resetting the counter and the delay gives each new request the full set of retries.
        retryTimer = firstRetryTime;
        TryGetAttestation();
    }

    /**
     * Returns true only when isGooglePlayServicesAvailable reports SUCCESS against the minimum
     * version code passed. Any other result is recorded to Crashlytics and returns false.
     */
    public boolean CheckDeviceVersions(){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext, 13000000);
        if (result != ConnectionResult.SUCCESS) {
            Exception e = new Exception("Google play services not installed or old");
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }
}
