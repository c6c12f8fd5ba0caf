/*
 * Presents a static game-services facade in which every method does nothing. Void calls return at
 * once, and getters return fixed values: leaderboard score and rank are -1, strings are empty, raw
 * data is null and server data is an empty array.
 */
package com.nordanix.plugins.asocial.amazon;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

public class AmazonGameCircleGlu 
{
	public static void Init( ASocialPlatformEnvironment engineContextObj, AmazonGameCircleCallbacks callbacksObj, int supportedGCFeatures, boolean bDebugBuild ) {}
	
	public static void migrateV1Data() {}
	
	public static byte[] getRawData()
	{
		// Returns null, while getServerData returns an empty array, so a caller reading both has
		// to handle the two results differently.
		return null;
	}
	
	public static String getDeveloperString()
	{
		return "";
	}
	
	public static byte[] getServerData()
    {
	    return new byte[0];
    }

	public static void sync(String developerString, byte[] rawGameData) {}
	
	public static void onResolveConflictUsingServerData() {}
	
	public static void onResolveConflictUsingLocalData(String descriptor, byte[] data) {}
	
	public static void onPause(boolean paused) {}
	
	public static void flush() {}
	
	public static void loadPlayerInfo() {}
	
	public static void SetPopUpLocation(int iWhere) {}
	
	public static void UpdateProgress(String achievementID, float fComplete) {}
	
	public static void ShowAchievementsOverlay() {}
	
	public static void GetAchivementPercentileComplete(String achievementID) {}
	
	public static void IsAchievementHidden(String achievementID) {}
	
	public static void IsAchievementUnlocked(String achievementID) {}
	
	public static void SubmitScore(String leaderboardID, long lScore) {}
	
	public static void ShowLeaderboardsOverlay() {}
	
	public static void getLeaderboards(String what, String where) {}
	public static long getLeaderboardScore(int nWhich)
	{
		// Every index, valid or not, gives -1; the rank getter below does the same.
		return -1;
	}
	public static int getLeaderboardRank(int nWhich)
	{
		return -1;
	}
	public static String getLeaderboardPlayerName(int nWhich)
	{
		return "";
	}
	public static String getLeaderboardPlayerId(int nWhich)
	{
		return "";

	}
	/**
	 * Neither lookup fires a callback, so no score or rank result ever arrives.
	 */
	public static void GetLBScore(String leaderboardID, String strUser) {}
	public static void GetLBRank(String leaderboardID, String strUser) {}

	private static void InitGameCircle(boolean bDebugBuild) {}
}
