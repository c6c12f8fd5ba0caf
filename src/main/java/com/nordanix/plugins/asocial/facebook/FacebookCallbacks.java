/*
 * Each Facebook action gets its own outcomes: feed posts and game requests report completion,
 * cancellation or failure separately, user info reports success or an error message, and friend
 * lists arrive as a JSON array tagged with the friend type.
 */
package com.nordanix.plugins.asocial.facebook;

import org.json.JSONArray;

/**
 * What FacebookImpl tells the game.
 */
public interface FacebookCallbacks
{
    /** @param state "OPENED" after a login, "CLOSED_LOGIN_FAILED" when it was cancelled or failed */
    public void onFacebookLoginComplete(String state);

    public void onFacebookPostFeedComplete(String postId);

    public void onFacebookPostFeedCancelled();

    public void onFacebookPostFeedFailed(Exception e);

    public void onUserInfoRetrievalFailed(String errorMsg);

    public void onUserInfoRetrievalSuccess();

    /** @param friendType "friends" or "invitable_friends" */
    public void onFriendsListRetrieved(JSONArray friendsArray, String friendType);

    public void onInvitedFriendList(String[] invitedFriends);

    public void onFacebookRequestComplete();

    public void onFacebookRequestCancelled();

    public void onFacebookRequestFailed(Exception e);
}
