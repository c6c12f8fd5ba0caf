/*
 * Hosts the OpenGL ES 2.0 surface for BlammoRenderer and feeds it app information, input and
 * lifecycle changes. The constructor reads the app label and version, creates the internal and
 * external data and cache directories, and passes these paths to a new renderer before calling
 * setRenderer. Lifecycle and key callbacks are forwarded to the renderer. onTouchEvent turns each
 * MotionEvent into one entry in the renderer's pendingTouchEvents array, using
 * numPendingTouchEvents as the next free slot and initialX/initialY to measure how far a primary
 * touch travelled.
 */
package com.nordanix.blammo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

class BlammoOpenGLES20SurfaceView extends GLSurfaceView 
{
	//for touch handling
	private static final int kMaxMsForTouch = 300;
	
	// Members
    private BlammoRenderer mBlammoRenderer = null;
	
	// app directory paths
	public static String mDeviceId;
	/**
	 * Static, so it holds the context of the most recently constructed view.
	 */
	public static Context mContext;
	public String mAppName;
	public String mAppVersion;
	public String mDataDir;
	public String mCacheDir;
	/**
	 * External cache path, or the internal cache path when no external cache is available.
	 */
	public String mExternalCacheDir;
	/**
	 * Set to Blammo.BLPK_SAVE_FOLDER when external storage exists, otherwise to the internal files
	 * path.
	 */
	public String mExternalFilesDir;
	public InputMethodManager mInputMethodMgr; 
	        
	// CONSTRUCTOR
    public BlammoOpenGLES20SurfaceView(Context context, int icon) 
    {
        super(context);
        // Focus in touch mode lets the view keep receiving key events after the user has touched
        // the screen.
        setFocusableInTouchMode(true);
        mContext = context;
        
        // OpenGL ES 2.0
        setEGLContextClientVersion(2);
        
        PackageManager pm = context.getPackageManager();
        // Any exception in this block, such as a missing package entry, is swallowed. Every field
        // not yet assigned stays null, and those nulls are passed on to the renderer.
        try
        {
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        mAppName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
	        mAppVersion = pi.versionName;
	        
	        // app path init
	        context.getFilesDir().mkdirs();
	        // The directories are created before their paths are handed to the renderer.
	        context.getCacheDir().mkdirs();
	        mDataDir = context.getFilesDir().getAbsolutePath();
	        mCacheDir = context.getCacheDir().getAbsolutePath();
	        
        	// getExternalCacheDir returns null when shared storage is unavailable; in that case
        	// both external paths fall back to the internal ones.
        	if (context.getExternalCacheDir() != null)
        	{
        		context.getExternalCacheDir().mkdirs();
        		context.getExternalFilesDir(null).mkdirs();
        		mExternalCacheDir = context.getExternalCacheDir().getAbsolutePath();
        		mExternalFilesDir = Blammo.BLPK_SAVE_FOLDER;
        		Log.d("Directories", "mExternalCacheDir: " + mExternalCacheDir + " mExternalFilesDir: " + mExternalFilesDir);
	            
	            // Builds a sample file URI only to write it to the log.
	            Uri uri = Uri.fromFile(new File(mExternalCacheDir + File.separatorChar + "05_HiHowsItGoing2.mp3"));
	            Log.d("Example URI", "Example URI: " + uri);
        	}
        	else
        	{
        		mExternalCacheDir = mCacheDir;
        		mExternalFilesDir = mDataDir;
        	}
	    }
	    catch (Exception e)
	    {
	        //do nothing
	    }
        
        mInputMethodMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Set up renderer
        mBlammoRenderer = new BlammoRenderer(context, this, mAppName, mAppVersion, mDeviceId, mDataDir, mCacheDir, mExternalCacheDir, mExternalFilesDir, icon);
        // GLSurfaceView requires setEGLContextClientVersion to be called before setRenderer, so
        // this call must stay after it.
        setRenderer(mBlammoRenderer);
    }
    
    /**
     * Gives the renderer first look at keys before the input method consumes them; its return
     * value decides whether the key counts as handled.
     */
    @Override public boolean onKeyPreIme (int keyCode, KeyEvent event)
    {
	    Log.d("KEYBOARD", "onKeyPreIme from blammo");
        return mBlammoRenderer.onKeyPreIme(keyCode, event);
    }
    
    @Override public void onResume()
    {
        // Frames are drawn continuously, and the renderer resumes before super.onResume resumes
        // the rendering thread.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        mBlammoRenderer.onResume();
        // Hardware volume keys then adjust the music stream while this activity is in front.
        Blammo.instance.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
    }
    
    

    @Override public void onPause()
    {
        // The renderer and analytics pause before super.onPause pauses the rendering thread.
        mBlammoRenderer.onPause();        
        if (Blammo.analytics != null) {Blammo.analytics.onPause();}
        super.onPause();
    }    
    
    /**
     * Forwards to the renderer only, leaving the GLSurfaceView thread running, unlike onPause.
     */
    public void pauseApp()
    {
        mBlammoRenderer.pauseApp();   
    }    
    
    // Hook in the touch events and pass them to native code
    @Override public boolean onTouchEvent(MotionEvent event)
    {
    	boolean success = false;
    	
    	// Returning false on ACTION_DOWN tells Android the gesture is not handled, so the view
    	// receives none of that gesture's later events. The full-queue check below has the same
    	// effect.
    	if(mBlammoRenderer==null)
    	{
    		Log.i("ONTOUCH", "renderer is null");
    		return success;
    	}    	
    	
    	// When the queue is full, the event is dropped and reported unhandled.
    	if(mBlammoRenderer.numPendingTouchEvents >= BlammoRenderer.kMaxPendingTouchEvents)
    	{
    		return success;
    	}
    	
    	// Each case fills the slot at numPendingTouchEvents and increments the count only
    	// afterwards. If anything throws before the increment, the count stays unchanged and the
    	// next event reuses the slot.
    	try
    	{
	    	final float xValue = event.getX();
	        final float yValue = event.getY();
	        // For DOWN, MOVE and UP this is 0; for pointer actions it selects the finger that
	        // changed.
	        final int actionIndex = event.getActionIndex();
	        final int pointerCount = event.getPointerCount();
	        
	        // getAction compares the full action value, so only the primary DOWN, UP and CANCEL
	        // and every MOVE match these cases directly.
	        switch (event.getAction()) 
	        {
	            case MotionEvent.ACTION_DOWN: 
	            {       
	            	// A primary down records one point with tapCount 0.
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Down;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = actionIndex;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = xValue;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = yValue;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = event.getPointerId(actionIndex);
	            	mBlammoRenderer.numPendingTouchEvents++;
	            	
	            	// The start position is kept so the matching UP can measure travel.
	            	mBlammoRenderer.initialX = xValue;
	            	mBlammoRenderer.initialY = yValue;
	            	success = true;
	            }
	            break;
	            case MotionEvent.ACTION_MOVE:
	            {
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Move;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = actionIndex;
	            	// A move event carries every active pointer, so the arrays are sized to
	            	// pointerCount and filled by pointer index with matching ids.
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = pointerCount;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
	            	
					mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[pointerCount];
					mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[pointerCount];
					mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[pointerCount];
					
	            	for (int index = 0; index < pointerCount; ++index) 
	            	{
	                    mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[index] = event.getX(index);
	                    mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[index] = event.getY(index);
	                    mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[index] = event.getPointerId(index);
	                }
	            	mBlammoRenderer.numPendingTouchEvents++;
	            	success = true;
	            }
	            break;
	            case MotionEvent.ACTION_UP:
	            // A cancelled gesture is queued as an ordinary Up event.
	            case MotionEvent.ACTION_CANCEL:
	            {
	            	float diffX = mBlammoRenderer.initialX-xValue;
	            	float diffY = mBlammoRenderer.initialY-yValue;
	            	float absDiffX = diffX<0 ? -diffX : diffX;
	            	float absDiffY = diffY<0 ? -diffY : diffY;
	            	// Travel over 15 units on either axis rules out a tap, and a tap must also
	            	// last at most kMaxMsForTouch (300) ms. For a down at (100, 100) and an up at
	            	// (110, 120) after 200 ms, the Y travel of 20 blocks the tap, so tapCount is
	            	// 0.
	            	boolean movedTooFar = absDiffY>15 || absDiffX>15;
	            	boolean quickTap = (event.getEventTime()-event.getDownTime())<=kMaxMsForTouch && !movedTooFar;
	            	
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Up;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = actionIndex;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = quickTap ? 1 : 0;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = xValue;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = yValue;
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
	            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = event.getPointerId(actionIndex);
	            	mBlammoRenderer.numPendingTouchEvents++;
	            	success = true;
					
					//Don't need to worry about resetting initialX/Y because it will be set the next DOWN event
	            }
	            break;
	            default:
	            {
	            	// pointer events carry the pointer index in the action, so compare the masked action
	            	switch (event.getActionMasked())
	            	{
			            case MotionEvent.ACTION_POINTER_UP:
			            {
			            	// For a secondary finger, getDownTime still reports the gesture's
			            	// first ACTION_DOWN, so the time is measured from there, and travel is
			            	// not checked.
			            	boolean quickTap = (event.getEventTime()-event.getDownTime()<=kMaxMsForTouch);
			            	
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Up;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = actionIndex;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = quickTap ? 1 : 0;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
			            	// Coordinates come from the changed pointer's index, not from pointer
			            	// 0.
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = event.getX(actionIndex);
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = event.getY(actionIndex);
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = event.getPointerId(actionIndex);
			            	mBlammoRenderer.numPendingTouchEvents++;
			            	success = true;
			            }
			            break;
			            case MotionEvent.ACTION_POINTER_DOWN:
			            {
			            	// Queued like a primary down but with the new finger's index and id;
			            	// initialX and initialY keep the values set by the first finger.
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Down;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = actionIndex;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = event.getX(actionIndex);
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = event.getY(actionIndex);
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
			            	mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = event.getPointerId(actionIndex);
			            	mBlammoRenderer.numPendingTouchEvents++;
			            	success = true;
			            }
			            break;
	            	}
	            }
	            break;
	        }
    	}
    	catch (Exception e)
    	{
    		//do nothing
    	}
        
        // True tells Android the view consumed the event.
        return success;
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	Log.d("KEYBOARD", "keyDown from blammo");
    	boolean success = false;
    	// Without a renderer the key is reported unhandled, so it passes on to default handling.
    	if(mBlammoRenderer!=null)
    	{
    		success = mBlammoRenderer.onKeyDown(keyCode, event);
    	}
    	return success;
    }
    
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	Log.d("KEYBOARD", "keyUp from blammo");
    	boolean success = false;
    	if(mBlammoRenderer!=null)
    	{
    		success = mBlammoRenderer.onKeyUp(keyCode, event);
    	}
    	else
    	{
    		// With no renderer, the key goes through the normal View handling instead.
    		success = super.onKeyUp(keyCode, event);
    	}
    	return success;
    }
}
