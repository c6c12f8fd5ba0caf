/*
 * Plays the video named by the "videoURL" extra and then leaves in one of two ways, chosen by the
 * "returnToBlammo" extra. Either it starts Blammo, forwarding the "idfa" and "idOptOut" extras,
 * and finishes, or it finishes with a success or failure result for its caller. Reaching the end
 * of playback, resuming after being backgrounded, and any setup exception all end through jump,
 * which acts only once.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.nordanix.stardomkim.R;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoActivity extends Activity{
    /**
     * These are not the Activity result constants, so a caller has to compare against these
     * values.
     */
    public static final int RESULT_OK       = 0;
    public static final int RESULT_FAILED   = 1;
	
    private final XLogger log = XLoggerFactory.getXLogger(getClass());
	String idfa;
	boolean idOptOut;
	boolean firstOnResume = true;
	VideoView videoHolder;
	boolean returnToBlammo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idfa = getIntent().getStringExtra("idfa");
		idOptOut = getIntent().getBooleanExtra("idOptOut", false);
		returnToBlammo = getIntent().getBooleanExtra("returnToBlammo", false);

		log.entry(savedInstanceState, idfa, idOptOut, returnToBlammo);

		try {
			setContentView(R.layout.splashvideo);
			videoHolder = (VideoView) findViewById(R.id.splashvideoview);

			String videoURL = getIntent().getStringExtra("videoURL");
			if (videoURL == null) {
				// A missing URL goes through the same catch as any other setup error and ends with
				// jump(false).
				throw new IllegalArgumentException("videoURL invalid");
			}
			Uri videoUri = Uri.parse(videoURL);

			videoHolder.setVideoURI(videoUri);
			videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					log.entry(mp);
					jump(true);
				}
			});
			videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					log.entry(mp);
					mp.setVolume(1.0f, 1.0f);
				}
			});

			videoHolder.start();
		} catch (Exception e) {
			log.debug(e.getMessage());
			jump(false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log.entry(keyCode, event);
		if (keyCode==KeyEvent.KEYCODE_POWER) {
			onPause();
		}
		// Returns false so every key, including Power, still reaches default handling.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    log.entry(event);
		return false;
	}

	@Override
	protected void onPause() {
		log.entry();
		super.onPause();
		if(videoHolder != null)
			videoHolder.pause();
	}

	@Override
	protected void onResume() {
		log.entry();
		super.onResume();
		// the first time the video plays to completion; when resumed after backgrounding, jump right to Blammo.
		if(videoHolder != null && !firstOnResume) {
			jump(true);
		}
		firstOnResume = false;
	}

	private void jump(boolean success) {
		log.entry(success);
		// Stops a second exit, for example completion arriving after a resume has already finished
		// the activity.
		if(isFinishing()) {
			return;
		}

		if (!returnToBlammo) {
			log.debug("!returnToBlammo");
			Intent main = new Intent(getApplicationContext(), Blammo.class);
			main.putExtra("idfa", idfa);
			main.putExtra("idOptOut", idOptOut);
			startActivity(main);
			finish();
		} else {
			log.debug("returnToBlammo");
			// No extras are returned; the caller learns only whether playback succeeded.
			setResult(success?RESULT_OK:RESULT_FAILED,new Intent());
			finish();
		}
	}
}
