/*
 * Wraps a hidden single-line EditText that receives soft-keyboard input for the renderer,
 * forwarding every text change to BlammoRenderer.KeyboardInputChanged and reporting the final
 * trimmed text through mBlammo.dismissKeyboardDialog. showKeyboard posts to the UI thread, where
 * it focuses the view and shows or hides the IME, and only then updates the static
 * keyboardIsShowing flag that isShowing, onPuase and onResume rely on. The field editText and the
 * two showing flags are static, so a newly constructed instance replaces the view and state used
 * by every other instance. setDefaultText and the text watcher share canDoKeypressCallback so that
 * text set by code is not echoed back to the renderer.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class KeyboardDialog {
	//=============================================================================
	// Fields
	//=============================================================================

	private static final XLogger log = XLoggerFactory.getXLogger(KeyboardDialog.class);

	private BlammoRenderer mBlammo = null;
	private Context mContext = null;
	
	/**
	 * Static, so each constructor call overwrites it; all instances and all static code then act
	 * on the most recently built view.
	 */
	private static EditText editText;
		
	/**
	 * Cleared only while setDefaultText writes text, so that text set by code does not reach
	 * BlammoRenderer.KeyboardInputChanged.
	 */
	private boolean canDoKeypressCallback = true;

	private int mKeyboardType = 0;

	InputFilter alphaNumericFilter = null;
	InputFilter alphaNumericWithPuncFilter = null;
	/**
	 * Static and written inside the posted UI-thread runnable, so isShowing can still report the
	 * old value until that runnable has run.
	 */
	private static boolean keyboardIsShowing = false;
	private static boolean keyboardIsShowingSaved = false;

	//=============================================================================
	// Constructors
	//=============================================================================

	public KeyboardDialog(Context context, BlammoRenderer blammo, String defaultText) {

		mContext = context;
		mBlammo = blammo;
		
		// Subclassed to take the Back and Search keys before the IME sees them and to reapply the
		// keyboard state whenever window focus changes.
		editText = new EditText(mContext) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// look for + off of Back key, if hit, dismiss the dialog once, on its key-down...
				boolean onKeyPreImeRet = false;
	            // Back is consumed on both key-down and key-up, but dismiss runs only on key-down,
	            // so a single press reports exactly one dismissal with dismissedViaBack true.
	            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	            	if (event.getAction() == KeyEvent.ACTION_DOWN)
	            		dismiss(true);
	            	onKeyPreImeRet = true;
	            }
	            else if(keyCode == KeyEvent.KEYCODE_SEARCH){
	            	// Search is swallowed so the IME never acts on it.
	            	onKeyPreImeRet = true;
	            }
	            else {
	            	onKeyPreImeRet = super.onKeyPreIme(keyCode, event);
	            }
	            
	            return onKeyPreImeRet;
			}
			
			@Override
			public void onWindowFocusChanged (boolean hasWindowFocus){
				super.onWindowFocusChanged(hasWindowFocus);
				
				// these should restore the blammo keyboard state if it is open
				if(hasWindowFocus){
					log.debug("KeyboardDialog onWindowFocusChanged hasWindowFocus");
					// On regaining focus, the shown or hidden state recorded by
					// Blammo.blammoKeyboard is reapplied and the window soft-input mode is pinned
					// to match; its current text is passed so that showing does not change it.
					if(Blammo.blammoKeyboard.isShowing()){
						Blammo.blammoKeyboard.showKeyboard(true, Blammo.blammoKeyboard.getEditText().getText().toString());
						Blammo.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}else{
						Blammo.blammoKeyboard.showKeyboard(false, Blammo.blammoKeyboard.getEditText().getText().toString());
						Blammo.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}	
				}else{
					// On losing focus the keyboard is always hidden; the text passed in is ignored
					// on the hide path.
					Blammo.blammoKeyboard.showKeyboard(false, Blammo.blammoKeyboard.getEditText().getText().toString());
				}
			}
		};
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
		        // Done and Next both end the edit as an ordinary dismissal; which of the two
		        // actions the IME offers depends on the device check in the constructor.
		        if (actionId == EditorInfo.IME_ACTION_DONE ||
		            actionId == EditorInfo.IME_ACTION_NEXT) {
		        	dismiss(false);
		        }
		        // Returns false so the view's default editor-action handling still runs after the
		        // dismissal.
		        return false;
		    }
		});
		
		// toggle the soft input based on what View has focus...
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
		    @Override
		    public void onFocusChange(View v, boolean hasFocus){
		        // Gaining focus pins the soft input to the recorded showing state, and losing
		        // focus always forces it hidden; showKeyboard calls requestFocus, so it also
		        // triggers this listener.
		        if(hasFocus){
		        	int softType = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		        	if(Blammo.blammoKeyboard.isShowing())
		        		softType = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		        	Blammo.instance.getWindow().setSoftInputMode(softType);
		        } else {
		     	   Blammo.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		        }   
		    }
		});


		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setVisibility(View.INVISIBLE);
		// The visible-password variation and the no-suggestions flag ask the IME for plain text
		// entry without suggestions, so each keystroke reaches the watcher as it is typed.
		editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setSingleLine(true);
		// Transparent, invisible until showKeyboard runs, and only 20 pixels wide, so the view
		// acts purely as an input target and the renderer draws the text itself.
		editText.setWidth(20);
		
		FrameLayout.LayoutParams textParams =
	        new FrameLayout.LayoutParams(20, 20);    
		textParams.gravity = Gravity.BOTTOM;
		textParams.setMargins(20, 0,0,4000);
				
		editText.setLayoutParams(textParams);
		
		//Forcing the Kindle Fire to not Extract our text editing.
		if("Kindle Fire".equals(Build.MODEL)){
			// Both branches set IME_FLAG_NO_EXTRACT_UI so the IME keeps its fullscreen extract
			// editor off; only a Build.MODEL exact match selects Next instead of Done.
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		}else{
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		}
		
		editText.addTextChangedListener(new TextWatcher()
		{
		         public void afterTextChanged(Editable s)
		         {
		         }
		         public void beforeTextChanged(CharSequence s, int start, int count, int after)
		         {
		         }
		         public void onTextChanged (CharSequence s, int start, int before, int count) {
		        	// Sends the whole current text, not just the change, on every edit; nothing is
		        	// sent when mBlammo is null or while setDefaultText is writing.
		        	if ((mBlammo != null) && canDoKeypressCallback)
		        		BlammoRenderer.KeyboardInputChanged(s.toString());		            
		         }
		      }); 
	
		
		alphaNumericFilter = new InputFilter() {
			    @Override 
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			    	// Deletions arrive with an empty source and are passed through unchanged.
			    	if(source.equals(""))return source;
			    	
	        		// The whole inserted chunk must match or none of it is kept; pasting "ab!c"
	        		// inserts nothing, because "!" is not allowed, while typing "ab" is kept.
	        		if(source.toString().matches("[a-zA-Z 0-9._-]+"))
	        		{
	        			return source;
	        		}
	        		else 
	        		{
	        			return "";
	        		}
			    }
			};
			
		alphaNumericWithPuncFilter = new InputFilter() {
				    @Override 
				    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				    	// Same all-or-nothing rule, but the allowed set adds common punctuation,
				    	// quotes, slash and backslash to letters, digits, space, dot, underscore
				    	// and hyphen.
				    	String allowedString = "[a-zA-Z 0-9._!@#$^&*()+=:;?,<>'/\\\\\"-]+";
				    	if(source.equals(""))return source;
				    	
		        		if(source.toString().matches(allowedString))
		        		{
		        			return source;
		        		}
		        		else 
		        		{
		        			return "";
		        		}
				    }
				};
		
		setDefaultText(defaultText);
		// mKeyboardType is still 0 here, so new instances start with the default alphanumeric
		// filter and a 50-character limit.
		SetFilters(mKeyboardType, 50);
		
		keyboardIsShowing = false;
	}

	//=============================================================================
	// Public Methods
	//=============================================================================

	public void showKeyboard(final boolean isVisible, final String defaultText)
	{
	    ((Activity) mContext).runOnUiThread(	
	    		new Runnable() {
	                // Runs on the UI thread because the view and the InputMethodManager must be
	                // touched there; mContext is cast to Activity, so it has to be one.
	                public void run() 
	                {
	            		// The view is made visible and focused on both paths, so even a hide
	            		// request gives it focus and triggers the focus listener.
	            		editText.setVisibility(View.VISIBLE);
	            		editText.requestFocus();
	            		         		
	            		InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            		if(isVisible)
	            		{
	                		// Hiding before showing resets the IME, and setDefaultText runs in
	                		// between so the new text is already in place when the keyboard
	                		// appears.
	                		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);	
	            			setDefaultText(defaultText);
	                		manager.showSoftInput(editText, 0);
	                		
	                		// Set only after the IME calls have been made, which is why isShowing
	                		// can lag behind a showKeyboard call.
	                		keyboardIsShowing = true;
	            		}else
	            		{
	            			manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	            			
	            			keyboardIsShowing = false;
	            		}
	               }
	        });

	}
	
	// type 1: alphanumeric with punctuation, type 2: length limit only, otherwise alphanumeric
	public void SetFilters(int type, int Length){
	    // A no-op before any instance has created the static view; otherwise each call replaces
	    // every earlier filter.
	    if(editText != null)
	    {
			InputFilter ins[];

	    	switch(type)
	    	{
				case 1:
		    	{
					// The length filter runs first, so for type 1 with Length 50 an insertion is
					// cut to the space left before its characters are checked.
					ins = new InputFilter[] 
					{
						 new InputFilter.LengthFilter(Length),
						 alphaNumericWithPuncFilter
					};
					break;
		    	}
				case 2:
		    	{
					ins = new InputFilter[] 
					{
						 new InputFilter.LengthFilter(Length)
					};
		    		break;
		    	}
				default:
		    	{
					ins = new InputFilter[] 
					{
						 new InputFilter.LengthFilter(Length),
						 alphaNumericFilter
					};
		    		break;
		    	}
	    	}
	    	
		    // InputFilter runs on later edits only; text already in the view is not re-filtered.
		    editText.setFilters(ins);		
	    }
	}


	//=============================================================================
	// Public Accessors
	//=============================================================================

	public EditText getEditText() {
		return editText;
	}

	public Boolean isShowing(){
		// Autoboxes the shared static flag, so every instance reports the same value.
		return keyboardIsShowing;
	}

	//=============================================================================
	// Methods
	//=============================================================================

	void dismiss(boolean dismissedViaBack)
	{
		// Does nothing when mBlammo is null; it does not itself hide the IME through showKeyboard,
		// it only clears the flag and hands the text on.
		if (mBlammo != null)
		{
			keyboardIsShowing = false;
			
			// Leading and trailing whitespace is stripped, so "  abc " is reported as "abc".
			String text = editText.getText().toString().trim();
			mBlammo.dismissKeyboardDialog(text, dismissedViaBack);
			
		}
	}
	
	public void onPuase() {
		// Logs before and after the save so both flag values can be compared.
		log.entry(keyboardIsShowing, keyboardIsShowingSaved);
		// save previous state of keyboarshowing on pause...
		keyboardIsShowingSaved = keyboardIsShowing;
		log.entry(keyboardIsShowing, keyboardIsShowingSaved);
		// The flag is saved before hiding because the hide path clears keyboardIsShowing once its
		// runnable runs.
		showKeyboard(false, null);
	}

	public void onResume() {
		log.entry(keyboardIsShowing, keyboardIsShowingSaved);
		// restore previous state of keyboarshowing on resume...
		keyboardIsShowing = keyboardIsShowingSaved;
		// Reshown with null text, which setDefaultText ignores, so whatever was typed before the
		// pause is kept.
		if(keyboardIsShowing)
		showKeyboard(true, null);
		
		log.entry(keyboardIsShowing, keyboardIsShowingSaved);
	}
	
	public void setDefaultText(String text)
	{
		// Null leaves the text and cursor untouched.
		if(text != null)
		{
			canDoKeypressCallback = false;
	        editText.setText(text);
	        // Puts the cursor after the last character; for "abc" the selection becomes 3.
	        editText.setSelection(editText.length());
			canDoKeypressCallback = true;
		}
	}
}
