package com.nordanix.plugins.asocial.playgameservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static facade over a single PlayGameServicesImpl. Every entry point shares the handle and
 * platform environment, so the constructor must run before Init() or any method that reaches the
 * current activity.
 */
public class PlayGameServicesGlu
{
	private static final Logger sLog = LoggerFactory.getLogger(PlayGameServicesGlu.class);
	
	static private PlayGameServicesImpl pgsHandle = null;
	/**
	 * Accumulates one-letter markers of cloud actions. It starts empty, so GetCloudStatus()
	 * returns "" until something is recorded.
	 */
	private static String cloudStatus = "";
	
	static private ASocialPlatformEnvironment mPlatformEnvironment;
	
	private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";
	
	public static String GetCloudStatus()
	{
		return cloudStatus;
	}

	public static void UpdateCloudStatus(String _status)
	{
		// Each marker is appended at most once, in first-seen order: "i", "l", "u", "l" yields
		// "ilu". An empty argument is always contained and changes nothing.
		if(!cloudStatus.contains(_status))
			cloudStatus = cloudStatus.concat(_status);
	}

	public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks)
	{
		sLog.trace("PlayGameServicesGlu({}, {})", platformEnvironment, callbacks);
		
		// Stored statically, so a later instance replaces the environment for all callers.
		mPlatformEnvironment = platformEnvironment;

		PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
	}
	
	public static void Init(int clientsToUse)
	{
        // bitwise and only the client to use
		final int clientFlags = clientsToUse & BaseGameImpl.CLIENT_GAMES;
		
		// The handle is published before its Init runs on the UI thread, so calls arriving in
		// between see a non-null handle that is not yet initialised. Calling Init again discards
		// the previous handle and its warning flag.
		pgsHandle = new PlayGameServicesImpl();
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				pgsHandle.Init(clientFlags);
			}
		});
		// Recorded as soon as initialisation is queued, not when it finishes.
		UpdateCloudStatus("i");
	}
	
	public static void onStart() 
	{
		if (pgsHandle != null)
		{
			pgsHandle.onStart();
		}
	}
	
	public static void onStop() 
	{
		if (pgsHandle != null)
		{
			pgsHandle.onStop();
		}
	}

	public static void onResume() 
	{
		if (pgsHandle != null)
		{
			pgsHandle.onResume();
		}
	}
	
	public static void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		Log.d("onActivityResult", "onActivityResult({}, {}, {}");
		if (pgsHandle != null)
		{
			pgsHandle.onActivityResult(requestCode, responseCode, intent);
		}
	}
	
	/**
	 * Returns the Google Play services status code for the current activity, where 0 (SUCCESS)
	 * means available. Needs only the environment, not Init().
	 */
	public static int IsPlayGameServicesAvailable()
	{
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		return googleApiAvailability.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
	}

	public static void SignIn()
	{
		if (pgsHandle != null)
		{
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					pgsHandle.SignIn();
					// The auto-login flag is written after SignIn() returns, whatever the sign-in
					// outcome. commit() writes synchronously on the UI thread.
					SharedPreferences.Editor _spPrefsEdit = mPlatformEnvironment.getCurrentActivity()
						.getSharedPreferences("asocial", Context.MODE_PRIVATE).edit();
					_spPrefsEdit.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
					_spPrefsEdit.commit();
				}
			});
		}
	}

	public static void SignOut()
	{
		if (pgsHandle != null)
		{
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					// The flag is cleared before signing out, so it is already false once
					// signOut() starts.
					SharedPreferences.Editor _spPrefsEdit = mPlatformEnvironment.getCurrentActivity()
							.getSharedPreferences("asocial", Context.MODE_PRIVATE).edit();
					_spPrefsEdit.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
					_spPrefsEdit.commit();
					
					pgsHandle.signOut();
					// The game's own sign-out is reported as a sign-out in the Play Games screens is.
					PlayGameServicesImpl.mCallbacksHandler.onDisconnectedFromPGS();
				}
			});
		}
	}

	public static String GetCurrentPlayerID()
	{
		// Returns "" both before Init() and while disconnected, so callers cannot tell the two
		// apart.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			return pgsHandle.GetCurrentPlayerID();
		}
		else
		{
			return "";
		}
	}

	public static void LoadPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.LoadPlayerLeaderboardScore(leaderboardId, span, leaderboardCollection);
		}
	}

	public static int GetCountForRetrievedLeaderboards(String _leaderboardID)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			return pgsHandle.GetCountForRetrievedLeaderboards(_leaderboardID);
		}
		else
		{
			return 0;
		}
	}

	public static String GetLeaderboardInfoForIndex(String _leaderboardID, int _index)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			return pgsHandle.GetLeaderboardInfoForIndex(_leaderboardID, _index);
		}
		else
		{
			return "";
		}
	}
	
	public static void ResolveConflict(boolean _loadRemoteData)
	{
		if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.resolveConflict(_loadRemoteData);
			// Marked only when connected and the resolve call was made.
			UpdateCloudStatus("c");
		}
	}

	public static boolean SignedIn()
	{
		if (null == pgsHandle)
		{
			sLog.error("SignedIn(), called before Init()");
			return false;
		}

		return pgsHandle.isGoogleApiClientConnected();
	}

	public static String GetDisplayName()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			return pgsHandle.GetDisplayName();
		}
		else
		{
			return "";
		}
	}

	public static void OnDestroy()
	{
		if (pgsHandle != null)
		{
			pgsHandle.onDestroy();
		}
	}

	//Obtains and updates achievement data.
	public static void UpdateAchievement(final String achievementID, float incrementLevel, boolean _bDontShowSigninPrompt)
	{
		// achievementID is a string resource name whose value is the Play Games ID. Nothing
		// happens if Init() has not run or the name is unknown.
		if (null == pgsHandle)
		{
			sLog.error("UpdateAchievement(), called before Init()");
			return;
		}

		if (pgsHandle.isGoogleApiClientConnected())
		{
			//Retrieve RecourceID here for evaluation.  If fails to find Resource ID, don't make any changes.
			int achievementResID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string",
					mPlatformEnvironment.getCurrentActivity().getPackageName());
			// getIdentifier returns 0 when no such resource exists.
			if (achievementResID == 0)
			{
				sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
				return;
			}
			String actualAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResID);
			pgsHandle.UpdateAchievement(actualAchievementID, incrementLevel);
		}
		else
		{
			//The user is not signed in.  Warn them if this is the first time when this session.
			if (pgsHandle.hasDisplayedWarning == false && !_bDontShowSigninPrompt)
			{
				// One flag guards achievements and leaderboards alike, so after one prompt no
				// other prompt comes from these methods until Init() creates a new handle. It is
				// set before the dialog is queued, so a second call cannot queue another.
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
						GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}
	
	//Loads achievements data from the users Google data.
	public static void LoadAchievements(boolean _bDontShowSigninPrompt)
	{
		if (null == pgsHandle)
		{
			sLog.error("LoadAchievement(), called before Init()");
			return;
		}

		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.LoadAchievements();
		}
		else
		{
			//The user is not signed in.  Warn them if this is the first time when this session.
			if (pgsHandle.hasDisplayedWarning == false && !_bDontShowSigninPrompt)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
						GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}

	//Interface for acessing achievement data for display purposes.
	public static float GetAchievementProgress(String achievementID)
	{
		// Unlike the update methods, this does not require a connection.
		if (null == pgsHandle)
		{
			sLog.error("GetAchievementProgress(), called before Init()");
			return 0.0f;
		}

		//Retrieve RecourceID here for evaluation.  If fails to find Resource ID, don't make any changes.
		int achievementResID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string",
				mPlatformEnvironment.getCurrentActivity().getPackageName());
		if (achievementResID == 0)
		{
			sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
			return 0.0f;
		}

		String actualAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResID);
		return pgsHandle.GetAchievementProgress(actualAchievementID);
	}

	//Unlocks the specified achievementID and indicates completion or 100% of objectives.
	public static void UnlockAchievement(final String achievementID, boolean _bDontShowSigninPrompt)
	{
		sLog.trace("UnlockAchievement({}, {})", achievementID, _bDontShowSigninPrompt);

		if (null == pgsHandle)
		{
			sLog.error("UnlockAchievement(), called before Init()");
			return;
		}

		if (pgsHandle.isGoogleApiClientConnected())
		{
			//Retrieve RecourceID here for evaluation.  If fails to find Resource ID, don't make any changes.
			int achievementResID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string",
					mPlatformEnvironment.getCurrentActivity().getPackageName());
			if (achievementResID == 0)
			{
				sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
				return;
			}
			
			String actualAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResID);
			
			AchievementsClient client = pgsHandle.getAchievementsClient();
			// With no client the unlock is dropped without a log entry.
			if(client != null)
			{
				client.unlock(actualAchievementID);
			}
		}
		else
		{
			//The user is not signed in.  Warn them if this is the first time when this session.
			if (pgsHandle.hasDisplayedWarning == false && !_bDontShowSigninPrompt)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
						GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}

	public static void SubmitScore(String leaderboardID, long _score, boolean _bDontShowSigninPrompt)
	{
		sLog.trace("SubmitScore({}, {}, {})", leaderboardID, _score, _bDontShowSigninPrompt);

		if (null == pgsHandle)
		{
			sLog.error("SubmitScore(), called before Init()");
			return;
		}

		if (pgsHandle.isGoogleApiClientConnected())
		{
			//Retrieve RecourceID here for evaluation.  If fails to find Resource ID, don't make any changes.
			int leaderboardResID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(leaderboardID, "string",
					mPlatformEnvironment.getCurrentActivity().getPackageName());
			if (leaderboardResID == 0)
			{
				sLog.error("Unable to find resourceID for leaderboardID = " + leaderboardID + " Will not be updating this leaderboard at this point.");
				return;
			}
			
			String actualLeaderboardID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(leaderboardResID);
			
			LeaderboardsClient client = pgsHandle.getLeaderboardsClient();
			if(client != null)
			{
				client.submitScore(actualLeaderboardID, _score);
			}
		}
		else
		{
			//The user is not signed in.  Warn them if this is the first time when this session.
			if (pgsHandle.hasDisplayedWarning == false && !_bDontShowSigninPrompt)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"),
						GetStringUsingResourceName("leaderboards_not_available_message"));
			}
		}
	}

	//Displays the Achievement Interface
	public static void onShowAchievementsRequested()
	{
		// Assumes Init() has run. When disconnected it always shows the prompt, ignoring
		// hasDisplayedWarning, since the player asked for this screen.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowAchievementsRequested();
		}
		else
		{
			//The user is not signed in.  Warn them.
			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
					GetStringUsingResourceName("achievements_not_available_message"));
		}
	}

	//Displays the leaderboard interface.
	public static void onShowLeaderboardsRequested()
	{
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowLeaderboardsRequested();
		}
		else
		{
			//The user is not signed in.  Warn them.
			DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"),
					GetStringUsingResourceName("leaderboards_not_available_message"));
		}
	}

	//A mapping function which grabs the title and message for g+ sign in messages.  Calls 
	//DisplaySignInMessage(String title, String message)
	public static void DisplaySignInMessage()
	{
		DisplaySignInMessage(GetStringUsingResourceName("gPlus_signedIn_title"), GetStringUsingResourceName("gPlus_signedIn_message"));
	}

	//Handles the display of error messages to the player.
	public static void DisplaySignInMessage(final String title, final String message)
	{
		// Dialogs are built on the UI thread. Title and message arrive already resolved, so a
		// missing resource gives an empty title or message.
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				// Choosing sign-in calls SignIn(), which posts again to the UI thread and does
				// nothing if Init() has not run.
				builder.setPositiveButton(GetStringUsingResourceName("sign_in"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						//The user has chosen to sign in.
						SignIn();
					}
				});
				// The negative button only dismisses the dialog.
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				});
				builder.show();
			}
		});
	}

	public static boolean isGoogleApiClientConnected()
	{
		if(pgsHandle != null)
		{
			return pgsHandle.isGoogleApiClientConnected();
		}
		else
		{
			return false;
		}
	}

	public static void loadFromCloud()
	{
		if(pgsHandle != null)
		{
			pgsHandle.loadFromCloud();
			// Marked once the handle call returns, whatever was loaded.
			UpdateCloudStatus("l");
		}
	}

	public static void saveToCloud(String _descriptor, byte[] savedData, int [] rgba_pixels, int final_x, int final_y)
	{
		if(pgsHandle != null)
		{
			pgsHandle.saveToCloud(_descriptor, savedData, rgba_pixels, final_x, final_y);
			UpdateCloudStatus("u");
		}
	}
	
	public static byte[] GetcloudSave()
	{
		if(pgsHandle != null)
		{
			// Returns null before Init(). Unlike the getters above, there is no connection check.
			return pgsHandle.GetcloudSave();
		}
		else
		{
			return null;
		}
	}
	
	public static String GetDescriptor()
	{
		if(pgsHandle != null)
		{
			return pgsHandle.getDescriptor();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Looks up a string resource by its name and returns its value.
	 * 
	 * @param _resName
	 *            The name of the string resource.
	 * @return The string value, or an empty string if no such resource exists.
	 */
	public static String GetStringUsingResourceName(String _resName)
	{
		// Retrieve RecourceID here for evaluation. If fails to find Resource ID,
		// don't make any changes.
		int resID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(_resName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		// Missing names yield "" rather than null, so dialog callers always receive a string.
		if (resID == 0)
		{
			sLog.error("Unable to find resourceID for resourceName = " + _resName + " Will not be updating this leaderboard at this point.");
			return "";
		}
		return mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resID);
	}
}
