// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API server here: a request is answered on a later
// turn of the main looper. The one request it answers is a GET of the current access token's own user ("/<user id>"),
// from what the login gave: the id, and the name when the login screen named one (and "fields" asks for it). Every
// other request is answered with an error that names it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        // Only the very object now current passes, so a token from an earlier login, even of the
        // same user, gets the error answer.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || httpMethod != HttpMethod.GET
                || !graphPath.equals("/" + accessToken.getUserId())) {
            return new GraphResponse(null, new FacebookRequestError("No Graph API server: " + httpMethod + " " + graphPath));
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        try {
            JSONObject user = new JSONObject().put("id", accessToken.getUserId());
            if (fields != null && Arrays.asList(fields.split(",")).contains("name")) {
                user.putOpt("name", accessToken.getUserName());
            }
            return new GraphResponse(user, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
