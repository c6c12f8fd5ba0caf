/*
 * Wraps the Facebook Android SDK for the plugin. It handles login and logout, permission requests,
 * link and photo sharing, game request dialogs, app invites, purchase event logging, and Graph
 * queries for the user's profile and friend lists. init must run after
 * setPlatformEnvironmentAndCallbacks, because it reads the current activity and wires the SDK
 * callbacks to the FacebookCallbacks object. Login, share and game request outcomes are reported
 * only through those callbacks, and only once the host forwards onActivityResult into the shared
 * CallbackManager. A cached access token, kept current by a token tracker, gates posting,
 * permission checks and Graph requests; each new non-null token starts friend and user info
 * fetches.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.acustomersupport.util.Common;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers are expected to call setPlatformEnvironmentAndCallbacks and then init before the other
 * methods; until init runs, the SDK objects, the event logger and mUserInfo are all null.
 */
public class FacebookImpl
{
    private final Logger mLog = LoggerFactory.getLogger(FacebookImpl.class.getName());
    
    private ASocialPlatformEnvironment mPlatformEnvironment;
    private FacebookCallbacks          mCallbacks;
    
    /**
     * Permission name that publishStory checks before sharing directly, and the one value for
     * which requestPermission starts a publish login instead of a read login.
     */
    private final String               PUBLISH_PERMISSION         = "publish_actions";
    /**
     * Bundle key under which onSaveInstanceState writes mPendingPublishReauthorization and from
     * which init reads it back.
     */
    private final String               PENDING_PUBLISH_KEY        = "pendingPublishReauthorization";
    
    /**
     * Parameters from the last post(Bundle, boolean) call; publishStory reads a copy of them and
     * does nothing while this is null.
     */
    private Bundle                     mPostFeedBundle            = null;
    /**
     * Chosen by each post(Bundle, boolean) call: true sends the story through the share dialog
     * with the caption as its quote, false shares directly through ShareApi when the publish
     * permission is granted.
     */
    private boolean                    mShowFeedDialog            = false;
    /**
     * Null until a token arrives, then set to the token's application id on each token change, and
     * set to "" by logout.
     */
    private String                     mAppID                     = null;
    /**
     * Seeded in init from the SDK's current token and then replaced by the tracker; null is read
     * as logged out by login, post, hasPermission, requestPermission and retrieveUserInfo.
     */
    private AccessToken                mAccessToken               = null;
    private boolean                    mPendingPublishReauthorization = false;
    /**
     * Graph fields of the user keyed by field name; each response adds entries or overwrites
     * existing keys.
     */
    private HashMap<String, String>    mUserInfo                  = null;

    /**
     * Shared by the login manager, the share dialog and every game request dialog;
     * onActivityResult feeds it so that results reach whichever callback is registered.
     */
    private CallbackManager            mCallbackManager           = null;
    private AccessTokenTracker         mAccessTokenTracker        = null;
    private ShareDialog                mShareDialog               = null;
    /**
     * Besides the share dialog, ShareApi.share and the publish-permission login callback also
     * report through this callback, so dialog posts and direct posts end in the same three
     * FacebookCallbacks methods.
     */
    private FacebookCallback<Sharer.Result> mShareCallback        = null;
    /**
     * Held in a field so that requestPermission can register it again after its one-off publish
     * login callback has taken its place.
     */
    private FacebookCallback<LoginResult> mLoginCallback          = null;

    private AppEventsLogger            mEventLogger               = null;
    
    public void setPlatformEnvironmentAndCallbacks( ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks ) {
        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
    }
    
    /**
     * Reads mPlatformEnvironment for the activity and captures mCallbacks through the callbacks,
     * so setPlatformEnvironmentAndCallbacks must come first.
     */
    public void init( final String appID ) {
        mLog.trace( "init({})", appID );

        FacebookSdk.setLegacyTokenUpgradeSupported( true );
        mCallbackManager = CallbackManager.Factory.create();
        // Success reports "OPENED", while cancel and error both report "CLOSED_LOGIN_FAILED", so
        // the receiver cannot tell a cancelled login from a failed one.
        mLoginCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess( LoginResult loginResult ) {
                mCallbacks.onFacebookLoginComplete( "OPENED" );
            }

            @Override
            public void onCancel() {
                mCallbacks.onFacebookLoginComplete( "CLOSED_LOGIN_FAILED" );
            }

            @Override
            public void onError( FacebookException error ) {
                mCallbacks.onFacebookLoginComplete( "CLOSED_LOGIN_FAILED" );
            }
        };
        LoginManager.getInstance().registerCallback( mCallbackManager, mLoginCallback );

        // Tracking reports only changes that happen after startTracking, so the token that already
        // exists is read directly a few lines below.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged( AccessToken oldAccessToken, AccessToken currentAccessToken ) {
                // Keep the cached token in sync and refresh friends and user info on a new token
                mAccessToken = currentAccessToken;
                // A null token, as after logout, leaves mAppID and mUserInfo as they were.
                if( mAccessToken != null ) {
                    mAppID = mAccessToken.getApplicationId();
                    // Both fetches read mAccessToken, so it has to be assigned before they run.
                    getFriends();
                    retrieveUserInfo();
                }
            }
        };
        mAccessTokenTracker.startTracking();

        mAccessToken = AccessToken.getCurrentAccessToken();

        // The dialog is bound to the activity that is current at init, so later posts show over
        // that activity.
        mShareDialog = new ShareDialog( mPlatformEnvironment.getCurrentActivity() );

        mShareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess( Sharer.Result result ) {
                mCallbacks.onFacebookPostFeedComplete( result.getPostId() );
            }

            @Override
            public void onCancel() {
                mCallbacks.onFacebookPostFeedCancelled();
            }

            @Override
            public void onError( FacebookException error ) {
                mCallbacks.onFacebookPostFeedFailed( error );
            }
        };
        mShareDialog.registerCallback( mCallbackManager, mShareCallback );

        // Restores the flag only when saved state exists; otherwise it stays false.
        if( null != ASocial.mSavedInstanceState ) {
            mPendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean( PENDING_PUBLISH_KEY, false );
        }

        mEventLogger = AppEventsLogger.newLogger( mPlatformEnvironment.getCurrentActivity() );

        // Before this runs, getUserInfo returns ""; after it runs, a key not yet fetched returns
        // null. For example, getUserInfo("name") gives "" before init and null after init until a
        // response arrives.
        mUserInfo = new HashMap<String, String>();
    }

    /**
     * Starts a login only when no token is cached. The result arrives later through
     * mLoginCallback; when a token is already cached, no callback fires at all.
     */
    public void login() {
        mLog.trace( "login()" );
        if( null == mAccessToken ) {
            mLog.debug( "mAccessToken is null - logging in" );
            // NATIVE_WITH_FALLBACK tries the installed Facebook app first and falls back to web
            // login. Only the read permissions public_profile and user_friends are asked for here.
            LoginManager.getInstance().setLoginBehavior( LoginBehavior.NATIVE_WITH_FALLBACK )
                .logInWithReadPermissions( mPlatformEnvironment.getCurrentActivity(), Arrays.asList( "public_profile", "user_friends" ) );
        }
        else {
            mLog.debug( "mAccessToken is not null - already logged in" );
        }
    }

    /**
     * Setting mAppID to "" lets getAppID tell a logged-out session ("") from one that never had a
     * token (null). LoginManager.logOut is called only when a token was cached, but the cached
     * token is cleared in either case.
     */
    public void logout() {
        mLog.trace( "logout()" );
        mAppID = "";
        if( null != mAccessToken ) {
            LoginManager.getInstance().logOut();
        }
        mAccessToken = null;
    }

    /**
     * The keys in params are interpreted by createGameRequestContentFromBundle.
     */
    public void request( final Bundle params ) {
        mLog.trace( "request({})", params );
        showGameRequestDialog( params );
    }

    /**
     * Passes no content, so a publish login that this call starts shares nothing and reports no
     * share outcome.
     */
    public void requestPermission( final String permission ) {
        requestPermission( permission, null );
    }

    /**
     * Does nothing when the invite dialog cannot be shown; this class does not report the dialog's
     * outcome.
     */
    public void sendInvite( String appLinkUrl, String previewImageUrl ) {
        mLog.trace( "sendInvite({})", appLinkUrl, previewImageUrl );
        if( AppInviteDialog.canShow() ) {
            AppInviteContent inviteContent = new AppInviteContent.Builder()
                .setApplinkUrl( appLinkUrl )
                .setPreviewImageUrl( previewImageUrl )
                .build();
            AppInviteDialog.show( mPlatformEnvironment.getCurrentActivity(), inviteContent );
        }
        else {
            mLog.debug( "AppInviteDialog.canShow() is false - returning without showing AppInviteDialog" );
        }
    }

    /**
     * Makes an exact string match against the permissions granted to the cached token; returns
     * false when there is no token or no permission set.
     */
    public boolean hasPermission( String permission ) {
        mLog.trace( "hasPermission({})", permission );
        if( null != mAccessToken && null != mAccessToken.getPermissions() ) {
            return mAccessToken.getPermissions().contains( permission );
        }
        else {
            mLog.debug( "mAccessToken or mAccessToken.getPermissions() is null - returning false" );
            return false;
        }
    }

    /**
     * Stores the parameters and the mode even when there is no token, so a later direct call to
     * publishStory uses them.
     */
    public void post( final Bundle params, boolean showDialog ) {
        mLog.trace( "post({}, {})", params, showDialog );
        mPostFeedBundle = params;
        mShowFeedDialog = showDialog;

        if( null != mAccessToken ) {
            publishStory();
        }
        else {
            mLog.debug( "mAccessToken is null - returning without publishing" );
        }
    }

    /**
     * Asks the Graph API for id, name and token_for_business at the path of the token's user id;
     * the reply is handled in onUserInfoRequestComplete.
     */
    public void retrieveUserInfo() {
        mLog.trace( "retrieveUserInfo()" );
        if( null == mAccessToken || null == mAccessToken.getUserId() || mAccessToken.getUserId().isEmpty() ) {
            mLog.debug( "mAccessToken is null or mAccessToken.getUserId() is null or empty - returning" );
            return;
        }
        
        Bundle params = new Bundle();
        params.putString( "fields", "id,name,token_for_business" );

        final GraphRequest request = new GraphRequest( mAccessToken, "/" + mAccessToken.getUserId(), params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted( GraphResponse response ) {
                        onUserInfoRequestComplete( response );
                    }
                } );
        
        // The request is built on the calling thread, and its executeAsync call is handed to
        // Common.runOnUIThread.
        Common.runOnUIThread( new Runnable() {
            @Override
            public void run() {
                request.executeAsync();
            }
        } );
    }

    /**
     * Copies each top-level field of the reply into mUserInfo as a string. A field that fails to
     * read is logged and skipped, and success is still reported. For example,
     * {"id":"42","name":"A"} stores id to "42" and name to "A".
     */
    public void onUserInfoRequestComplete( GraphResponse response ) {
        mLog.trace( "onUserInfoRequestComplete({})", response );
        // An error reply reports its message as a failure and leaves mUserInfo unchanged.
        if( null != response.getError() ) {
            mCallbacks.onUserInfoRetrievalFailed( response.getError().getErrorMessage() );
        }
        else {
            final JSONObject responseObject = response.getJSONObject();
            if( null == responseObject ) {
                mCallbacks.onUserInfoRetrievalFailed( "responseObject is null" );
                return;
            }
            
            Iterator<String> keys = responseObject.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                try {
                    mUserInfo.put( key, responseObject.getString( key ) );
                }
                catch( Exception e ) {
                    mLog.error( "Error parsing user info", e );
                }
            }

            mCallbacks.onUserInfoRetrievalSuccess();
        }
    }

    public String getUserInfo( String key ) {
        return ( null != mUserInfo ? mUserInfo.get( key ) : "" );
    }

    public String getAppID() {
        return mAppID;
    }

    /**
     * Returns the raw token string, or "" when no token is cached.
     */
    public String getAccessToken() {
        return ( null != mAccessToken ? mAccessToken.getToken() : "" );
    }

    public void onResume() {
        mLog.trace( "onResume()" );
    }

    public void onPause() {
        mLog.trace( "onPause()" );
    }

    /**
     * Clearing the field makes a second call a no-op. After this call, token changes no longer
     * update mAccessToken.
     */
    public void onDestroy() {
        mLog.trace( "onDestroy()" );
        if( null != mAccessTokenTracker ) {
            mAccessTokenTracker.stopTracking();
            mAccessTokenTracker = null;
        }
    }

    /**
     * The host must forward activity results here for login, share and game request callbacks to
     * fire; results that arrive before init are dropped.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        mLog.trace( "onActivityResult({}, {}, {})", requestCode, resultCode, intent );
        if( null != mCallbackManager ) {
            mCallbackManager.onActivityResult( requestCode, resultCode, intent );
        }
    }

    /**
     * outState is passed on to ASocial.SetBundleInstance even when it is null.
     */
    public void onSaveInstanceState( Bundle outState ) {
        mLog.trace( "onSaveInstanceState({})", outState );
        if( null != outState ) {
            outState.putBoolean( PENDING_PUBLISH_KEY, mPendingPublishReauthorization );
        }
        ASocial.SetBundleInstance( outState );
    }

    /**
     * BigDecimal.valueOf takes the double's shortest decimal string, so 0.99 is logged as 0.99 and
     * not as its binary expansion. Currency.getInstance throws for a null currency or one that is
     * not an ISO 4217 code.
     */
    public void logPurchase( double purchaseAmount, String currency ) {
        mLog.trace( "logPurchase({}, {})", purchaseAmount, currency );
        if( null != mEventLogger ) {
            mEventLogger.logPurchase( BigDecimal.valueOf( purchaseAmount ), Currency.getInstance( currency ) );
        }
    }

    /**
     * Wraps the file's URI in photo content and shows it in the share dialog; a null file does
     * nothing, and no token check is made here.
     */
    public void postPhoto( File photoFile ) {
        mLog.trace( "postPhoto()", photoFile );
        
        if( null == photoFile ) {
            mLog.debug( "photo is null - returning" );
            return;
        }
        else {
            SharePhoto photo = new SharePhoto.Builder().setImageUrl( Uri.fromFile( photoFile ) ).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto( photo ).build();
            post( content );
        }
    }

    /**
     * Builds link content from the stored bundle: "caption" becomes the quote only in dialog mode,
     * and "link" becomes the content URL when it is non-empty. The story then goes to the dialog,
     * or is shared directly when the publish permission is held, or waits on a publish login. For
     * example, with showDialog false and no publish permission, the content goes to
     * requestPermission and is shared when that login succeeds.
     */
    public void publishStory() {
        mLog.trace( "publishStory()" );
        if( null == mPostFeedBundle ) {
            mLog.debug( "mPostFeedBundle is null - returning" );
            return;
        }

        Bundle bundle = new Bundle( mPostFeedBundle );
        ShareLinkContent.Builder shareBuilder = new ShareLinkContent.Builder();

        if( mShowFeedDialog ) {
            shareBuilder.setQuote( getStringFromBundle( bundle, "caption", "" ) );
        }
        // getStringFromBundle maps both a missing value and an empty value to "", so this one test
        // covers both cases.
        if( false == getStringFromBundle( bundle, "link", "" ).equals( "" ) ) {
            Uri url = Uri.parse( getStringFromBundle( bundle, "link", "" ) );
            shareBuilder.setContentUrl( url );
        }

        ShareLinkContent content = shareBuilder.build();

        if( mShowFeedDialog ) {
            post( content );
        }
        else if( hasPermission( PUBLISH_PERMISSION ) ) {
            ShareApi.share( content, mShareCallback );
        }
        else {
            requestPermission( PUBLISH_PERMISSION, content );
        }
    }

    /**
     * Silent when there is no share dialog, as before init; the outcome arrives through
     * mShareCallback.
     */
    public void post( ShareContent content ) {
        mLog.trace( "post({})", content );
        if( null == mShareDialog ) {
            mLog.debug( "mShareDialog is null - returning" );
            return;
        }
        
        mShareDialog.show( content );
    }

    /**
     * Sends two independent async requests; each reply is reported separately and tagged with its
     * type, and the order of the replies is not fixed.
     */
    public void getFriends() {
        getUserFriends( "friends" );
        getUserFriends( "invitable_friends" );
    }

    /**
     * Returns without doing anything when there is no token or no permission set, or when the
     * permission is already granted. Publish permissions get a one-off callback that carries
     * content; any other permission uses a read login answered by mLoginCallback.
     */
    private void requestPermission( final String permission, final ShareContent content ) {
        mLog.trace( "requestPermission({}, {})", permission, content );

        if( null == mAccessToken || null == mAccessToken.getPermissions() ) {
            mLog.debug( "mAccessToken or mAccessToken.getPermissions() is null - returning without requesting permissions" );
            return;
        }
        
        Set<String> accessPermissions = mAccessToken.getPermissions();
        // With a one-element list, the subset test reduces to a single contains check.
        List<String> requiredPermissions = Arrays.asList( permission );
        if( !isSubsetOf( requiredPermissions, accessPermissions ) ) {
            if( permission.equals( PUBLISH_PERMISSION ) ) {
                // This login alone answers to this callback: each answer puts init's login
                // callback back for later logins.
                LoginManager.getInstance().registerCallback( mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess( LoginResult loginResult ) {
                        LoginManager.getInstance().registerCallback( mCallbackManager, mLoginCallback );
                        if( null != content ) {
                            ShareApi.share( content, mShareCallback );
                        }
                    }

                    // A declined or failed publish permission ends the post that asked for it.
                    @Override
                    public void onCancel() {
                        LoginManager.getInstance().registerCallback( mCallbackManager, mLoginCallback );
                        if( null != content ) {
                            mShareCallback.onCancel();
                        }
                    }

                    @Override
                    public void onError( FacebookException error ) {
                        LoginManager.getInstance().registerCallback( mCallbackManager, mLoginCallback );
                        if( null != content ) {
                            mShareCallback.onError( error );
                        }
                    }
                } );

                LoginManager.getInstance().logInWithPublishPermissions( mPlatformEnvironment.getCurrentActivity(), Arrays.asList( permission ) );
            }
            else {
                LoginManager.getInstance().logInWithReadPermissions( mPlatformEnvironment.getCurrentActivity(), Arrays.asList( permission ) );
            }
        }
    }

    /**
     * "friends" asks me/friends for id, name and picture; "invitable_friends" asks
     * me/invitable_friends with no params; null returns, and any other string throws
     * IllegalArgumentException.
     */
    private void getUserFriends( final String requestType ) {
        if( null == requestType ) {
            return;
        }

        final String[] requiredRequestType = { "friends", "invitable_friends" };
        String graphPath = null;
        Bundle params = new Bundle();
        if( requestType.equals( requiredRequestType[0] ) ) {
            params.putString( "fields", "id,name,picture" );
            graphPath = "me/friends";
        }
        else if( requestType.equals( requiredRequestType[1] ) ) {
            params = null;
            graphPath = "me/invitable_friends";
        }
        else {
            throw new IllegalArgumentException( String.format( "Unknown request type: %s", requestType ) );
        }
        
        final GraphRequest request = new GraphRequest( mAccessToken, graphPath, params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted( GraphResponse response ) {
                try {
                    JSONObject responseObject = response.getJSONObject();
                    // A reply without JSON reports nothing. A reply without a "data" array makes
                    // getJSONArray throw, which is caught and logged, so no friends callback fires
                    // in either case.
                    if( null != responseObject ) {
                        JSONArray data = responseObject.getJSONArray( "data" );
                        if( null != data ) {
                            mCallbacks.onFriendsListRetrieved( data, requestType );
                        }
                    }
                }
                catch( Exception e ) {
                    mLog.error( "Error while reading JSON object", e );
                }
            }
        } );
        
        Common.runOnUIThread( new Runnable() {
            @Override
            public void run() {
                request.executeAsync();
            }
        } );
    }

    /**
     * Returns true for an empty subset, and false at the first element that superset lacks.
     */
    private boolean isSubsetOf( Collection<String> subset, Collection<String> superset ) {
        for( String string : subset ) {
            if( !superset.contains( string ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new dialog on each call and registers its callback on the shared CallbackManager
     * before showing it. When params produce no content, the dialog is not shown and no request
     * callback fires.
     */
    private void showGameRequestDialog( Bundle params ) {
        GameRequestDialog requestDialog = new GameRequestDialog( mPlatformEnvironment.getCurrentActivity() );
        requestDialog.registerCallback( mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess( GameRequestDialog.Result result ) {
                // The recipient list is reported before completion, and only when the result
                // carries recipients; completion is reported in every success case.
                if( null != result ) {
                    if( null != result.getRequestRecipients() ) {
                        Object[] friendListObject = result.getRequestRecipients().toArray();
                        // Arrays.copyOf with String[].class turns the Object[] from toArray into
                        // the String[] that onInvitedFriendList takes.
                        String[] friendListArray = Arrays.copyOf( friendListObject, friendListObject.length, String[].class );
                        mCallbacks.onInvitedFriendList( friendListArray );
                    }
                }
                mCallbacks.onFacebookRequestComplete();
            }

            @Override
            public void onCancel() {
                mCallbacks.onFacebookRequestCancelled();
            }

            @Override
            public void onError( FacebookException error ) {
                mCallbacks.onFacebookRequestFailed( error );
            }
        } );
        
        GameRequestContent gameRequestContent = createGameRequestContentFromBundle( params );
        if( null != gameRequestContent ) {
            requestDialog.show( gameRequestContent );
        }
    }

    /**
     * Each recognised key calls one builder setter, and other keys are logged. Unrecognised filter
     * or action type strings leave that setting unset, and null params yield null so that no
     * dialog is shown.
     */
    private GameRequestContent createGameRequestContentFromBundle( Bundle params ) {
        if( null == params || null == params.keySet() ) {
            return null;
        }
        
        Set<String> keys = params.keySet();
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        for( String key : keys ) {
            switch( key ) {
                case "object_id":
                    String objectId = getStringFromBundle( params, "object_id", "" );
                    builder.setObjectId( objectId );
                    break;
                case "title":
                    String title = getStringFromBundle( params, "title", "" );
                    builder.setTitle( title );
                    break;
                case "message":
                    String message = getStringFromBundle( params, "message", "" );
                    builder.setMessage( message );
                    break;
                case "filters":
                    String filterString = getStringFromBundle( params, "filters", "" );
                    GameRequestContent.Filters filters = convertStringToFilter( filterString );
                    if( null != filters ) {
                        builder.setFilters( filters );
                    }
                    break;
                case "action_type":
                    String actionTypeString = getStringFromBundle( params, "action_type", "" );
                    GameRequestContent.ActionType actionType = convertStringToActionType( actionTypeString );
                    if( null != actionType ) {
                        builder.setActionType( actionType );
                    }
                    break;
                // This case fires only when the exact key "to" is present; buildInvitedFriendList
                // then also gathers every other key starting with "to". For example, keys "to" and
                // "to1" give two recipients, while "to1" alone falls to the default case and gives
                // none.
                case "to":
                    List<String> recipients = Arrays.asList( buildInvitedFriendList( params ) );
                    builder.setRecipients( recipients );
                    break;
                default:
                    mLog.debug( "No cases fit for key \"" + key + "\"" );
                    break;
            }
        }
        return builder.build();
    }

    /**
     * Matches only the exact strings "app_non_users" and "app_users"; any other string, or an
     * empty one, yields null.
     */
    private GameRequestContent.Filters convertStringToFilter( String filter ) {
        GameRequestContent.Filters filters = null;
        if( null != filter && !filter.isEmpty() ) {
            switch( filter ) {
                case "app_non_users":
                    filters = GameRequestContent.Filters.APP_NON_USERS;
                    break;
                case "app_users":
                    filters = GameRequestContent.Filters.APP_USERS;
                    break;
                default:
                    mLog.debug( "No cases fit for filter \"" + filter + "\"" );
                    break;
            }
        }
        return filters;
    }

    /**
     * Matches only the exact strings "askfor", "turn" and "send"; anything else yields null, which
     * leaves the builder's action type unset.
     */
    private GameRequestContent.ActionType convertStringToActionType( String actionType ) {
        GameRequestContent.ActionType actionTypeEnumValue = null;
        if( null != actionType && !actionType.isEmpty() ) {
            switch( actionType ) {
                case "askfor":
                    actionTypeEnumValue = GameRequestContent.ActionType.ASKFOR;
                    break;
                case "turn":
                    actionTypeEnumValue = GameRequestContent.ActionType.TURN;
                    break;
                case "send":
                    actionTypeEnumValue = GameRequestContent.ActionType.SEND;
                    break;
                default:
                    mLog.debug( "No cases fit for actionType \"" + actionType + "\"" );
                    break;
            }
        }
        return actionTypeEnumValue;
    }

    /**
     * Recipients are listed in the bundle's key iteration order; each matching value is cast to
     * String.
     */
    private String[] buildInvitedFriendList( Bundle bundle ) {
        List<String> invitedFriendList = new ArrayList<String>();
        // Every key starting with "to" holds one recipient id
        final String entryKey = "to";
        for( String key : bundle.keySet() ) {
            if( key.startsWith( entryKey ) ) {
                invitedFriendList.add( (String) bundle.get( key ) );
            }
        }

        String[] friendListArray = new String[invitedFriendList.size()];
        return invitedFriendList.toArray( friendListArray );
    }
    
    /**
     * Bundle.getString returns null for a missing key or a value that is not a String, and
     * TextUtils.isEmpty treats null and "" alike. For example, a missing "title" gives
     * defaultValue.
     */
    private String getStringFromBundle( final Bundle bundle, final String key, final String defaultValue ) {
        String str = bundle.getString( key );
        return ( TextUtils.isEmpty( str ) ? defaultValue : str );
    }
}
