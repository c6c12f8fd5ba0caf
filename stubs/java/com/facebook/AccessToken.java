// Stand-in for the Facebook SDK's AccessToken (the SDK is served only as an AAR and Facebook's service cannot be
// had here). The current token is the one the last login gave, until logout; a change is told to the trackers.
// It also keeps the user's name when the login screen gave one, for the Graph stand-in's profile answer.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final String userName;

    /** @param userName the user's name, or null when the login screen named none */
    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions, String userName) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.userName = userName;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers are told on every call, even when the token is unchanged, unlike the SDK, which
        // tells them only of a change.
        AccessTokenTracker.tell(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    String getUserName() {
        return userName;
    }
}
