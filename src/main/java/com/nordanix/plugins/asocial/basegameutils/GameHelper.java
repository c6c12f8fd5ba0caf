/*
 * Runs sign-in as a series of numbered attempts. startAttempt tries a silent sign-in and may fall
 * back to the sign-in screen, whose result arrives through onActivityResult. onAccount then
 * fetches the player, and finishAttempt settles the outcome and posts it to the listener. Every
 * asynchronous answer carries its attempt number, and isCurrent drops it once a newer attempt
 * starts or the attempt has ended. setup must run before onStart or any sign-in or saved-game
 * call. A count of cancelled sign-in screens, kept in shared preferences, decides whether a failed
 * silent sign-in may open the screen by itself.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nordanix.plugins.asocial.ASocial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the player in to Play Games, silently when the activity starts or through the sign-in screen, and keeps
 * the signed-in player and the last saved game read or written. Each sign-in attempt reports exactly one result
 * to the listener, and so does each saved-game load or write, always on a later turn of the main looper.
 */
public class GameHelper
{
    public interface GameHelperListener
    {
        /**
         * Called for service errors, for a cancelled or non-OK sign-in screen, and when signOut
         * cuts a running attempt short; getSignInError then holds the reason.
         */
        void onSignInFailed();

        /**
         * Also called when beginUserInitiatedSignIn finds the player already signed in; getPlayer
         * may still be null if the player lookup failed.
         */
        void onSignInSucceeded();

        void onWriteSnapshotFailed();

        void onWriteSnapshotSucceeded();

        void onLoadSnapshotFailed();

        void onLoadSnapshotSucceeded();
    }

    /**
     * Why the last sign-in attempt failed: the service's status code, and the sign-in screen's result code when
     * the screen was shown.
     */
    public static class SignInFailureReason
    {
        /**
         * Put in mActivityResultCode when the failure came without the sign-in screen, as with
         * silent sign-in errors or signOut cancelling an attempt.
         */
        public static final int NO_ACTIVITY_RESULT_CODE = -100;
        final int mServiceErrorCode;
        final int mActivityResultCode;

        SignInFailureReason(int serviceErrorCode, int activityResultCode)
        {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        @Override
        public String toString()
        {
            // Appears in the debug log line written by finishAttempt for a failed attempt.
            return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ", activityResultCode:" + mActivityResultCode + ")";
        }
    }

    /** Request code of the sign-in screen */
    public static final int RC_SIGN_IN = 9001;

    /** Cancelled sign-in screens after which the sign-in screen no longer opens by itself */
    static final int MAX_AUTO_SIGN_IN_CANCELLATIONS = 3;

    /**
     * One fixed saved-game name: every write replaces and every load reads this same snapshot.
     */
    private static final String SNAPSHOT_NAME = "snapshot";
    /**
     * The cancellation count lives in this private preference file so it survives restarts; a
     * missing key reads as 0.
     */
    private static final String PREFS = "GAMEHELPER_SHARED_PREFS";
    private static final String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";

    private final Logger mLog = LoggerFactory.getLogger(GameHelper.class);
    /**
     * Every listener call is posted through this main-looper handler, whatever thread the Play
     * services task completed on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaced by each onStart; the sign-in screen, the clients and the preferences all use the
     * latest activity.
     */
    private Activity mActivity;
    private GameHelperListener mListener;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Non-null exactly when signed in; set only by onAccount for the current attempt and cleared
     * by reconnectClient and signOut.
     */
    private GoogleSignInAccount mSignedInAccount;
    /**
     * May be null while signed in, when the player lookup failed.
     */
    private Player mPlayer;
    /**
     * Changed only by a successful load or write; failed ones leave the earlier bytes.
     */
    private byte[] mSnapshot;
    private boolean mDebugLog = false;

    /** Number of the latest sign-in attempt; answers to earlier attempts are dropped */
    private int mAttempt = 0;
    /** The latest attempt has not reported yet */
    private boolean mConnecting = false;
    /** The latest attempt goes on to the sign-in screen if no account is signed in */
    private boolean mShowSignInScreen = false;
    /** The sign-in screen is shown and its result not yet taken */
    private boolean mExpectingResult = false;
    /**
     * Null while an attempt runs and after a success; set by finishAttempt.
     */
    private SignInFailureReason mSignInFailureReason;

    /**
     * @param clientsToUse not used: the one Games sign-in gives every client
     */
    public GameHelper(Activity activity, int clientsToUse)
    {
        // The listener and the sign-in client are not made here; setup must run before onStart or
        // any sign-in call, since those use what it creates.
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
    }

    private void debugLog(String message)
    {
        if (mDebugLog)
        {
            mLog.debug(message);
        }
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        // DEFAULT_GAMES_SIGN_IN asks for the Games sign-in; this one client serves the silent
        // sign-in, the sign-in screen's intent and sign-out.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    public GoogleSignInClient getGoogleSignInClient()
    {
        return mGoogleSignInClient;
    }

    /**
     * Signs in silently unless the player is signed in or an attempt is running.
     */
    public void onStart(Activity activity)
    {
        // Stored first so that a sign-in screen opened by this attempt starts over the activity
        // now in front.
        mActivity = activity;
        // A running attempt is left alone; its answer is matched by attempt number, not by
        // activity, so it still reports.
        if (!isSignedIn() && !mConnecting)
        {
            startAttempt(false);
        }
    }

    /**
     * The sign-in stays, and a running attempt still reports when the activity comes back.
     */
    public void onStop()
    {
        debugLog("onStop()");
    }

    public boolean isSignedIn()
    {
        return mSignedInAccount != null;
    }

    public Player getPlayer()
    {
        return mPlayer;
    }

    /**
     * Shows the sign-in screen. A running silent attempt goes on to it if it finds no account, and a signed-in
     * player is reported signed in again.
     */
    public void beginUserInitiatedSignIn()
    {
        // During an attempt only the flag changes: a silent sign-in that then fails opens the
        // screen instead of reporting failure, and a screen already showing is left as it is.
        if (mConnecting)
        {
            mShowSignInScreen = true;
        }
        else if (isSignedIn())
        {
            // A fresh attempt number lets finishAttempt accept the report and drops stale answers,
            // so onSignInSucceeded fires again without contacting the service.
            mAttempt++;
            mConnecting = true;
            finishAttempt(mAttempt, true, null);
        }
        else
        {
            startAttempt(true);
        }
    }

    /**
     * Signs in again silently, after the games client asked for it.
     */
    public void reconnectClient()
    {
        // Ignored while an attempt runs; otherwise the account and player are dropped first, so
        // isSignedIn is false until the silent attempt completes.
        if (!mConnecting)
        {
            mSignedInAccount = null;
            mPlayer = null;
            startAttempt(false);
        }
    }

    public void signOut()
    {
        if (mConnecting)
        {
            // The running attempt ends as cancelled, so the listener gets onSignInFailed; its
            // later answers then fail isCurrent because mConnecting is false.
            finishAttempt(mAttempt, false, new SignInFailureReason(CommonStatusCodes.CANCELED, SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
        }
        mSignedInAccount = null;
        mPlayer = null;
        // Local state is cleared before this call, so isSignedIn is false at once, without waiting
        // for the returned task.
        mGoogleSignInClient.signOut();
    }

    public boolean hasSignInError()
    {
        return mSignInFailureReason != null;
    }

    public SignInFailureReason getSignInError()
    {
        return mSignInFailureReason;
    }

    private void startAttempt(boolean showSignInScreen)
    {
        // The pre-increment gives this attempt a new number that all its callbacks capture; for
        // example mAttempt 4 becomes 5, and a late answer to attempt 4 fails isCurrent.
        final int attempt = ++mAttempt;
        mConnecting = true;
        mShowSignInScreen = showSignInScreen;
        // Cleared so that hasSignInError is false while the attempt runs.
        mSignInFailureReason = null;
        if (showSignInScreen)
        {
            // The user-initiated path skips silent sign-in; the attempt stays connecting until
            // onActivityResult ends it.
            showSignInScreen();
            return;
        }
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                // Stale: a newer attempt has started, or this one was already finished, for
                // example by signOut.
                if (!isCurrent(attempt))
                {
                    return;
                }
                if (task.isSuccessful())
                {
                    onAccount(attempt, task.getResult());
                }
                else if (mShowSignInScreen || (ASocial.mAutoConnect && getSignInCancellations() < MAX_AUTO_SIGN_IN_CANCELLATIONS))
                {
                    // Reached when silent sign-in failed and either the user asked for the screen
                    // meanwhile, or auto-connect is on with fewer than
                    // MAX_AUTO_SIGN_IN_CANCELLATIONS counted; with 2 counted the screen opens,
                    // with 3 the attempt fails.
                    showSignInScreen();
                }
                else
                {
                    finishAttempt(attempt, false, new SignInFailureReason(statusCode(task.getException()), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
                }
            }
        });
    }

    private void showSignInScreen()
    {
        debugLog("showSignInScreen()");
        // Set before launching, so onActivityResult takes only an RC_SIGN_IN result this helper is
        // waiting for.
        mExpectingResult = true;
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Takes the sign-in screen's result. It signs in only when the screen says so.
     */
    public void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        // Drops results with another request code, and results that arrive when no screen was
        // launched or after finishAttempt already ended its attempt.
        if (requestCode != RC_SIGN_IN || !mExpectingResult)
        {
            return;
        }
        mExpectingResult = false;
        // The attempt number is captured because the account lookup below completes later.
        final int attempt = mAttempt;
        if (resultCode != Activity.RESULT_OK)
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                // Only RESULT_CANCELED counts toward the auto sign-in limit; other non-OK codes
                // fail without counting, and all of them report status CANCELED with the screen's
                // own result code.
                prefs().edit().putInt(KEY_SIGN_IN_CANCELLATIONS, getSignInCancellations() + 1).apply();
            }
            finishAttempt(attempt, false, new SignInFailureReason(CommonStatusCodes.CANCELED, resultCode));
            return;
        }
        // Even after RESULT_OK, the account is read from the returned intent; that can still fail,
        // and the exception's status becomes the failure reason.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                if (!isCurrent(attempt))
                {
                    return;
                }
                if (task.isSuccessful())
                {
                    onAccount(attempt, task.getResult());
                }
                else
                {
                    finishAttempt(attempt, false, new SignInFailureReason(statusCode(task.getException()), resultCode));
                }
            }
        });
    }

    private void onAccount(final int attempt, final GoogleSignInAccount account)
    {
        // The sign-in is complete only after the player lookup; a failed lookup still succeeds the
        // attempt, with a null player.
        Games.getPlayersClient(mActivity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
        {
            @Override
            public void onComplete(Task<Player> task)
            {
                // The account is stored only if the attempt is still current, so a signOut during
                // the lookup leaves the player signed out.
                if (isCurrent(attempt))
                {
                    mSignedInAccount = account;
                    mPlayer = task.isSuccessful() ? task.getResult() : null;
                    finishAttempt(attempt, true, null);
                }
            }
        });
    }

    private boolean isCurrent(int attempt)
    {
        // Both checks are needed: the number rejects answers to older attempts, and mConnecting
        // rejects answers after the current attempt has ended.
        return attempt == mAttempt && mConnecting;
    }

    private void finishAttempt(int attempt, final boolean succeeded, SignInFailureReason reason)
    {
        // Ignores a second report for the same attempt, so each attempt reports only once.
        if (!isCurrent(attempt))
        {
            return;
        }
        // State changes before the post, so isSignedIn, hasSignInError and any new sign-in call
        // see the outcome before the listener runs.
        mConnecting = false;
        mExpectingResult = false;
        mSignInFailureReason = reason;
        debugLog("sign-in attempt " + attempt + (succeeded ? " succeeded" : " failed: " + reason));
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (succeeded)
                {
                    mListener.onSignInSucceeded();
                }
                else
                {
                    mListener.onSignInFailed();
                }
            }
        });
    }

    private static int statusCode(Exception e)
    {
        // A null exception, or any exception that is not an ApiException, maps to the generic
        // ERROR code.
        return e instanceof ApiException ? ((ApiException) e).getStatusCode() : CommonStatusCodes.ERROR;
    }

    private SharedPreferences prefs()
    {
        // Looked up through the current activity; MODE_PRIVATE keeps the file to this app.
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int getSignInCancellations()
    {
        return prefs().getInt(KEY_SIGN_IN_CANCELLATIONS, 0);
    }

    /**
     * At the maximum, failed silent sign-ins no longer open the screen by themselves until
     * resetSignInCancellations; beginUserInitiatedSignIn still opens it.
     */
    public void setSignInCancelledToMax()
    {
        prefs().edit().putInt(KEY_SIGN_IN_CANCELLATIONS, MAX_AUTO_SIGN_IN_CANCELLATIONS).apply();
    }

    public void resetSignInCancellations()
    {
        prefs().edit().putInt(KEY_SIGN_IN_CANCELLATIONS, 0).apply();
    }

    public Dialog makeSimpleDialog(String text)
    {
        // Built but not shown, so the caller must show it; the neutral OK button only dismisses
        // it.
        return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text)
    {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * The bytes of the last saved game read or written, null before any.
     */
    public byte[] getSnapshot()
    {
        return mSnapshot;
    }

    public void writeToSnapshot(final byte[] data)
    {
        if (!isSignedIn())
        {
            // When not signed in, the failure is still posted through the handler like every other
            // report.
            reportSnapshot(false, false);
            return;
        }
        final SnapshotsClient client = Games.getSnapshotsClient(mActivity, mSignedInAccount);
        // With createIfNotFound true, the first write creates the snapshot; a conflict keeps the
        // most recently modified copy.
        client.open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotMetadata>>()
                {
                    @Override
                    public Task<SnapshotMetadata> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                    {
                        // If open failed, getResult throws here and the chained task fails, which
                        // the listener below reports as a write failure.
                        Snapshot snapshot = task.getResult().getData();
                        snapshot.getSnapshotContents().writeBytes(data);
                        // EMPTY_CHANGE commits the new bytes without changing the snapshot's
                        // metadata.
                        return client.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
                {
                    @Override
                    public void onComplete(Task<SnapshotMetadata> task)
                    {
                        if (task.isSuccessful())
                        {
                            // The cached bytes change only after a committed write.
                            mSnapshot = data;
                        }
                        reportSnapshot(false, task.isSuccessful());
                    }
                });
    }

    public void loadFromSnapshot()
    {
        if (!isSignedIn())
        {
            reportSnapshot(true, false);
            return;
        }
        // With createIfNotFound false, a missing snapshot makes open fail, and that is reported as
        // a load failure.
        Games.getSnapshotsClient(mActivity, mSignedInAccount)
                .open(SNAPSHOT_NAME, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
                {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                    {
                        byte[] data = null;
                        try
                        {
                            // Any failure along this chain, whether a failed task, missing data or
                            // a read error, is caught and leaves data null.
                            data = task.getResult().getData().getSnapshotContents().readFully();
                        }
                        catch (Exception e)
                        {
                            mLog.warn("No saved game loaded: {}", e.getMessage());
                        }
                        if (data != null)
                        {
                            mSnapshot = data;
                        }
                        reportSnapshot(true, data != null);
                    }
                });
    }

    /**
     * load picks the load or the write pair of callbacks, and succeeded picks the one within that
     * pair.
     */
    private void reportSnapshot(final boolean load, final boolean succeeded)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (load && succeeded)
                {
                    mListener.onLoadSnapshotSucceeded();
                }
                else if (load)
                {
                    mListener.onLoadSnapshotFailed();
                }
                else if (succeeded)
                {
                    mListener.onWriteSnapshotSucceeded();
                }
                else
                {
                    mListener.onWriteSnapshotFailed();
                }
            }
        });
    }
}
