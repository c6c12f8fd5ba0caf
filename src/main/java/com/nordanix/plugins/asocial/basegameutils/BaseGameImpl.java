package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards lifecycle and sign-in calls to one GameHelper and leaves the sign-in callbacks to
 * subclasses. onCreate publishes the last created instance in the static field instance.
 */
public abstract class BaseGameImpl implements GameHelper.GameHelperListener
{
    /**
     * Flag for Game Play clients
     */
    public static final int CLIENT_GAMES = 1;

    /**
     * Flag for all clients
     */
    public static final int CLIENT_ALL = 9;

    /**
     * Keep track of an instance of the implementing class so we can invoke other methods.
     */
    public static BaseGameImpl instance = null;

    /**
     * Set when onStop runs, so onResume knows to restart the helper
     */
    public static boolean mOnStopCalled = false;

    /**
     * Dedicated logger
     */
    private static final Logger mLogger = LoggerFactory.getLogger(BaseGameImpl.class);

    /**
     * Keep track of the current activity
     */
    private static Activity mCurrentActivity;

    /**
     * Debugging tag
     */
    private static String mDebugTag = "BaseGameImpl";

    public
    GameHelper    mHelper;
    protected
    int           mRequestedClients = CLIENT_GAMES;

    protected
    boolean       mDebugLog = false;

    protected
    boolean       mHasSignInFailedAlreadyCalled;

    protected
    void setRequestedClients(int requestedClients)
    {
        mRequestedClients = requestedClients;
    }

    public
    GameHelper getGameHelper()
    {
        // Built lazily from mCurrentActivity and mRequestedClients, so those must be set first, as
        // onCreate does.
        if (mHelper == null) {
            mHelper = new GameHelper(mCurrentActivity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    /**
     *
     * @param requestedClients - which clients to use
     * @param currentActivity - the current activity
     * @param enableDebugLog - dump debug logs or not
     */
    public
    void onCreate(int requestedClients, Activity currentActivity, boolean enableDebugLog)
    {
        mLogger.trace("onCreate({}, {}, {})", requestedClients, currentActivity, enableDebugLog);

        BaseGameImpl.instance = this;
        BaseGameImpl.mCurrentActivity = currentActivity;
        mDebugLog = enableDebugLog;
        // Activity and requested clients are stored before the helper is built, since
        // getGameHelper reads both.
        setRequestedClients(requestedClients);
        if (mHelper == null) {
            getGameHelper();
        }

        mHelper.setup(this);
        if (mDebugLog) {
            mHelper.enableDebugLog(mDebugLog);
        }

        // Starts the helper right away and clears mOnStopCalled, so the first onResume after
        // onCreate does not start it again.
        onStart();
    }

    protected
    void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Call only after onCreate. mHelper is used without a null check here and in the other
        // plain forwarding methods.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    protected
    void onStart()
    {
        if (mHelper != null) {
            mHelper.onStart(mCurrentActivity);
            mOnStopCalled = false;
        }
    }

    protected
    void onStop()
    {
        // Static, so the flag is shared by all instances. It is set even when no helper exists
        // yet.
        mOnStopCalled = true;
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    protected
    void onResume()
    {
        if (mOnStopCalled) {
            onStart();
            // Cleared here as well because onStart leaves the flag set when mHelper is null.
            mOnStopCalled = false;
        }
    }

    protected
    GoogleSignInClient getApiClient()
    {
        return mHelper.getGoogleSignInClient();
    }

    protected
    void onDestroy()
    {
        // Destroy only stops the helper; mHelper and the static references stay set.
        onStop();
    }

    protected
    boolean isSignedIn()
    {
        return mHelper.isSignedIn();
    }

    protected
    void beginUserInitiatedSignIn()
    {
        mHelper.beginUserInitiatedSignIn();
    }

    public
    void signOut()
    {
        mHelper.signOut();
    }

    /**
     * Display a simple alert dialog with a default title and message
     */
    protected
    void showAlert(String message)
    {
        mHelper.makeSimpleDialog(message).show();
    }

    /**
     * Display a simple alert dialog with a specified title and message
     */
    protected
    void showAlert(String title, String message)
    {
        mHelper.makeSimpleDialog(title, message).show();
    }

    /**
     * Set up the debugging tag
     * @param enable whether the helper logs debug output
     * @param tag debugging tag to store
     */
    protected void enableDebugLog(boolean enable, String tag)
    {
        mDebugLog = enable;
        mDebugTag = tag;
        if (mHelper != null) {
            mHelper.enableDebugLog(enable);
        }
    }

    protected void reconnectClient()
    {
        mHelper.reconnectClient();
    }

    protected boolean hasSignInError()
    {
        return mHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError()
    {
        return mHelper.getSignInError();
    }

    protected void setSignInCancelledToMax()
    {
        // The null check makes this and resetSignInCancellations a no-op before the helper exists.
        if (mHelper != null) {
            mHelper.setSignInCancelledToMax();
        }
    }

    protected void resetSignInCancellations()
    {
        if (mHelper != null) {
            mHelper.resetSignInCancellations();
        }
    }

    // Declared abstract so that implementations must override it
    @Override
    public abstract void onSignInFailed();

    // Declared abstract so that implementations must override it
    @Override
    public abstract void onSignInSucceeded();
}
