/*
 * Wraps Google sign-in and the Plus APIs in one object driven by the host activity. init builds
 * the GoogleApiClient and connects without requiring consent. Each connection then runs a silent
 * sign-in, while signIn starts the interactive flow, whose result returns through
 * onActivityResult. A successful sign-in caches the user's name, ID and photo URL, loads connected
 * friends into mFriendsList and reports onConnectedToPlus. signIn, signOut, loadFriendsWithApp and
 * onActivityResult all use mGoogleApiClient, which stays null until init runs.
 */
package com.nordanix.plugins.asocial.google.Plus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlus implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
	private final Logger mLog = LoggerFactory.getLogger(getClass());
	
	private final ASocialPlatformEnvironment mPlatformEnvironment;
	private final GooglePlusCallbacks mCallbacks;
	/**
	 * Marks the sign-in result; onActivityResult ignores every other request code, including the 0
	 * used by the share intents.
	 */
	private final int PLUS_SIGN_IN = 940851;
	/**
	 * Created once and reused. Each successful load clears and refills it, and it is passed to
	 * onFriendsDataLoaded itself rather than as a copy.
	 */
	private final ArrayList<SocialUser> mFriendsList;
	
	private GoogleApiClient mGoogleApiClient;
	private String mUserDisplayName;
	private String mUserProfileId;
	private String mUserProfilePhotoUrl;
	
	public GooglePlus(final ASocialPlatformEnvironment platformEnvironment, final GooglePlusCallbacks callbacks){
		mLog.trace("GooglePlus({}, {})", platformEnvironment, callbacks);
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		mFriendsList = new ArrayList<SocialUser>();
	}
	
    public void init(){
		mLog.trace("init()");
		
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
													.requestScopes( new Scope(Scopes.PLUS_LOGIN) )
													.requestScopes( new Scope(Scopes.PLUS_ME) )
													.build();

		// Bound to the activity current at init time. The sign-in API and the Plus API are both
		// added because trySilentSignIn uses the first and loadFriendsWithApp the second.
		mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addApi(com.google.android.gms.plus.Plus.API)
				.build();
		
		// Try to connect to Google Plus, but do NOT require consent
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		
	}
    
    
    public void signIn(){
    	
    	// Needs init to have run first; the result arrives in onActivityResult under PLUS_SIGN_IN.
    	Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
    	mPlatformEnvironment.getCurrentActivity().startActivityForResult(signInIntent, PLUS_SIGN_IN);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(requestCode == PLUS_SIGN_IN){
    		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
    		// If the client is still connected, or if sign-in failed, the result is handled here:
    		// success caches the account and failure is reported through the callbacks.
    		if(result.isSuccess() && !mGoogleApiClient.isConnected()){
    			// signOut disconnected the client: onConnected signs this account in silently.
    			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    		}else{
    			handleSignInResult(result);
    		}
    	}
    }
    
	@Override
	public void onConnected(Bundle bundle){
		mLog.trace("onConnected({})", bundle);
		
		// Every connection and reconnection repeats the silent sign-in. This is how a reconnect
		// after signOut picks up an account chosen interactively.
		trySilentSignIn();
	}

	@Override
	public void onConnectionSuspended(int i) {
		mLog.trace("onConnectionSuspended({})", i);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		mLog.trace("onConnectionFailed({})", connectionResult.getErrorMessage());

		// Every failure goes straight to the host; no resolution of the ConnectionResult is
		// attempted.
		mCallbacks.onConnectionFailedToPlus();
	}

	public void sharePost(String message, String webUrl){
		mLog.trace("sharePost({}, {})", message, webUrl);
		
		Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
		        .setType("text/plain")
		        .setText(message)
		        .setContentUrl(Uri.parse(webUrl))
		        .getIntent();
		
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
	}

	public void inviteToInstallApp(String message, String marketUrl, String secondaryUrl){
		mLog.trace("inviteToInstallApp({}, {}, {})", message, marketUrl, secondaryUrl);

		// The call-to-action uses marketUrl as both its link and its deep-link ID, and
		// secondaryUrl becomes the post's content URL.
		Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
		        .addCallToAction("INSTALL_APP", Uri.parse(marketUrl), marketUrl)
		        .setContentUrl(Uri.parse(secondaryUrl))
		        .setText(message)
		        .getIntent();
		
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
	}

	public void loadFriendsWithApp(){
		mLog.trace("loadFriendsWithApp()");
		
		// Asynchronous: the result lands in onPeopleLoadedCallback. It needs a signed-in client,
		// which is why handleSignInResult calls it only after success.
		Plus.PeopleApi.loadConnected(mGoogleApiClient)
        .setResultCallback(onPeopleLoadedCallback);
	}
	
	ResultCallback<People.LoadPeopleResult> onPeopleLoadedCallback =  new ResultCallback<People.LoadPeopleResult>(){
		@Override
		public void onResult(People.LoadPeopleResult loadPeopleResult) {
					// On failure the previous list is left untouched and is still passed to
					// onFriendsDataLoaded below.
					if (loadPeopleResult.getStatus().isSuccess()) {
					    PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
					    
					    try{
					        // An empty or null buffer also keeps the old list, so friends from an
					        // earlier load are reported again.
					        if (personBuffer != null && personBuffer.getCount() > 0) {            
					        	mFriendsList.clear();
					            for (int i = 0; i < personBuffer.getCount(); i++){
					            	Person person = personBuffer.get(i);
					            	// A person without a profile image is kept with an empty image URL.
					            	String imageUrl = person.hasImage() ? person.getImage().getUrl() : "";
					                //PersonBuffer holds all user property and content
					            	mFriendsList.add(new SocialUser( person.getId(), person.getDisplayName(), imageUrl ));
					            	mLog.debug("Person : {} | {} | {}", person.getDisplayName(), person.getId(), imageUrl);
					            }
					        }
					    }finally{
					       // Released even if reading a person throws, because person data is
					       // valid only until release.
					       if (personBuffer != null) {
					           personBuffer.release();
					       }
					    }                   
					}else{
					    mLog.error("Unable to find friends with App.");
					}
					
					// Runs on success and on failure, so the host gets a callback for each load.
					mCallbacks.onFriendsDataLoaded(mFriendsList);
		}	
	};
	
	public String getUserDisplayName(){
		// Empty until a sign-in succeeds. signOut does not reset these fields, so the getters keep
		// returning the last account's values.
		return mUserDisplayName != null ? mUserDisplayName : "";
	}
	
	public String getUserProfileId(){
		return mUserProfileId != null ? mUserProfileId : "";	
	}
	
	public String getUserProfilePhotoUrl(){
		return mUserProfilePhotoUrl != null ? mUserProfilePhotoUrl : "";
	}
 
	public void signOut(){
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>(){
            @Override
            public void onResult(Status status) {
                // Disconnecting here is what makes onActivityResult reconnect, instead of handling
                // the result directly, after a later interactive sign-in.
                if(mGoogleApiClient.isConnected()){
                    mGoogleApiClient.disconnect();
                }
                mCallbacks.onDisconnectedFromPlus();
            }
		});
	}
	
	private void trySilentSignIn(){
		OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
		if (opr.isDone()) {
			// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
			// and the GoogleSignInResult will be available instantly.
			handleSignInResult(opr.get());
		}else{
			// Without cached credentials, the result arrives later through this callback and takes
			// the same path through handleSignInResult.
			opr.setResultCallback(new ResultCallback<GoogleSignInResult>(){
				@Override
				public void onResult(@NonNull GoogleSignInResult result){
					handleSignInResult(result);
				}
			});
		}
	}
	
	private void handleSignInResult(GoogleSignInResult result){
		if (result.isSuccess()){
			GoogleSignInAccount acct = result.getSignInAccount();
			mUserDisplayName = acct.getDisplayName();
			mUserProfileId = acct.getId();
			// Falls back to an empty string when the account has no photo.
			mUserProfilePhotoUrl = (acct.getPhotoUrl() != null ) ? acct.getPhotoUrl().toString() : "";
			
			// The friends load starts before onConnectedToPlus, but its result arrives later
			// through onFriendsDataLoaded.
			loadFriendsWithApp();
			mCallbacks.onConnectedToPlus();
		}else{
			// A cancelled or interrupted attempt counts as a connection failure; any other failure
			// is reported as a disconnect.
			if(result.getStatus().isCanceled() || result.getStatus().isInterrupted()){
				mCallbacks.onConnectionFailedToPlus();
			}else{
				mCallbacks.onDisconnectedFromPlus();
			}
		}
	}
	
	public int GetFriendsCount(){
		// mFriendsList is final and set in the constructor, so the count is the list size, which
		// is 0 until a load succeeds.
		return (mFriendsList != null ? mFriendsList.size() : 0);
	}
	
	public String GetFriendsIDAtIndex( int iIndex ){
		// iIndex must lie in 0 to GetFriendsCount() minus 1; otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		return (mFriendsList != null ? mFriendsList.get(iIndex).profileId : "");
	}
	
	public String GetFriendsDisplayNameAtIndex( int iIndex ){
		return (mFriendsList != null ? mFriendsList.get(iIndex).displayName : "");
	}
}
