/*
 * Bridges native game code to the Twitter API through twitter4j: it keeps OAuth tokens in the
 * default shared preferences, runs every network call in an AsyncTask, and reports each result to
 * a static native callback together with the caller's pointer value. A first login() with no
 * stored tokens runs TwitterLoginTask to get a request token and opens TwitterWebviewActivity. The
 * host then forwards the result to onActivityResult, which runs TwitterGetAccessTokenTask to swap
 * the verifier for an access token, save it and rebuild mTwitter. isAuthorized() and the task
 * classes coordinate through the volatile flags, and all of them share the single mTwitter client.
 */
package com.nordanix.plugins.asocial.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.nordanix.blammo.Blammo;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class TwitterGlu
{

	/** Shared Preferences keys holding the Twitter access token and secret **/
	private static final String PREF_ACCESS_TOKEN = "twitter_access_token";
	private static final String PREF_SECRET_TOKEN = "twitter_access_token_secret";

	/**
	 * Shared by every task; rebuilt by initTwitter from stored tokens, or replaced by
	 * TwitterLoginTask with a bare client that later holds the request token.
	 */
	private Twitter mTwitter;
	/**
	 * Set by TwitterLoginTask; its authentication URL is what the webview opens.
	 */
	private RequestToken mRequestToken;
	/**
	 * Request code passed to startActivityForResult, and matched again in onActivityResult to
	 * accept only the webview's result.
	 */
	private int TWITTER_AUTH = 3456;
	private final XLogger log = XLoggerFactory.getXLogger(TwitterGlu.class);

	/**
	 * Written by TwitterCheckAuthenticationTask and read by isAuthorized() after it stops waiting;
	 * volatile because the writer is a background thread.
	 */
	public volatile boolean isAuthorized;
	public volatile boolean authorizationFinished = false;
	public volatile boolean authorizationInProgress = false;
	/**
	 * Pointer saved by login() so the asynchronous steps can pass it to onAuthenticationComplete
	 * later; reset to 0 only after a token exchange finishes without an exception.
	 */
	public int loginPointer;
	public boolean fromAuthenticateSave;

	private String accessToken;
	private String accessTokenSecret;

	/**
	 * Must run before the other methods so that the in-memory tokens and mTwitter match what is
	 * stored in preferences.
	 */
	public void init()
	{
		log.entry();
		populateKeys();
		initTwitter();
		log.debug("accessToken set: {} accessTokenSecret set: {}", accessToken != null, accessTokenSecret != null);
	}

	/**
	 * Missing keys read as null, and each null field means "no token", which the other methods
	 * check.
	 */
	private void populateKeys()
	{
		log.entry();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Blammo.instance);
		accessToken = settings.getString(PREF_ACCESS_TOKEN, null);
		accessTokenSecret = settings.getString(PREF_SECRET_TOKEN, null);
		log.debug("accessToken set: {}", accessToken != null);
		log.debug("accessTokenSecret set: {}", accessTokenSecret != null);
	}

	/**
	 * Builds a client only when both tokens are present; otherwise mTwitter stays as it was,
	 * possibly null. It rereads preferences before applying the tokens, so the client always uses
	 * the stored values.
	 */
	private void initTwitter()
	{
		log.entry();
		if (accessToken != null && accessTokenSecret != null)
		{
			log.debug("Twitter authorized - setting up twitter");
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(Blammo.mUtil.getProperty("TWITTER_APP_KEY"));
			builder.setOAuthConsumerSecret(Blammo.mUtil.getProperty("TWITTER_APP_SECRET"));
			populateKeys();
			builder.setOAuthAccessToken(accessToken);
			builder.setOAuthAccessTokenSecret(accessTokenSecret);

			// now create the configuration
			Configuration conf = builder.build();

			// create the Twitter API client
			mTwitter = new TwitterFactory(conf).getInstance();
		}
	}

	/**
	 * Either confirms stored tokens or, when there are none and the call did not come from
	 * authenticate, starts the browser OAuth flow; every path ends in one onAuthenticationComplete
	 * call, except the path that opens the webview, which ends later.
	 */
	public void login(int pointer, boolean fromAuthenticate)
	{
		log.entry(pointer, fromAuthenticate);

		loginPointer = pointer;
		fromAuthenticateSave = fromAuthenticate;
		populateKeys();
		// With tokens present, isAuthorized() does a blocking live check, so stale tokens are
		// caught here and not on the first API call.
		if (accessToken != null && accessTokenSecret != null)
		{
			log.debug("twitter already authorized");
			try
			{

				if (isAuthorized())
				{
					log.debug("Calling onAuthenticationComplete {} {} {} {}", true, true, mTwitter.getScreenName(),pointer);
					onAuthenticationComplete(true, fromAuthenticate, mTwitter.getScreenName(),pointer);
				}
				else
				{
					// our twitter tokens are bad, we should clear them out
					accessToken = null;
					// After the tokens are cleared from both the fields and preferences, the
					// recursive call takes the no-token branch, so it recurses at most once.
					accessTokenSecret = null;
					PreferenceManager.getDefaultSharedPreferences(Blammo.instance).edit().putString(PREF_ACCESS_TOKEN, null).putString(PREF_SECRET_TOKEN, null).commit();
					login(pointer, fromAuthenticate);
				}
			}
			catch (Exception e)
			{
				log.error("Exception in login", e);
				onAuthenticationComplete(false, fromAuthenticate, "", pointer);
			}
		}
		else
		{
			log.debug("no access tokens found in login....");
			// fromAuthenticate=true only reports failure and never opens the login UI.
			if (!fromAuthenticate)
			{
				new TwitterLoginTask().execute();
			}
			else
			{
				onAuthenticationComplete(false, true, "", pointer);
			}
		}
	}

	/**
	 * Never starts a login flow: it reports the current state once, using a blocking
	 * isAuthorized() check.
	 */
	public void authenticate(int pointer)
	{
		log.entry(pointer);
		if (isAuthorized())
		{
			try
			{
				log.debug("User authenticated");
				onAuthenticationComplete(true, true, mTwitter.getScreenName(), pointer);
			}
			catch (Exception e)
			{
				log.error("Exception in authenticate", e);
				onAuthenticationComplete(false, true, "", pointer);
			}
		}
		else
		{
			log.debug("User not authenticated");
			onAuthenticationComplete(false, true, "", pointer);
		}
	}

	/**
	 * Returns true only when both tokens exist and verifyCredentials succeeds; with no tokens it
	 * returns false at once and does no network work.
	 */
	public boolean isAuthorized()
	{
		log.entry();
		boolean result = false;

		// blocks the calling thread until the background credential check has finished
		if (accessToken != null && accessTokenSecret != null)
		{
			// check to see if we are in an auth thread...if so, wait for it to finish
			while(authorizationInProgress)
			{
				log.debug("Waiting for authorization to finish");
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}

			if (mTwitter == null)
			{
				initTwitter();
			}

			// by default the authorization is false
			isAuthorized = false;
			authorizationFinished = false;
			authorizationInProgress = true;
			new TwitterCheckAuthenticationTask().execute();
			while(!authorizationFinished)
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			log.debug("finished thread - result is {}", isAuthorized);
			result = isAuthorized;
		}
		else
		{
			log.debug("returning false since we have no access keys");
		}
		
		return result;
	}

	/**
	 * Waits for any running credential check so that the friendship query runs against the
	 * refreshed mTwitter, then answers through onCheckUserIsFollowedComplete.
	 */
	public void userIsFollowing(String targetScreenName, final int pointer)
	{
		try
		{
			log.entry(targetScreenName);
			
			// we need to make sure that we are authorized first!
			while (authorizationInProgress && !authorizationFinished)
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					log.debug("Waiting for authorization");
				}				
			}
			
			new TwitterCheckUserIsFollowingTask(pointer).execute(targetScreenName);
		}
		catch (Exception e)
		{
			log.error("Exception in userIsFollowing", e);
		}
	}

	/**
	 * Blocks through isAuthorized() and returns "" both when the user is not authorized and when
	 * any call throws.
	 */
	public String getMyScreenName()
	{
		log.entry();
		String screenName = "";
		try
		{
			if (isAuthorized())
			{
				if (mTwitter == null)
				{
					initTwitter();
				}
				screenName = mTwitter.getScreenName();
				log.debug("returning {}", screenName);
				return screenName;
			}
		}
		catch (Exception e)
		{
			log.error("Exception in getMyScreenName", e);
		}

		log.debug("returning empty screenName");
		return "";
	}

	/**
	 * maxTweets becomes the page size of the first timeline page; the result arrives through
	 * onGetUserTweetsComplete.
	 */
	public void getTweetsFromUser(String targetScreenName, int maxTweets, int pointer)
	{
		try
		{
			log.entry(targetScreenName,maxTweets, pointer);
			new TwitterGetUserTweetsTask(pointer, maxTweets).execute(targetScreenName);
		}
		catch (Exception e)
		{
			log.error("Exception in getTweetsFromUser", e);
		}
	}

	/**
	 * Posts with no hashtag and pointer 0, but the native completion callback still fires.
	 */
	public void postTweet(String tweet)
	{
		log.entry(tweet);

		postTweet(tweet, null, 0);

	}

	public void postTweet(String tweet, String hashTag, int pointer)
	{
		try
		{
			log.entry(tweet, hashTag, pointer);
			new TwitterPostTweetTask(tweet, hashTag, pointer).execute();
		}
		catch (Exception e)
		{
			log.error("Exception in getTweetsFromUser", e);
		}
	}
	
	public void followUser(String targetScreenName, int pointer)
	{
		try
		{
			log.entry(targetScreenName);
			new TwitterFollowUserTask(pointer).execute(targetScreenName);
		}
		catch (Exception e)
		{
			log.error("Exception in followUser", e);
		}
	}

	public static String getCallbackURL()
	{
		return "oauth://" + Blammo.mGameInfo.getPackageName();
	}

	/**
	 * First step of the browser login: it gets a request token off the main thread and, on the
	 * main thread, opens the webview at its authentication URL.
	 */
	class TwitterLoginTask extends AsyncTask<String, String, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());

		@Override
		protected void onPostExecute(Boolean success)
		{
			// A false result means no request token was obtained, so login fails at once with the
			// saved pointer.
			if (!success)
			{
				onAuthenticationComplete(false, fromAuthenticateSave, "", loginPointer);
			}
			else if (Blammo.instance != null)
			{
				Intent i = new Intent(Blammo.instance, TwitterWebviewActivity.class);
				i.putExtra("URL", mRequestToken == null ? "" : mRequestToken.getAuthenticationURL());
				Blammo.instance.startActivityForResult(i, TWITTER_AUTH);
			}
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{

				// Replaces mTwitter with a fresh client that has no access token;
				// TwitterGetAccessTokenTask later completes the exchange on this same instance.
				mTwitter = new TwitterFactory().getInstance();
				mRequestToken = null;

				mTwitter.setOAuthConsumer(Blammo.mUtil.getProperty("TWITTER_APP_KEY"), Blammo.mUtil.getProperty("TWITTER_APP_SECRET"));

				String callbackURL = getCallbackURL();

				try
				{

					mRequestToken = mTwitter.getOAuthRequestToken(callbackURL);

				}
				catch (TwitterException e)
				{
					log.error("Twitter Authorization Failed.", e);

				}

			}
			catch (Exception e)
			{
				log.error("Twitter Authorization Failed.", e);

			}
			// Success depends only on whether a request token was obtained; both catch blocks
			// leave it null.
			return mRequestToken != null;
		}
	}

	/**
	 * Started only by isAuthorized(), which sleeps until authorizationFinished becomes true.
	 */
	class TwitterCheckAuthenticationTask extends AsyncTask<String, Boolean, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());

		@Override
		protected void onPostExecute(Boolean isAuthed)
		{
			// On failure the stored tokens are erased; initTwitter then rereads the cleared
			// preferences, which leaves accessToken and accessTokenSecret null, so later calls see
			// "no tokens".
			authorizationInProgress = false;
			isAuthorized = isAuthed;
			if (!isAuthorized)
			{
				log.debug("User is no longer authorized. We should reset the keys..");
				PreferenceManager.getDefaultSharedPreferences(Blammo.instance);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Blammo.instance).edit();
				editor.putString(PREF_ACCESS_TOKEN, null);
				editor.putString(PREF_SECRET_TOKEN, null);
				editor.commit();
				initTwitter();
			}
			
			authorizationFinished = true;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				User user = null;
				if (mTwitter == null)
				{
					initTwitter();
				}

				user = mTwitter.verifyCredentials();
				log.debug("User object exists....we should be authorized - {}", user);
	
				// The flags are set here as well as in onPostExecute, so a caller sleeping in
				// isAuthorized() is released as soon as the network check ends, without waiting
				// for the main thread.
				authorizationInProgress = false;
				isAuthorized = (user != null);
				authorizationFinished = true;
				return (user != null);
			}
			catch (Exception e)
			{
				log.error("Exception in TwitterCheckAuthenticationTask", e);
				authorizationInProgress = false;
				isAuthorized = false;
				authorizationFinished = true;
				return false;
			}
		}
	}

	/**
	 * A null tweet fails without a network call; any exception also yields false, and both reach
	 * onPostTweetComplete.
	 */
	class TwitterPostTweetTask extends AsyncTask<String, Boolean, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());
		String tweet;
		String hashTag;
		int pointer;

		public TwitterPostTweetTask(String tweet, String hashTag, int pointer)
		{
			log.entry(tweet, hashTag, pointer);
			this.tweet = tweet;
			this.hashTag = hashTag;
			this.pointer = pointer;
		}

		@Override
		protected void onPostExecute(Boolean updateSuccess)
		{
			log.debug("reutrning {} to native....", updateSuccess);

			onPostTweetComplete(updateSuccess, pointer);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				if (tweet == null)
				{
					return false;
				}

				if (mTwitter == null)
				{
					initTwitter();
				}

				// Appends " #" and the tag when one is given, e.g. "hello" with tag "game" posts
				// "hello #game".
				String updateStatusText = tweet + (hashTag == null ? "" : " #" + hashTag);

				log.debug("Sending Tweet {} for user {}", updateStatusText, mTwitter.getScreenName());

				mTwitter.updateStatus(updateStatusText);

				return true;

			}
			catch (Exception e)
			{
				log.error("Exception in TwitterPostTweetTask", e);
				return false;
			}

		}
	}

	/**
	 * Returns a JSON array string of the timeline, or "" when any step throws, so the native side
	 * must handle both an empty array and an empty string.
	 */
	class TwitterGetUserTweetsTask extends AsyncTask<String, Boolean, String>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());
		String targetScreenName = "";
		int pointer;
		int maxTweets;

		public TwitterGetUserTweetsTask(int pointer, int maxTweets)
		{
			this.pointer = pointer;
			this.maxTweets = maxTweets;
		}

		@Override
		protected void onPostExecute(String rawJSON)
		{
			log.entry(rawJSON);
			onGetUserTweetsComplete(rawJSON, pointer);
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				StringBuffer jsonString;
				if (params.length > 0)
				{
					targetScreenName = params[0];
				}
				if (mTwitter == null)
				{
					initTwitter();
				}
				
				Paging paging = new Paging(1, maxTweets);
				ResponseList<twitter4j.Status> tweets = mTwitter.getUserTimeline(targetScreenName, paging);
				// Each status adds {"text":<quoted>,"id_str":"<id>"}; the comma is added only once
				// the buffer holds more than "[". For example, two tweets give [{...},{...}] and
				// no tweets give [].
				jsonString = new StringBuffer("[");
				for(twitter4j.Status thisStatus : tweets)
				{
					jsonString.append(jsonString.length() > 1 ? "," : "");
					jsonString.append("{\"text\":" + JSONObject.quote(thisStatus.getText()) + ",");
					// The id is written as a quoted string, not as a JSON number.
					jsonString.append("\"id_str\":\"" + thisStatus.getId() + "\"}");
				}
				jsonString.append("]");
				log.debug("Retrieved tweets - {}", jsonString);
				return jsonString.toString();
			}
			catch (Exception e)
			{
				log.error("Exception in TwitterGetUserTweetsTask", e);
				return "";
			}
		}
	}
	
	/**
	 * Follows the named account and reports true unless createFriendship or an earlier step
	 * throws.
	 */
	class TwitterFollowUserTask extends AsyncTask<String, Boolean, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());
		String targetScreenName = "";
		int pointer;
		
		public TwitterFollowUserTask(int pointer)
		{
			this.pointer = pointer;
		}
		
		@Override
		protected void onPostExecute(Boolean followSuccess)
		{
			onFollowUserComplete(followSuccess, pointer);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				if (params.length > 0)
				{
					targetScreenName = params[0];
				}
				if (mTwitter == null)
				{
					initTwitter();
				}
				
				// if we have a "@" sign in front, remove it!
				if (targetScreenName.startsWith("@"))
				{
					log.debug("removing @ sign from {}", targetScreenName);
					targetScreenName = targetScreenName.substring(1);
				}
				
				mTwitter.createFriendship(targetScreenName);
				return true;
			}
			catch (Exception e)
			{
				log.error("Exception in TwitterFollowUser", e);
				return false;
			}
		}
	}
	
	/**
	 * Asks whether the logged-in account follows the target; any failure, including one while
	 * fetching the caller's own screen name, reports false.
	 */
	class TwitterCheckUserIsFollowingTask extends AsyncTask<String, Boolean, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());
		String targetScreenName;
		int pointer;
		
		public TwitterCheckUserIsFollowingTask(int pointer)
		{
			this.pointer = pointer;
		}
		
		@Override
		protected void onPostExecute(Boolean isFollowing)
		{
			onCheckUserIsFollowedComplete(isFollowing, pointer);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				if (params.length > 0)
				{
					targetScreenName = params[0];
				}
				if (mTwitter == null)
				{
					initTwitter();
				}
				Relationship result = mTwitter.showFriendship(mTwitter.getScreenName(), targetScreenName);
				log.debug("isSourceFollowingTarget: {}", result.isSourceFollowingTarget());
				return result.isSourceFollowingTarget();
			}
			catch (Exception e)
			{
				log.error("Exception in userIsFollowing", e);
				return false;
			}
		}
	}

	/**
	 * Final login step: it exchanges the webview's verifier for an access token on the mTwitter
	 * that holds the request token, so it must follow TwitterLoginTask on the same instance.
	 */
	class TwitterGetAccessTokenTask extends AsyncTask<String, String, Boolean>
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());

		@Override
		protected void onPostExecute(Boolean success)
		{
			try
			{
				log.entry(success);
				// Reloads the tokens just saved by doInBackground before the result goes to native
				// code.
				populateKeys();
				// getScreenName may throw a TwitterException; that path still reports failure, so
				// native code receives exactly one completion for this login.
				onAuthenticationComplete(success, fromAuthenticateSave, success ? mTwitter.getScreenName() : "",loginPointer);
				
				// reset the login pointer
				loginPointer = 0;
			}
			catch (TwitterException te)
			{
				log.debug("TwitterException in onPostExecute....should fail authentication",te);
				onAuthenticationComplete(false, fromAuthenticateSave, "", loginPointer);				
			}
			catch (Exception e)
			{
				log.error("Unexpected Exception in onPostExecute", e);
			}
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String oauthVerifier = null;
			// A missing verifier is passed on as null to getOAuthAccessToken, and any exception
			// there makes the task return false.
			if (params.length > 0 && params[0] != null)
			{
				oauthVerifier = params[0];
			}
			else
			{
				log.debug("no data in intent");

			}

			try
			{
				AccessToken at = mTwitter.getOAuthAccessToken(oauthVerifier);
				String theToken = at.getToken();
				log.debug("token received: {}", theToken != null);
				String theTokenSecret = at.getTokenSecret();
				log.debug("secret received: {}", theTokenSecret != null);

				PreferenceManager.getDefaultSharedPreferences(Blammo.instance);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Blammo.instance).edit();

				// Tokens are written to preferences first because initTwitter reads them back from
				// preferences, not from these locals.
				editor.putString(PREF_ACCESS_TOKEN, theToken);
				editor.putString(PREF_SECRET_TOKEN, theTokenSecret);
				editor.commit();

				initTwitter();
				return true;

			}
			catch (Exception e)
			{
				log.error("Token Retrieval failed.", e);
				return false;
			}
		}

	}

	/**
	 * The host activity must forward its results here; any result other than RESULT_OK for
	 * TWITTER_AUTH ends the login as failed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == TWITTER_AUTH)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				new TwitterGetAccessTokenTask().execute((String) data.getExtras().get("oauth_verifier"));

			}
			else
			{
				onAuthenticationComplete(false, fromAuthenticateSave, "", loginPointer);
			}
		}
		else
		{
			log.warn("Unexpected requestCode in onActivityResponse.");
		}
	}

	/**
	 * Implemented in native code; every asynchronous path in this class ends in one of these
	 * callbacks, which passes the caller's pointer back unchanged.
	 */
	public static native void onAuthenticationComplete(boolean authenticated, boolean fromAuthenticate, String screenName, int pointer);
	public static native void onPostTweetComplete(boolean updateSuccess, int pointer);
	public static native void onGetUserTweetsComplete(String rawJSON, int pointer);
	public static native void onFollowUserComplete(boolean followSuccess, int pointer);
	public static native void onCheckUserIsFollowedComplete(boolean isFollowing, int pointer);
}
