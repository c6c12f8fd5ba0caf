/*
 * Bridges a game plugin to Google Play Games Services for sign-in, achievements, leaderboard
 * scores, player stats and snapshot saves, and reports every outcome through the static
 * PlayGameServicesCallbacks handler. setPlatformEnvironmentAndCallbacks must run first, because
 * Init and nearly every method read the current activity and the callbacks from those static
 * fields. Init creates the leaderboard maps and the achievement-load semaphore and hands control
 * to the base class. After sign-in succeeds, achievements are loaded into a map that queued
 * progress updates are applied against. Leaderboard requests record a service-id to resource-name
 * mapping that is used later to key and report the returned scores.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.WindowManager;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.Achievement;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGameServicesImpl extends BaseGameImpl {

	// ---------------------------------------------------- CONSTANTS ------------------------------------------------
	private final static int RC_ACHIEVEMENT_UI = 9003;
	/**
	 * Passed as the maximum number of entries to request around the player in
	 * loadPlayerCenteredScores.
	 */
	private final static int MAX_LEADERBOARD_SCORES = 25;

	// ----------------------------------------------------- MEMBERS -------------------------------------------------
	public boolean hasDisplayedWarning = false;
	/**
	 * Logger named after this class; trace calls use slf4j placeholders, so arguments are
	 * formatted only when that level is enabled.
	 */
	private final Logger mLog = LoggerFactory.getLogger( "com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl" );
	/**
	 * FIFO of progress updates waiting until the achievement map is loaded; entries are removed as
	 * they are applied, and ones for unknown ids are dropped.
	 */
	private Queue<AchievementPendingUpdate> mAchievementPendingUpdate =
			new LinkedList<AchievementPendingUpdate>();
	/**
	 * Maps a Play Games service id back to the string resource name the caller used, so results
	 * can be reported under the caller's name; filled by LoadPlayerLeaderboardScore and created in
	 * Init.
	 */
	private HashMap<String, String> mRequestedLeaderboardIDs;
	/**
	 * Latest retrieved scores for each leaderboard, keyed by service id; each load replaces the
	 * previous list for that id.
	 */
	private HashMap<String, ArrayList<RetrievedLeaderboard>> mLeaderBoardsMap;
	/**
	 * Created with one permit so at most one achievement load is in flight; every path out of
	 * LoadAchievements must release it, or later loads are always rejected.
	 */
	private Semaphore mLoadAchievementsSemaphore;
	/**
	 * Replaced as a whole after each successful load rather than updated in place, so readers see
	 * either the old map or the new one.
	 */
	private Map<String, Achievement> mLoadedAchievements = new HashMap<String, Achievement>();
	private boolean mAchievementsLoaded;
	/**
	 * Set when an activity result asks for a reconnect; the next SignIn call then reconnects
	 * instead of starting a fresh user sign-in, and clears it.
	 */
	private boolean mRequiredReconnect = false;

	// --------------------------------------------- STATIC MEMBERS --------------------------------------------------
	protected static ASocialPlatformEnvironment mPlatformEnvironment;
	protected static PlayGameServicesCallbacks mCallbacksHandler;
	/**
	 * Set by the first Init call; later Init calls see it and return without reinitialising.
	 */
	private static PlayGameServicesImpl instance;
	private static boolean mGiftingInboxOpened;
	private static ProgressDialog progressDialog;

	/**
	 * Must be called before Init, since Init and the callbacks read these static fields without
	 * null checks.
	 */
	public static void setPlatformEnvironmentAndCallbacks(
			ASocialPlatformEnvironment platformEnvironment,
			PlayGameServicesCallbacks callbacks ) {
		mPlatformEnvironment = platformEnvironment;
		mCallbacksHandler = callbacks;
	}

	// ---------------------------------------------------- PUBLIC METHODS -------------------------------------------
	ResultCallback<Leaderboards.LoadScoresResult> onLeaderboardScoresLoadedCallBack = new  ResultCallback<Leaderboards.LoadScoresResult>() {
		@Override
		public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
			final int status =loadScoresResult.getStatus().getStatusCode();
			mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded(" + status + ")");
			if (status == GamesStatusCodes.STATUS_OK) {
				LeaderboardScoreBuffer ldBuffer = loadScoresResult.getScores();
				final Leaderboard lb = loadScoresResult.getLeaderboard();

				mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded() lb "
						+ lb.getLeaderboardId());

				// The list is reused when present and emptied, so a second load of the same
				// leaderboard replaces rather than appends its entries.
				ArrayList<RetrievedLeaderboard> boardArray = mLeaderBoardsMap.get(lb.getLeaderboardId());
				if (boardArray == null) {
					boardArray = new ArrayList<>();
				}
				boardArray.clear();

				// Each entry is tagged with the caller's resource name, looked up from the service
				// id that LoadPlayerLeaderboardScore recorded.
				for (int i=0; i<ldBuffer.getCount(); i++) {
					boardArray.add(
							new RetrievedLeaderboard(
									GetResourceNameFromResourceTxt( lb.getLeaderboardId() ),
									lb,
									ldBuffer.get(i)
							)
					);
				}

				mLeaderBoardsMap.put(lb.getLeaderboardId(), boardArray);

				// Only the first variant's time span is reported back with the completion
				// callback.
				LeaderboardVariant v = lb.getVariants().get(0);
				mCallbacksHandler.onLeaderboardScoresRetrievalComplete(
						GetResourceNameFromResourceTxt(lb.getLeaderboardId()),
						v.getTimeSpan()
				);

				// The buffer is closed only after every entry has been wrapped and the callback
				// has run.
				ldBuffer.close();

			} else {
				// Failures pass only the status code; the stored scores for that leaderboard are
				// left untouched.
				mCallbacksHandler.onLeaderboardScoresRetrievalFailed(status);
			}
		}
	};
	public void Init(int clientsToUse) {
		mLog.trace("Init({})", clientsToUse);
		if (instance != null) {
			return;
		}
		// Keeps the screen on for the activity current at Init time.
		mPlatformEnvironment.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressDialog = new ProgressDialog(mPlatformEnvironment.getCurrentActivity());
		progressDialog.setMessage("Please Wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		instance = this;
		// The maps and the semaphore exist only after Init; methods that use them assume Init has
		// run.
		mRequestedLeaderboardIDs = new HashMap<String, String>();
		mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard>>();
		mLoadAchievementsSemaphore = new Semaphore(1);

		super.onCreate(
				clientsToUse,
				mPlatformEnvironment.getCurrentActivity(),
				ASocial.DEBUG
		);
	} // end Init()

	/**
	 * Translates the resource name to a service id first, because mLeaderBoardsMap is keyed by
	 * service id.
	 */
	public int GetCountForRetrievedLeaderboards(String leaderboardID) {
		mLog.trace("GetCountForRetrievedLeaderboards({})", leaderboardID);
		String leaderboardIDForExtraction = GetResourceIDFromStringID(leaderboardID);
		return mLeaderBoardsMap.get(leaderboardIDForExtraction).size();
	}

	/**
	 * Returns "" when no scores are stored for the leaderboard; an index outside the stored list
	 * throws from ArrayList.get.
	 */
	public String GetLeaderboardInfoForIndex(String leaderboardID, int index) {
		mLog.trace("GetLeaderboardInfoForIndex({}, {})", leaderboardID, index);
		String leaderboardIDForExtraction = GetResourceIDFromStringID(leaderboardID);
		ArrayList<RetrievedLeaderboard> boardArray = mLeaderBoardsMap.get(leaderboardIDForExtraction);

		if (boardArray != null) {
			RetrievedLeaderboard lb = boardArray.get(index);

			// Construct a response string. For convenience, we are using a standard delimiter of ("|") to be consistent across SDKs
			String leaderboardInfo = lb.leaderboardId + "|";
			leaderboardInfo += lb.leaderboardDisplayName + "|";
			leaderboardInfo += lb.leaderboardSortOrder + "|";
			leaderboardInfo += lb.leaderboardScore + "|";
			leaderboardInfo += lb.leaderboardRank + "|";
			leaderboardInfo += lb.playerDisplayName + "|";
			leaderboardInfo += lb.playerId;

			return leaderboardInfo;
		}
		else {
			return "";
		}
	}

	/*
	This method takes the string ID in achievements.res.txt and converts to resource id
	 */
	public String GetResourceIDFromStringID(String stringIDToTranslate) {
		// getIdentifier returns 0 when no string resource has that name in the app package, which
		// is turned into "" below.
		int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
				stringIDToTranslate,
				"string",
				mPlatformEnvironment.getCurrentActivity().getPackageName());

		if (resourceID == 0) {
			mLog.error("Unable to find resourceID for stringID = " + stringIDToTranslate + " Will not be updating this achievement at this point.");
			return "";
		}
		else {
			// The string resource's value is the service id used in requests to Play Games
			// Services.
			return mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
		}
	}

	/*
	This method does the reverse of the above - it takes the hardcoded string from achievements.res.txt
	and converts back to string resource ID - or more appropriately, just returns the Google-provided
	ID so that we can talk to Play Games Services
	 */
	public String GetResourceNameFromResourceTxt(String txtToTranslate) {
		//Obtain the leaderboard ID for the leaderboard we are calling this for
		return mRequestedLeaderboardIDs.get(txtToTranslate);
	}

	// OK to query this after sign in has been confirmed
	public String GetDisplayName() {
		// Returns "" when the helper has no player object.
		Player p = mHelper.getPlayer();
		if (p != null) {
			return p.getDisplayName();
		}
		else {
			return "";
		}
	}

	public String GetCurrentPlayerID() {
		mLog.trace("GetCurrentPlayerID()");
		// Same fallback as GetDisplayName: "" when no player is available.
		Player p = mHelper.getPlayer();
		if (p != null) {
			return p.getPlayerId();
		}
		else {
			return "";
		}
	}
	public void SignIn() {
		mLog.trace("SignIn()");
		// Reconnect path is taken once per RESULT_RECONNECT_REQUIRED; the flag is cleared after
		// the reconnect is started.
		if (mRequiredReconnect) {
			mLog.debug("PlayGameServicesImpl.SignIn() reconnecting...");
			// Reset the sign-in cancellation count before reconnecting
			super.resetSignInCancellations();
			mHelper.reconnectClient();
			mRequiredReconnect = false;
		}
		else {
			// Default path: a sign-in started by the user through the base class.
			beginUserInitiatedSignIn();

		}
	}

	public byte[] GetcloudSave(){
		return new byte[0];
	}
	// This just unpacks a byte array and casts it to a string array
	public String[] byteArrayToStringArray (byte [] b){
		String[] result=null;

		if (b == null) {
			mLog.error("PlayGameServicesImpl.byteArrayToStringArray()- payload byteArray is null!!!");
			return new String[0];
		}
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(String[].class.getName())
							&& !name.equals(Object[].class.getName())
							&& !name.equals(String.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in payload");
					}
					return super.resolveClass(desc);
				}
			};
			// The stream's top object is cast to Object[] and copied into a String[]; a non-array
			// top object or a non-String element throws and leads to the null result.
			Object[] objects = (Object[]) ois.readObject();
			result = Arrays.copyOf(objects, objects.length, String[].class);
			ois.close();
		}
		catch(Exception e){
			mLog.error( "Error converting byte[] to string[]. Error:" +e.toString());
		}
		return result;
	}

	public void resolveConflict(boolean serverResolve) {
		// No conflict resolution is done here; report a cloud load network error instead
		mCallbacksHandler.onCloudLoadNetworkError( 0, 0, null );
	}

	/**
	 * Only gameData is written to the snapshot; identifier, the pixels and the size are not used
	 * here.
	 */
	public void saveToCloud(
			String identifier,
			byte[] gameData,
			int[] imagePixels,
			int width,
			int height ) {
		if (mHelper != null) {
			// The outcome arrives later through onWriteSnapshotSucceeded or onWriteSnapshotFailed.
			mHelper.writeToSnapshot(gameData);
		}
	}

    public void loadFromCloud () {
       if (mHelper != null) {
          // The outcome arrives later through onLoadSnapshotSucceeded or onLoadSnapshotFailed.
          mHelper.loadFromSnapshot();
       }
    }

	public void showUpdatePlayGameServicesPopup() {
		mLog.trace("showUpdatePlayGameServicesPopup()");
		// Builds and shows the dialog on the UI thread, since Android dialogs must be created
		// there.
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Resources aResources = mPlatformEnvironment.getCurrentActivity().getResources();
				final String aPackageName = mPlatformEnvironment.getCurrentActivity().getPackageName();
				AlertDialog.Builder builder = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
				// Title and message are looked up by resource name in the app's own package.
				builder.setTitle(aResources.getString(aResources.getIdentifier("google_play_services_out_of_date_title", "string", aPackageName)));
				builder.setMessage(aResources.getString(aResources.getIdentifier("google_play_services_out_of_date_message", "string", aPackageName)))
						.setCancelable(false)
						.setPositiveButton(aResources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Opens the store page for the Google Play services package; if no
								// activity can handle the intent, the error is only logged.
								intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
								try {
									mPlatformEnvironment.getCurrentActivity().startActivity(intent);
								} catch (ActivityNotFoundException e) {
									mLog.error("Failed to find specified application.", e);
								}
							}
						})
						.setNegativeButton(aResources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Each client getter returns null when no account has signed in, and every caller checks for
	 * that before using the client.
	 */
	public AchievementsClient getAchievementsClient() {
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		return signedInAccount != null ? Games.getAchievementsClient(activity, signedInAccount) : null;
	}
	public LeaderboardsClient getLeaderboardsClient() {
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		return signedInAccount != null ? Games.getLeaderboardsClient(activity, signedInAccount) : null;
	}
	public PlayersClient getPlayersClient() {
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		return signedInAccount != null ? Games.getPlayersClient(activity, signedInAccount) : null;
	}

	// ----------------------------------------- LOCAL OVERRIDES ------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);

		// A reconnect-required result is handled here and not passed to the base class; every
		// other result goes to the base class.
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// Report the disconnect and flag a reconnect for the next SignIn() call
			mCallbacksHandler.onDisconnectedFromPGS();
			mRequiredReconnect = true;
			// Paired with resetSignInCancellations in SignIn, which runs before the reconnect.
			super.setSignInCancelledToMax();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------------------ BACK-END CALLS ------------------------------------

	@Override
	public void onSignInFailed() {
		mLog.trace("onSignInFailed()");
		mHasSignInFailedAlreadyCalled = true;

		// The availability code is turned into a ConnectionResult only to log its message and
		// code.
		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
		final ConnectionResult connResult = new ConnectionResult(result);
		mLog.trace("onSignInFailed()" + connResult.getErrorMessage() + connResult.getErrorCode());
		// The update popup is shown only for SERVICE_VERSION_UPDATE_REQUIRED; the failure callback
		// fires in every case.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity()) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			this.showUpdatePlayGameServicesPopup();

		}
		mCallbacksHandler.onConnectionFailedToPGS();
	} // end onSignInFailed()

	@Override
	public void onSignInSucceeded() {
		mLog.trace("onSignInSucceeded()");
		// This gets triggered when we successfully sign in to GPS
		hasDisplayedWarning = false;

		// Both loads are asynchronous, so onConnectedToPGS can fire before achievements or stats
		// arrive.
		LoadAchievements();
		LoadGamerStats();

		mCallbacksHandler.onConnectedToPGS();
	} // end onSignInSucceeded()

	@Override
	public void onWriteSnapshotFailed(){
		mCallbacksHandler.onCloudPushFail(0,0);
	}

	@Override
	public void onWriteSnapshotSucceeded() {
		if (mHelper != null) {
			// The base helper supplies the snapshot data passed with the success callback.
			mCallbacksHandler.onCloudPushSuccess(1, 1, mHelper.getSnapshot());
		}
	}

	@Override
	public void onLoadSnapshotFailed(){
		mCallbacksHandler.onCloudLoadFail(0,0);
	}

	@Override
	public void onLoadSnapshotSucceeded() {
		if (mHelper != null) {
			mCallbacksHandler.onCloudLoadSuccess(1, 1, mHelper.getSnapshot());

		}
	}

	/**
	 * Used as the guard for achievement updates and loads; it is false until the helper exists and
	 * reports a signed-in state.
	 */
	public boolean isGoogleApiClientConnected() {
		return mHelper != null && mHelper.isSignedIn();
	}

	// -------------------------------------------------------------------------
	// GPS DELEGATES
	// -------------------------------------------------------------------------
	// --------------------------------------------------------------------------------
	// Achievements methods
	// --------------------------------------------------------------------------------

	public void UpdateAchievement(String achievementID, float progressPercent) {
		// For example, two calls made before the first load finishes are both queued and then
		// applied in call order when the load succeeds.
		mLog.trace("UpdateAchievement({}, {})", achievementID, progressPercent);
		if (!isGoogleApiClientConnected()) {
			// Not signed in; the update is dropped
			return;
		}

		// Cache the achievement to update
		AchievementPendingUpdate pending = new AchievementPendingUpdate(achievementID, progressPercent);
		mAchievementPendingUpdate.add(pending);
		// Starts a load if needed; if one is already running, the semaphore rejects this call and
		// that load's success handler drains the queue.
		if (!mAchievementsLoaded) {
			LoadAchievements();
		}

		// Process pending updates - will do nothing if !mAchievementsLoaded
		processPendingAchievementUpdates();
	}

	public void LoadAchievements() {
		mLog.trace("LoadAchievement()");
		if (!isGoogleApiClientConnected()) {
			return;
		}

		// A non-blocking attempt, so overlapping calls return at once instead of waiting for the
		// running load.
		if (!mLoadAchievementsSemaphore.tryAcquire()) {
			mLog.error("Already loading achievements - ignore");
			return;
		}
		try {

			// getAchievementsClient() returns null without a signed-in account: nothing to load.
			AchievementsClient client = getAchievementsClient();
			if (client == null) {
				mLoadAchievementsSemaphore.release();
				return;
			}
			// forceReload true asks for fresh data rather than a cached copy.
			client.load(true /*forceReload*/)
					.addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
						@Override
						public void onSuccess(AnnotatedData<AchievementBuffer> data) {
							try {
								final AchievementBuffer achievementBuffer = data.get();
								mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback1() Success!!!");
								Map<String, Achievement> map = new HashMap<String, Achievement>();
								// Builds the new map keyed by achievement id before replacing the
								// old one, so lookups never see a half-filled map.
								for (int i = 0; i < achievementBuffer.getCount(); i++) {
									map.put(
											achievementBuffer.get(i).getAchievementId(),
											new PlayGameServicesAchievement(PlayGameServicesImpl.this, achievementBuffer.get(i))
									);
								}

								// The buffer is closed after every entry has been wrapped.
								achievementBuffer.close();

								mAchievementsLoaded = true;
								mLoadedAchievements = map;
								mCallbacksHandler.onAchievementsRetrievalComplete();
								// Applies updates queued while the load was running.
								processPendingAchievementUpdates();
							} finally {
								// Released in finally so an exception from the callbacks or the
								// update loop still frees the semaphore.
								mLoadAchievementsSemaphore.release();
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback1() Error while trying to LoadAchievements : ErrorCode = " + e.getMessage());
							// On failure mAchievementsLoaded stays as it was, so queued updates
							// wait for a later successful load.
							mLoadAchievementsSemaphore.release();
						}
					});
		} catch (RuntimeException e) {
			mLoadAchievementsSemaphore.release();
			throw e;
		} catch (Error e) {
			mLoadAchievementsSemaphore.release();
			throw e;
		}
	}

	public float GetAchievementProgress( String achievementId ) {
		mLog.trace("GetAchievementProgress({})", achievementId);
		// Returns 0.0f both before achievements load and for unknown ids, so the two cases cannot
		// be told apart here.
		Achievement achievement = mLoadedAchievements.get(achievementId);
		if(achievement != null) {
			mLog.debug("PlayGameServicesImpl.GetAchievementProgress() Progress =" + achievement.getProgress());
			return achievement.getProgress();
		}
		return 0.0f;
	}

	public void onShowAchievementsRequested() {
		mLog.trace("onShowAchievementsRequested() " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

		// Shows the Play Games achievements screen once the intent is ready.
		AchievementsClient client = getAchievementsClient();
		// Null without a signed-in account: there is no screen to show.
		if (client == null) {
			return;
		}
		client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				startActivityForResult(intent, 9002);
			}
		});

	}

	private void startActivityForResult(Intent intent, final int requestCode) {

		try {
			// If launching fails, Google's error dialog is tried first; when
			// showErrorDialogFragment returns false, the plugin's own update popup is shown
			// instead.
			mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
			boolean resultFailure = GoogleApiAvailability.getInstance().showErrorDialogFragment(mPlatformEnvironment.getCurrentActivity(), result, requestCode);
			if (!resultFailure) {
				this.showUpdatePlayGameServicesPopup();
			}
			mLog.trace(e.getMessage() + "error code" + result + "requestCode " + requestCode);
		}
	}

	private void processPendingAchievementUpdates() {
		// Returns without touching the queue until a load has succeeded, so nothing is lost before
		// then.
		if (!mAchievementsLoaded) {
			// Not ready yet
			return;
		}
		mLog.debug("processPendingAchievementUpdates");


		while (!mAchievementPendingUpdate.isEmpty()) {
			// Process in order
			AchievementPendingUpdate pending = mAchievementPendingUpdate.remove();
			// Each update is looked up in the current map; unknown ids are logged and dropped, not
			// requeued.
			Achievement loadedAchievement = mLoadedAchievements.get(pending.achievementId);
			if (loadedAchievement == null) {
				mLog.error("Can't update unknown achievement " + pending.achievementId);
			}
			else {
				mLog.debug("processPendingAchievementUpdates"+ loadedAchievement.toString());

				loadedAchievement.updateProgress(pending.progressPercent);
			}
		}
	}



	public void onShowLeaderboardsRequested()  {
		mLog.trace("onShowLeaderboardsRequested()");
		// Shows the screen listing all leaderboards once the intent is ready.
		LeaderboardsClient client = getLeaderboardsClient();
		// Null without a signed-in account: there is no screen to show.
		if (client == null) {
			return;
		}
		client.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				startActivityForResult(intent, 9002);
			}
		});
	} // end onShowLeaderboardsRequested()

	public void LoadPlayerLeaderboardScore(final String leaderboardId, final int span, final int leaderboardCollection) {
		mLog.trace("LoadPlayerLeaderboardScore({}, {}, {})", leaderboardId, span, leaderboardCollection);
		// leaderboardId is the string resource name; the scores come back under the id it holds.
		final String serviceId = GetResourceIDFromStringID(leaderboardId);
		// The mapping is stored before the signed-in check, so it is recorded even when no request
		// is sent; a missing resource maps "" to the name.
		mRequestedLeaderboardIDs.put(serviceId, leaderboardId);
		LeaderboardsClient client = getLeaderboardsClient();
		// Null without a signed-in account: there are no scores to load.
		if (client == null) {
			return;
		}
		// Requests up to MAX_LEADERBOARD_SCORES entries around the player for the given span and
		// collection.
		client.loadPlayerCenteredScores(serviceId, span, leaderboardCollection, MAX_LEADERBOARD_SCORES)
				.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
					@Override
					public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
						// A failed task, or a successful one with no result, leaves scores null.
						final LeaderboardsClient.LeaderboardScores scores = task.isSuccessful() ? task.getResult().get() : null;
						// Status comes from the result when scores are present, from an
						// ApiException's status, or otherwise CommonStatusCodes.ERROR; a
						// successful task with null data has no exception and gets ERROR.
						final Status status = scores != null ? new Status(GamesStatusCodes.STATUS_OK)
								: task.getException() instanceof ApiException ? ((ApiException) task.getException()).getStatus()
								: new Status(CommonStatusCodes.ERROR);
						// Wraps the task result in the older LoadScoresResult shape so the shared
						// handler can process it.
						onLeaderboardScoresLoadedCallBack.onResult(new Leaderboards.LoadScoresResult() {
							@Override
							public Status getStatus() {
								return status;
							}

							@Override
							public Leaderboard getLeaderboard() {
								return scores.getLeaderboard();
							}

							@Override
							public LeaderboardScoreBuffer getScores() {
								return scores.getScores();
							}
						});
					}
				});
	}

	private void LoadGamerStats() {
		mLog.trace("LoadGamerStats()");
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		if (signedInAccount == null) {
			return;
		}
		// forceReload false lets the client answer from cached stats.
		Games.getPlayerStatsClient(activity, signedInAccount).loadPlayerStats(false)
				.addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerStats>>() {
					@Override
					public void onSuccess(AnnotatedData<PlayerStats> data) {
						// Stats are wrapped in GamerStats before being passed on; a failure passes
						// the exception itself.
						mCallbacksHandler.onGamerStatsLoaded(new GamerStats(data.get()));
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						mCallbacksHandler.onGamerStatsLoadFailed(e);
					}
				});
	}

	public String getDescriptor() {
		return "";
	}

} // end class PlayGameServicesImpl
