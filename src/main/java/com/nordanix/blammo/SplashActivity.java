package com.nordanix.blammo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.nordanix.stardomkim.R;

// This class plays the splash screen video and then jumps to 
// the Blammo activity
public class SplashActivity extends Activity 
{
	boolean idOptOut;
	String  idfa;
	VideoView  videoHolder;
    boolean firstOnResume = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		
		idfa = getIntent().getStringExtra("idfa");
		// Defaults to false when the launching intent has no opt-out extra.
		idOptOut = getIntent().getBooleanExtra("idOptOut", false);
		
		try
		{

			setContentView(R.layout.splashvideo);
			videoHolder = (VideoView) findViewById(R.id.splashvideoview);
			final Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.roach);
			videoHolder.setVideoURI(video);
			videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(final MediaPlayer mp)
				{
					jump();
				}
			});
			videoHolder.start();
		} 
		catch (Exception ex)
		{
			// If the video cannot be set up, go straight to the Blammo activity.
			jump();
		}
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        // Jump when resumed again after the first resume, e.g. when
        // returning from another activity while the video was shown
        if (videoHolder != null && !firstOnResume)
        {
            jump();
        }
        firstOnResume = false;
    }

    private void jump()
    {
        // Completion, a resume and a setup failure can each call jump; this check starts Blammo
        // only once.
        if (!isFinishing())
        {
            Intent i = new Intent(getApplicationContext(), Blammo.class);

            // Pass the IDFA parameters on to the Blammo activity
            i.putExtra("idfa", idfa);
            i.putExtra("idOptOut", idOptOut);
            startActivity(i);
            finish();
        }
    }
}
