/*
 * Sends app invitations through the Google App Invite API and applies an incoming invitation found
 * by ReferrerReceiver. init builds and connects a GoogleApiClient, then passes any static
 * invitation id from ReferrerReceiver to processReferralIntent. If the client is not yet
 * connected, the id is kept in mCachedInvitationId and handled later in onConnected. show launches
 * the invite screen, and onActivityResult picks up its result by request code. init must run
 * before processReferralIntent or onConnectionSuspended, since they use the client it creates.
 */
package com.nordanix.plugins.asocial.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInvites implements GoogleApiClient.ConnectionCallbacks {

	private final AppInvitesCallbacks mCallbacks;
	private final ASocialPlatformEnvironment mPlatformEnvironment;
	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.google.AppInvites");
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The request code that show uses and onActivityResult checks; results with any other code are
	 * ignored.
	 */
	private final int REQUEST_INVITE = 450504;
	/**
	 * Holds an invitation id until the client connects; onConnected sets it back to null once it
	 * is handled.
	 */
	private String mCachedInvitationId;

	public AppInvites(ASocialPlatformEnvironment env, AppInvitesCallbacks callbacks) {
		mLog.trace("AppInvites({}, {})", env, callbacks);

		mPlatformEnvironment = env;
		mCallbacks = callbacks;
		
	}

	public void init() {
		mLog.trace("init()");

		mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity()).addConnectionCallbacks(this).addApi(AppInvite.API).build();
		mGoogleApiClient.connect();

		// connect() is asynchronous, so the client may not be connected yet here, in which case
		// the id is cached instead of applied.
		if (!TextUtils.isEmpty(ReferrerReceiver.invitationId)) {
			processReferralIntent(ReferrerReceiver.invitationId);
		}
	}

	public void show(final String title, final String message) {
		mLog.trace("show({}, {})", title, message);

		Intent intent = new AppInviteInvitation.IntentBuilder(title).setMessage(message).build();
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, REQUEST_INVITE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		mLog.trace("onActivityResult({}, {})", requestCode, resultCode);

		if (requestCode == REQUEST_INVITE) {
			if (resultCode == Activity.RESULT_OK) {
				mLog.debug("Invitations sent.");
				// Invitation ids reach the callback only on RESULT_OK; a cancel or any other
				// result is only logged.
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, intent);
				mCallbacks.onInviteSuccess(ids);
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				mLog.debug("Sending invitations cancelled.");
			}
			else {
				mLog.error("Sending invitations failed.");
			}
		}
	}

	// ---------------------------------------------------------------------
	// GoogleApiClient.ConnectionCallbacks
	// ---------------------------------------------------------------------

	@Override
	public void onConnected(Bundle bundle) {
		mLog.trace("onConnected({})", bundle);
		if (!TextUtils.isEmpty(mCachedInvitationId)) {
			updateInvitationStatus(mCachedInvitationId);
			// Clearing the id keeps a later reconnect from converting the same invitation again.
			mCachedInvitationId = null;
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		mLog.trace("onConnectionSuspended({})", i);
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
		else
			mLog.warn("disconnect() called when client was already disconnected.");
	}

	// ---------------------------------------------------------------------

	private void processReferralIntent(String invitationId) {
		// A non-empty id is ignored unless ReferrerReceiver also flagged a referral.
		if (!ReferrerReceiver.hasReferral) {
			mLog.error( "Intent does not contain App Invite");
			return;
		}

		mLog.debug("Referral with InvitationId : {}", invitationId);

		if (mGoogleApiClient.isConnected()) {
			updateInvitationStatus(invitationId);
		}
		else {
			mLog.debug("GoogleAPIClient not connected, can't update invitation.");
			mCachedInvitationId = invitationId;
		}
	}

	private void updateInvitationStatus(String invitationId) {
		// The install update runs only when the app was opened from the Play Store; the conversion
		// and onInviteReceived run every time.
		if (ReferrerReceiver.isOpenedFromPlayStore) {
			AppInvite.AppInviteApi.updateInvitationOnInstall(mGoogleApiClient, invitationId);
		}

		AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);
		mCallbacks.onInviteReceived(invitationId);
	}
}
