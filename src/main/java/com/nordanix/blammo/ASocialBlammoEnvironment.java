/*
 * Connects native game code to the Google Play Games Services and Facebook plugins by implementing
 * their callback interfaces and passing results on to native methods. Most progress state is kept
 * in static fields, so the static entry points (saveToCloud, facebookRequest, facebookPost) and
 * the instance callbacks see the same flags. A cloud save reads compressed_default.sav and pushes
 * it; savingToCloud blocks overlapping pushes until a push callback clears it. On connect, a
 * missing upload file triggers a cloud load whose bytes land in cloudsav.sav before the content
 * view is set up. A Facebook request or post stores the native values it is given and hands them
 * back in the matching completion callback.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.util.Log;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;
import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.GamerStats;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Connection flags are per instance, while request and save state is static because the static
 * entry points have no instance to read from.
 */
public class ASocialBlammoEnvironment
implements
PlayGameServicesCallbacks,
ASocialPlatformEnvironment,
FacebookCallbacks
{
   private static final XLogger log = XLoggerFactory.getXLogger(ASocialBlammoEnvironment.class);

   /**
    * Set by onStop and cleared by onResume; while it is true, isConnectedPGSGC() reports false
    * even if the connection flag is still set.
    */
   private static boolean stopped;   
   /** 
    * waitingForCloud denotes that in process of loading cloud data
    */
   public static boolean waitingForCloud = false;

   /**
    * Name of temp file to save Google Play Cloud data to
    */
   private static final String tempFileFromCloud = "cloudsav.sav";
   
   /**
    * Name of final cloud save file to write to file system
    */
   private static final String writeFromCloudFilename = "default.sav";

   /**
    * Name of File to upload to cloud
    */
   private static final String uploadFileName = "compressed_default.sav";

   /** currently saving to cloud */
   private static boolean savingToCloud = false;

   /**
    * loading native resources has been completed or there is connection active
    * Set to true in onConnectedToPGS
    * Set to true in onConnectionFailedToPGS
    */
   public static boolean finishedLoading = false;
   
   /**
    * last time a save to cloud succeeded
    */
   private static long lastSaveTime = 0L;

   /**
    * Minimum save time interval in milliseconds
    */
   private static int SAVE_TIME_INTERVAL =  1000 * 30;
   
   // Built-in client ids
   public static final int CLIENT_NONE = 0x0;
   /**
    * Bit flags meant to be combined with OR; CLIENT_ALL is 1|2|4|8 = 15 (0xF).
    */
   public static final int CLIENT_GAMES = 0x1;
   public static final int CLIENT_PLUS = 0x2;
   public static final int CLIENT_APPSTATE = 0x4;
   public static final int CLIENT_SNAPSHOT = 0x8;
   public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE | CLIENT_SNAPSHOT;

   /**
    * Guards facebookRequest so only one request is pending. It is cleared by onInvitedFriendList,
    * onFacebookRequestCancelled, onFacebookRequestFailed and onFacebookRequestComplete.
    */
   private static boolean facebookRequestInProgress = false;
   /**
    * Values passed to facebookRequest and handed back unchanged to native facebookRequestCallback;
    * zero in callback means no request is waiting for a friend list.
    */
   private static long callback = 0L;
   private static long userData = 0L;

   private static long fbPointer = 0L;
   /**
    * Set by facebookPost and returned to native facebookPostComplete by whichever post-feed
    * callback fires, which then zeroes them.
    */
   private static long fbManager = 0L;
   private static long fbPostCbPointer = 0L;
   private static long fbDataPointer = 0L;
   
   private boolean isConnectedGPlus = false;
   /**
    * Set true only in onConnectedToPGS, and false on a failed connect or a disconnect.
    */
   private boolean isConnectedPGSGC = false;

   /**
    * Resets the cloud and Facebook-post statics, so creating a new instance drops any pending
    * post. Statics not listed here (callback, userData, lastSaveTime, stopped) keep their values.
    */
   public ASocialBlammoEnvironment() 
   {
      log.entry();
      waitingForCloud = false;
      savingToCloud = false;
      finishedLoading = false;
      facebookRequestInProgress = false;
      ASocialBlammoEnvironment.fbPointer = 0L;
      ASocialBlammoEnvironment.fbManager = 0L;
      ASocialBlammoEnvironment.fbPostCbPointer = 0L;
      ASocialBlammoEnvironment.fbDataPointer = 0L;
   }

   public void onStop() {
      ASocialBlammoEnvironment.stopped = true;
   }
   
   public void onResume() {
      ASocialBlammoEnvironment.stopped = false;
   }
   
   /**
    * Returns the activity held in Blammo.instance; the callbacks below null-check that field
    * before using it.
    */
   public Activity getCurrentActivity()
   {
      return Blammo.instance;
   }   

   /**
    * A failed connect still sets finishedLoading so startup is not held. It also clears the
    * waiting and saving flags, sets up the content view, and reports "not connected" to native
    * code.
    */
   public void onConnectionFailedToPGS() {
      if (Blammo.isBuildGoogle()) {
         log.entry();
         isConnectedPGSGC = false;
         PlayGameServicesGlu.UpdateCloudStatus("f");
         waitingForCloud = false;
         finishedLoading = true;
         savingToCloud = false;
         if (Blammo.analytics != null) {
            String[] params = new String[] {
                     "st1",        "ASocial",
                     "st2",        "GPGS",
                     "st3",        "IsSignedIn"
            };
            // The params array alternates keys and values, so indexes 1, 3 and 5 pick "ASocial",
            // "GPGS" and "IsSignedIn"; the first argument is the connection flag as text, here
            // "false".
            Blammo.analytics.logEvent(String.valueOf(isConnectedPGSGC), params[1], params[3], params[5], null, null, null);
         }
         if(Blammo.instance != null) {
            log.debug("onConnectionFailedToPGS calling blammoSetupContentView");
            ((Blammo) Blammo.instance).blammoSetupContentView();
         }
         // Set the connection status
         onNativeConnectToPGS(false, false);
      }
   }

   /**
    * Receives "access_token=<token>" from onUserInfoRetrievalSuccess.
    */
   private native void facebookCallback(String data);

   public void onConnectedToPGS(){
      if (Blammo.isBuildGoogle()) {
         log.entry();
         isConnectedPGSGC = true;
         PlayGameServicesGlu.UpdateCloudStatus("s");
         try {
            // Without a local upload file the game state is fetched from the cloud.
            // waitingForCloud makes the finally block skip the view setup; onCloudLoadSuccess or
            // onCloudLoadFail does it later.
            if(!localSaveGameExists()){
               log.debug("No local save exsits - loading from cloud");
               PlayGameServicesGlu.loadFromCloud();
               PlayGameServicesGlu.UpdateCloudStatus("e");
               waitingForCloud = true;
            }
         } finally {
            // Runs even if the cloud load throws; in that case waitingForCloud keeps its earlier
            // value and the exception still propagates after this block.
            if (Blammo.analytics != null) {
               String[] params = new String[] {
                        "st1",        "ASocial",
                        "st2",        "GPGS",
                        "st3",        "IsSignedIn"
               };
               Blammo.analytics.logEvent(String.valueOf(isConnectedPGSGC), params[1], params[3], params[5], null, null, null);
            }
            finishedLoading = true;
            savingToCloud = false;
            // Both the view setup and the native "connected, no reset" notice happen here only
            // when no cloud load is pending.
            if (Blammo.instance != null && !waitingForCloud) {
               log.debug("onConnectedToPGS calling blammoSetupContentView");
               ((Blammo) Blammo.instance).blammoSetupContentView();
               // Set the connection status
               onNativeConnectToPGS(true, false);
            }
         }
      }
   }
   
   /**
    * Returns device id - the first part of the cloud descriptor
    * See: ASocialBlammoEnvironment.saveToCloud
    */
   public String getDeviceIDFromDescriptor(String cloudDescriptor){
      // For example "abc;slot 1" gives "abc". "abc" and "a;b;c" give null and a warning, and so
      // does "abc;", because split drops the trailing empty token.
      String retStr = null;
      String[] descStrTokens = cloudDescriptor.split(";");
      if(descStrTokens.length == 2){
         retStr = descStrTokens[0];
      }else{
         log.warn("Cloud Descriptor did not contain decvice ID");
      }
      return retStr;
   }
   
   /**
    * Returns the part of the cloud descriptor after the device id,
    * or the whole descriptor if it is not in "deviceID;description" form
    */
   public String getRealDescriptor(String cloudDescriptor){
      // For example "abc;slot 1" gives "slot 1"; any other shape is returned unchanged. A null
      // argument throws when split is called.
      String[] descStrTokens = cloudDescriptor.split(";");
      if(descStrTokens.length == 2){
         cloudDescriptor = descStrTokens[1];
      }else{
         log.warn("Cloud Descriptor in unexpected format");
      }
      return cloudDescriptor;
   }

   public boolean isConnectedPGSGC() {
      return isConnectedPGSGC && !ASocialBlammoEnvironment.stopped;
   }
   
   public boolean isConnectedGPlus() {
      return isConnectedGPlus;
   }
   
   public void onDisconnectedFromPGS() {
      isConnectedPGSGC = false;
      // The connection flag is cleared in every build. The status update and the native
      // notification happen only in a Google build.
      if (Blammo.isBuildGoogle()) {
         PlayGameServicesGlu.UpdateCloudStatus("d");
         String[] params = new String[] {
                  "st1",        "ASocial",
                  "st2",        "GPGS",
                  "st3",        "IsSignedIn"
         };
         // Logs "false" as the connection value, since the flag was cleared first.
         if (Blammo.analytics != null) Blammo.analytics.logEvent(String.valueOf(isConnectedPGSGC), params[1], params[3], params[5], null, null, null);
         onNativeConnectToPGS(false, false);
      }
   }
   /**
    * Returns true if the local save file to upload to the cloud exists
    */
   public boolean localSaveGameExists(){
      // Checks compressed_default.sav under the game files directory, the same file saveToCloud
      // uploads.
      log.debug("cloud save file: {}", gameSaveToUploadAsFile());
      return gameSaveToUploadAsFile().exists();
   }
   
   /**
    * Save data to cloud
    * The descriptor must contain the devise in a certain format.
    * The format is: "<device_id>;other decriptions here"
    */
   public static void saveToCloud(String descriptionStr){
      saveToCloud(descriptionStr, false);
   }
   /**
    * Throttles on the time since the last successful push. For example, with lastSaveTime = 100000
    * and a call at 120000, the difference of 20000 is under 30000, so the save is ignored unless
    * force is true. lastSaveTime starts at 0, so the first call passes.
    */
   public static void saveToCloud(String descriptionStr, boolean force){
      log.entry(descriptionStr, System.currentTimeMillis() - lastSaveTime,  lastSaveTime);
      if((System.currentTimeMillis() - lastSaveTime) < ASocialBlammoEnvironment.SAVE_TIME_INTERVAL && !force){
         log.debug("Ignoring Save - time is less than current interval of {}", ASocialBlammoEnvironment.SAVE_TIME_INTERVAL);
         return;
      }
      // Overlapping saves are refused only on the Google market, the only one that actually
      // pushes to the cloud.
      if(Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE && ASocialBlammoEnvironment.savingToCloud){
         log.warn("save to cloud in process - skipping save");
         return;
      }
      try {
         // The file is read before savingToCloud is set; a missing file throws here and the catch
         // leaves the flag false. On markets other than Google nothing is pushed after the read.
         final byte[] dataToWrite = FileUtils.readFileToByteArray(gameSaveToUploadAsFile());
         ASocialBlammoEnvironment.savingToCloud = true;
         if(Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE){
            PlayGameServicesGlu.saveToCloud(descriptionStr, dataToWrite, null, 0, 0);
         }
         log.debug("wrote file to cloud");
      } catch (final Exception e) {
         // Any exception, including one from the push call, clears the flag so a later save can
         // try again.
         log.error("Unable to save to cloud!", e);
         ASocialBlammoEnvironment.savingToCloud = false;
      }
   }
   
   /**
    * Every named file lives directly in the game files directory reported by Blammo.mGameInfo.
    */
   private static File getFileByName(final String name) {
      return new File(Blammo.mGameInfo.getFilesPath() + File.separatorChar + name);
   }

   private static File gameSaveToUploadAsFile() {
      return getFileByName(ASocialBlammoEnvironment.uploadFileName);
   }

   private static File getTempCloudFile() {
      return getFileByName(ASocialBlammoEnvironment.tempFileFromCloud);
   }

   private static File getGameReadFile() {
      return getFileByName(ASocialBlammoEnvironment.writeFromCloudFilename);
   }
   
   /** Returns whether the data was written. */
   private boolean writeDataToFile(final byte[] dataToWrite, final String filename){
      log.entry(filename);
      // FileOutputStream replaces any existing file with the new bytes rather than appending to
      // it.
      final File gameFile = new File(Blammo.mGameInfo.getFilesPath() + File.separatorChar + filename);
      try {
         final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(gameFile));
         try {
            bos.write(dataToWrite);
            bos.flush();
         } finally {
            // Closing in finally releases the stream even if write fails; an exception from write,
            // flush or close reaches the catch and yields false.
            bos.close();
         }
         log.debug("successfully wrote file to {}", gameFile);
         return true;
      } catch (final Exception e) {
         log.error("Error writing cloud data to file system", e);
         return false;
      }
   }

   /**
    * When Facebook is not logged in or a request is pending, it returns without calling back, so
    * the native callback never fires for that call. Null arguments are left out of the parameter
    * map.
    */
   public static void facebookRequest(String message, String title, String data, String filters, long callback, long userData) {
      log.entry(message, title, data, filters, callback, userData);
      if ((!FacebookGlu.isLoggedIn()) || (facebookRequestInProgress)) {
         log.debug("skipping request as facebook is not logged in or another request in in progress: {} {}",
               !FacebookGlu.isLoggedIn(), facebookRequestInProgress);
         return;
      }
      // The flag is set before the request so a second call made before any callback is refused.
      facebookRequestInProgress = true;
      ASocialBlammoEnvironment.callback = callback;
      ASocialBlammoEnvironment.userData = userData;
      
      final Map<String, String> params = new HashMap<String, String>();
      if (message != null) {
         params.put("message", message);
      }
      if (title != null) {
         params.put("title", title);
      }
      if (data != null) {
         params.put("data", data);
      }
      if (filters != null) {
         params.put("filters", filters);
      }
      FacebookGlu.request(false, params);
   }
   
   /**
    * A post counts as pending only while a stored callback pointer or data pointer is above zero;
    * fbManager is not checked, and zero or negative values do not block.
    */
   public static void facebookPost(final String name, final String caption, final String description, final String picture, final String link, final boolean dialog,
         long fbManager, long fbPostCbPointer, long fbDataPointer) {
      log.entry(name, caption, description, picture, link, dialog, fbManager, fbPostCbPointer, fbDataPointer);
      if (ASocialBlammoEnvironment.fbPostCbPointer > 0 || ASocialBlammoEnvironment.fbDataPointer > 0) {
         log.warn("Facebook Request in progress - ignorning - fbPointer {} fbDataPointer {}", ASocialBlammoEnvironment.fbPostCbPointer, ASocialBlammoEnvironment.fbDataPointer);
         return;
      }
      ASocialBlammoEnvironment.fbManager = fbManager;
      ASocialBlammoEnvironment.fbPostCbPointer = fbPostCbPointer;
      ASocialBlammoEnvironment.fbDataPointer = fbDataPointer;

      final Map<String, String> params = new HashMap<String, String>();
      if (name != null) {
         params.put("name", name);
      }
      if (caption != null) {
         params.put("caption", caption);
      }
      if (description != null) {
         params.put("description", description);
      }
      if (picture != null) {
         params.put("picture", picture);
      }
      if (link != null) {
         params.put("link", link);
      }
      FacebookGlu.post(params, dialog);
   }

   /**
    * Does nothing; fbPointer is ignored.
    */
   @Deprecated
   public static void facebookQuery(final String query, final long fbPointer) {
   }

   /**
    * Native receivers for Facebook results; each gets back the values stored when the request or
    * post began.
    */
   private native void facebookRequestCallback(String response, long callback, long userData);
   private native void facebookPostComplete(boolean success, long fbManager, long fbPostCbPointer, long fbDataPointer);
   private native void facebookQueryComplete(String response, long fbPointer);

   @Deprecated
   public void onFQLQueryComplete(JSONArray response) {
   }

   /**
    * The finally block clears the request state even when nothing is sent, for example on an empty
    * list, a zero callback, or a null array that throws.
    */
   public void onInvitedFriendList(String[] invitedFriends) {
      try {
         final int count = invitedFriends.length;
         if ((callback != 0) && (count > 0)) {
            final StringBuilder listBuilder = new StringBuilder(150);
            // "%5B" and "%5D" are the percent-encoded "[" and "]". For example, ["a","b"] becomes
            // "&to%5B0%5D=a&to%5B1%5D=b".
            listBuilder.append("&to%5B0%5D=").append(invitedFriends[0]);
            for (int i = 1; i < count; i++) {
               listBuilder.append("&to%5B").append(i).append("%5D=").append(invitedFriends[i]);
            }
            facebookRequestCallback(listBuilder.toString(), callback, userData);
            // Logs the built string after the native callback has received it.
            log.entry(listBuilder);
         }
      } finally {
         facebookRequestInProgress = false;
         callback = 0L;
         userData = 0L;
      }
   }

   public void onUserInfoRetrievalFailed(final String errorMsg) {
   }
   
   /**
    * Only the in-progress flag is cleared; callback and userData stay until the next request
    * overwrites them or another callback zeroes them.
    */
   @Override
   public void onFacebookRequestCancelled() {
      facebookRequestInProgress = false;
   }

   @Override
   public void onFacebookRequestFailed(Exception e) {
      log.entry(e);
      facebookRequestInProgress = false;
   }

   @Override
   public void onFacebookRequestComplete() {
      facebookRequestInProgress = false;
      callback = 0L;
      userData = 0L;
   }

   public void onFacebookLoginComplete(String respString) {
      log.entry(respString);
   }

   /**
    * Sends the access token to native code only while still logged in; otherwise nothing is sent.
    */
   @Override
   public void onUserInfoRetrievalSuccess() {
      if (FacebookGlu.isLoggedIn()) {
         facebookCallback("access_token=" + FacebookGlu.getAccessToken());
      }
   }

   @Override
   public void onFriendsListRetrieved(JSONArray friendsArray, String friendType) {
   }

   /**
    * Reports success with the stored values, then zeroes them so facebookPost accepts a new post.
    */
   @Override
   public void onFacebookPostFeedComplete(String postId) {
      log.entry(postId);
      facebookPostComplete(true, fbManager, fbPostCbPointer, fbDataPointer);
      fbManager = 0L;
      fbPostCbPointer = 0L;
      fbDataPointer = 0L;
   }

   @Override
   public void onFacebookPostFeedCancelled() {
      // Reports a cancelled post as a failure (false) to native code.
      facebookPostComplete(false, fbManager, fbPostCbPointer, fbDataPointer);
      fbManager = 0L;
      fbPostCbPointer = 0L;
      fbDataPointer = 0L;
   }

   @Override
   public void onFacebookPostFeedFailed(Exception e) {
      log.entry(e);
      facebookPostComplete(false, fbManager, fbPostCbPointer, fbDataPointer);
      fbManager = 0L;
      fbPostCbPointer = 0L;
      fbDataPointer = 0L;
   }

   /**
    * Achievement, leaderboard, gift, wish and quest callbacks in this class take no action.
    */
   @Override
   public void onAchievementsRetrievalComplete() {
   }

   public void onAchievementUnlockedComplete(boolean isNewlyUnlocked) {
   }

   public void onAchievementHiddenComplete(boolean isNewlyHidden) {
   }

   public void onSubmitScoreComplete(String leaderboardId) {
   }

   public void onUpdateProgressComplete(String achievementId) {
   }

   @Override
   public void onLeaderboardScoresRetrievalFailed(int errorCode) {
   }

   @Override
   public void onLeaderboardScoresRetrievalComplete(String leaderboardId, int timeSpan) {
   }

   @Override
   public void onPlayerLeaderboardScoreRetrieved(String leaderboardId,
                                                 long score) {
   }

   @Override
   public void onGamerStatsLoadFailed(Throwable throwable) {
   }
   
   /**
    * Sends the eight gamer statistics as one "GPGS_STATS" analytics event; nothing is logged when
    * either the stats or analytics are null.
    */
   public void onGamerStatsLoaded(GamerStats gamerStats){
      // gamerStats null check
      if (gamerStats != null && Blammo.analytics != null) {
         
         Map<String,Object> params = new HashMap<String,Object>();
         params.put("avg_sess_length", gamerStats.averageSessionLength);
         params.put("churn_prob", gamerStats.churnProbability);
         params.put("days_since_lastplay", gamerStats.daysSinceLastPlayed);
         params.put("num_purchases", gamerStats.numberOfPurchases);
         params.put("num_sessions", gamerStats.numberOfSessions);
         params.put("session_perc", gamerStats.sessionPercentile);
         params.put("spend_perc", gamerStats.spendPercentile);
         params.put("spend_prob", gamerStats.spendProbability);

         Blammo.analytics.logEvent(null, "GPGS_STATS", null, null, null, null, params);
      }      
   }

   /**
    * Only the exact string "success" counts as success; a null status throws on equals.
    */
   public void onPeopleLoaded(String status) {
      if (Blammo.isBuildGoogle()) {
         log.entry(status);
         Blammo.LogDebug("MORGAN", "onPeopleLoaded");
         onNativePeopleLoaded(status.equals("success"));
      }
   }   
   
   /**
    * result reports whether the game is connected; reset is true only from onCloudLoadSuccess when
    * the cloud bytes were written to the temp file.
    */
   private static native void onNativeConnectToPGS(boolean result, boolean reset);
   private static native void onNativePeopleLoaded(boolean result);

   public void onPlayerInfoRetrievalComplete(SocialUser socialUser) {
   }  

   public void onGetLBRankComplete(String leaderboardId, long rank) {
   }

   public void onGetLBScoreComplete(String leaderboardId, long score) {
   }

   public void onGetAchivementPercentileComplete(float percentileComplete) {
   }
   public void onDataLoaded(){}
   public void onMigrationDataRetrieved(){}
   public void onDataUploadedToCloud() {}

   public void onCloudLoadSuccess(int statusCode, int versionNumber, byte[] dataBytes) {
      Log.d("XQZ", "onCloudLoadSuccess data.length = " + dataBytes.length);
      // Cloud data goes to the temporary file, not to default.sav. The second argument true in the
      // native call below tells the native side this load happened; it is false when the file
      // could not be written.
      boolean written = writeDataToFile(dataBytes, ASocialBlammoEnvironment.tempFileFromCloud);
      // Cleared whether or not the write succeeded, so the content view is never left waiting on a
      // failed write.
      waitingForCloud = false;
      if(Blammo.instance != null){
         ((Blammo) Blammo.instance).blammoSetupContentView();
         // Set the connection status
         onNativeConnectToPGS(true, written);
      }
   }

   public void onCloudLoadSuccessPostConflictResolution(int statusCode, int resolvedVersion, byte[] resolvedData) {
   }
   
   public void onCloudConflict(int stateKey, String version, String localDescriptor, String serverDescriptor) {
   }

   public void onCloudLoadNetworkError(int statusCode, int stateKey, byte[] localData) {
   }

   public void onCloudReconnectRequired(int statusCode, int stateKey, byte[] localData) {
   }

   /**
    * A failed load still reports "connected" to native code, with reset false because no data was
    * written.
    */
   public void onCloudLoadFail(int statusCode, int stateKey) {
      Log.d("XQZ", "onCloudLoadFail");
      waitingForCloud = false;
      if(Blammo.instance != null){
         ((Blammo) Blammo.instance).blammoSetupContentView();
         // Set the connection status
         onNativeConnectToPGS(true, false);
      }
   }

   public void onConflict(String developerStringLocal, String developerStringServer){
   }

   /**
    * Starts the 30-second throttle: saveToCloud compares against this time.
    */
   public void onCloudPushSuccess(int statusCode, int resolvedVersion, byte[] resolvedData){
      ASocialBlammoEnvironment.savingToCloud = false;
      ASocialBlammoEnvironment.lastSaveTime = System.currentTimeMillis();
      Log.d(this.getClass().getName(), "onCloudPushSuccess");
   }
   
   /**
    * lastSaveTime is not updated, so a failed push does not delay the next save.
    */
   public void onCloudPushFail(int statusCode, int stateKey) {
      ASocialBlammoEnvironment.savingToCloud = false;
      Log.d(this.getClass().getName(), "onCloudPushFail");
   }
   
   @Override
   public void onNewWishesReceived() {
   }
   
   @Override
   public void onWishAccepted(final byte[] bytes, final String wishDescription) {
   }
   
   @Override
   public void onNewGiftsReceived() {
   }

   @Override
   public void onGiftAccepted(final byte[] bytes, final String giftDescription) {
   }
   
   @Override
   public void onQuestsLoaded(int numberOfUnclaimedQuests) {
   }
   
   @Override
   public void onQuestRewardClaimed() {
   }
   
   @Override
   public void onQuestRewardPreviouslyClaimed() {
   }
   
   @Override
   public void onQuestCompleted(String questUrl, String questName, String questDetail, String questRewardData) {
   }
}
