package com.nordanix.plugins.asocial.playgameservices;

/**
 * 
 * Callback interface to notify the app of various PlayGameServices specific events
 *
 */
public interface PlayGameServicesCallbacks 
{

	/**
	 * Called when the app is successfully connected to Google Play Services
	 */
	public void onConnectedToPGS();
	
	/**
	 * Called when the app fails to connect to Google Play Services
	 */
	public void onConnectionFailedToPGS();
	
	/**
	 * Called when the app is disconnected to Google Play Services
	 */
	public void onDisconnectedFromPGS();
	
	/**
	 * Called when a snapshot has been successfully fetched from the cloud
	 * 
	 * @param slotIndex index of the snapshot slot the app has requested for
	 * @param version version number of the snapshot
	 * @param data data contained in this snapshot
	 */
	public void onCloudLoadSuccess(int slotIndex, int version, byte[] data);
	
	/**
	 * Called when success has occurred after a reconnect attempt has been made
	 * 
	 * @param slotIndex index of the snapshot slot the app has requested for
	 * @param version version number of the snapshot
	 * @param data data contained in this snapshot
	 */
	public void onCloudReconnectRequired(int slotIndex, int version, byte[] data);
	
	/**
	 * Called when a snapshot is not found for a particular slot index
	 * 
	 * @param errorCode one of the Snapshots.ErrorStatus error codes
	 */
	public void onCloudLoadFail(int slotIndex, int errorCode);
	
	/**
	 * Called when a snapshot has failed to load because of a network error
	 * 
	 * @param slotIndex index of the snapshot slot the app has requested for
	 * @param version version number of the snapshot
	 * @param data data contained in this snapshot
	 */
	public void onCloudLoadNetworkError(int slotIndex, int version, byte[] data);
	
	/**
	 * Called when a single conflict has occurred locally and on cloud
	 * 
	 * @param index index of the snapshot slot the app has requested for
	 * @param local version number of the local snapshot
	 * @param remote version number of the remote snapshot
	 * @param conflict conflict ID
	 */
	public void onCloudConflict(int index, String local, String remote, String conflict);
	
	/**
	 * Called when success has occurred after conflict resolution
	 * 
	 * @param index index of the snapshot slot the app has requested for
	 * @param version version number of the resolved snapshot
	 * @param data data contained in this resolved snapshot
	 */
	public void onCloudLoadSuccessPostConflictResolution(int index, int version, byte[] data);
	
	/**
	 * Called when an attempt to save data on the cloud is successful
	 * 
	 * @param version version number of the saved snapshot
	 * @param data data to save
	 */
	public void onCloudPushSuccess(int version, int index, byte[] data);
	
	/**
	 * Called when an attempt to save data on the cloud has failed
	 * 
	 * @param version version number of the saved snapshot
	 */
	public void onCloudPushFail(int index, int version);
	
	/**
	 * Called when gamer stats on the cloud are retrieved successfully
	 *
	 * @param gamerStats gamer stats to get from cloud
	 * @see GamerStats
	 */
	public void onGamerStatsLoaded(GamerStats gamerStats);
	
	/**
	 * Called when request for gamer stats on the cloud fails.
	 * 
	 * @param t throwable indicating the error
	 */
	public void onGamerStatsLoadFailed(Throwable t);
	
	/**
	 * Called when player score is retrieved successfully
	 * 
	 * @param leaderboardId the leaderboardId 
	 * @param score corresponding player score
	 */
	public void onPlayerLeaderboardScoreRetrieved(String leaderboardId, long score);
	
	/**
	 * Called after asynchronous retrieval of scores for all time, weekly, daily leaderboards is completed successfully
	 */
	public void onLeaderboardScoresRetrievalComplete(String leaderboardId, int numScoresSubmitted);
	
	/**
	 * Called when the asynchronous retrieval of scores fails for All time/Weekly/Daily leaderboards.
	 */
	public void onLeaderboardScoresRetrievalFailed(int retrievalCallsSuccessfullyExecuted);
	
	/**
	 * Callback when achievements retrievel is completed.
	 */
	public void onAchievementsRetrievalComplete();
	
	/**
	 * Called when quests have been loaded successfully
	 * @param numQuests number of quests tracking/claimable/accepted
	 */
	public void onQuestsLoaded(int numQuests);
	/**
	 * Called when a quest is marked successfully(only if).
	 * 
	 * @param questId ID of the quest completed
	 * @param questName name of the quest completed
	 * @param reward description
	 * @param questBannerImageToLoad the uri of the image
	 */
	public void onQuestCompleted(String questId, String questName, String reward, String questBannerImageToLoad);
	/**
	 * Called when the reward for the quest is successfully claimed. If quest could not be claimed, 
	 * pls check callback onQuestRewardPreviouslyClaimed() for more info.
	 */
	public void onQuestRewardClaimed();
	/**
	 * Called when the reward for the quest is not/unable to be claimed.
	 */
	public void onQuestRewardPreviouslyClaimed();
	
	/**
	 * Callback triggered when we have new gifts received and they have to be updated in the internal database.
	 */
	public void onNewGiftsReceived();
	/**
	 * Callback in case a gift is accepted, that we have to grant to player.
	 */
	public void onGiftAccepted(byte[] giftsByteArray, String senderId);
	
	/**
	 * Callback triggered when we have new wishes received and they have to be updated in the internal database.
	 */
	public void onNewWishesReceived();
	/**
	 * Callback in case a wish is accepted, that we have to grant to player.
	 */
	public void onWishAccepted(byte[] wishByteArray, String requestId);
	
}
