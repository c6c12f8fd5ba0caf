/*
 * Shows alert dialogs, a full-window indeterminate spinner and toasts over the current activity,
 * and reads localized strings and string arrays from the app's resources. Each UI method logs its
 * call and then posts its work through Common.runOnUIThread, so views are built there whatever
 * thread the caller is on. Dialog results come back through AlertCallback as a DialogInterface
 * button id. The two prompt methods look up their texts with getString and then call showAlert.
 * The spinner is shared state held in mPb: a start installs a bar only when none is held, and a
 * stop takes the bar and detaches it.
 */
package com.nordanix.plugins.ajavatools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class AJTUI
{
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTUI");

    private final Context mContext;
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Runnable mExitApp;
    /**
     * Holds the progress bar currently added to the window, or null. Only
     * startIndeterminateProgress sets it, through compareAndSet, and only
     * stopIndeterminateProgress clears it, through getAndSet, so overlapping starts and stops
     * agree on one bar.
     */
    private final AtomicReference<ProgressBar> mPb;

    /**
     * The screen size passed in is used as the size of the spinner's wrapper layout, so that
     * layout spans the whole screen.
     */
    private final int mScreenHeight;
    private final int mScreenWidth;

    private final AudioManager mAudioManager;

    public AJTUI(
        AJavaToolsPlatformEnvironment platformEnvironment,
        Runnable exitApp,
        int screenWidth,
        int screenHeight)
    {
        mPlatformEnvironment = platformEnvironment;
        // The application context is used for resources, toasts and the spinner views. Dialogs and
        // the window are taken from the current activity, fetched again on each call.
        mContext = platformEnvironment.getCurrentActivity().getApplicationContext();
        mExitApp = exitApp;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mPb = new AtomicReference<ProgressBar>();

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @description Show an alert view
     * @param title
     * @param message
     * @param buttonPositive
     *            {@link android.content.DialogInterface#BUTTON_POSITIVE}
     * @param buttonNegative
     *            {@link android.content.DialogInterface#BUTTON_NEGATIVE}
     * @param buttonNeutral
     *            {@link android.content.DialogInterface#BUTTON_NEUTRAL}
     */
    public void showAlert(
        final AlertCallback callback,
        final String title,
        final String message,
        final String buttonPositive,
        final String buttonNegative,
        final String buttonNeutral)
    {
        mLog.trace(
            "showAlert({}, {}, {}, {}, {}, {})",
            callback,
            title,
            message,
            buttonPositive,
            buttonNegative,
            buttonNeutral);

        // Dialog building is posted, so showAlert returns before the dialog appears. The callback
        // fires later, on the UI thread, once per dismissal.
        Common.runOnUIThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    DialogInterface.OnClickListener onAlertDisappearedListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mLog.debug("onAlertDismissed : {}", which);
                                callback.onAlertButtonClicked(which);
                            }
                        };

                    // The back key or another cancel is reported as BUTTON_NEGATIVE, so callers
                    // get the same id as for the negative button.
                    DialogInterface.OnCancelListener onAlertCanceledListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mLog.debug("onAlertDismissed : {}", DialogInterface.BUTTON_NEGATIVE);
                                callback.onAlertButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                            }
                        };

                    // A dialog needs an activity window to attach to, which is why the current
                    // activity is used here and not the application context.
                    AlertDialog alert = new AlertDialog
                        .Builder(mPlatformEnvironment.getCurrentActivity())
                        .create();
                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setOnCancelListener(onAlertCanceledListener);
                    // A null or empty label leaves that button off. With all three labels empty
                    // the dialog has no buttons and closes only by being cancelled.
                    if (!TextUtils.isEmpty(buttonPositive))
                    {
                        alert.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            buttonPositive,
                            onAlertDisappearedListener);
                    }
                    if (!TextUtils.isEmpty(buttonNegative))
                    {
                        alert.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            buttonNegative,
                            onAlertDisappearedListener);
                    }
                    if (!TextUtils.isEmpty(buttonNeutral))
                    {
                        alert.setButton(
                            AlertDialog.BUTTON_NEUTRAL,
                            buttonNeutral,
                            onAlertDisappearedListener);
                    }
                    alert.show();
                }
            });
    }

    public void showNotificationPrompt(final AlertCallback callback)
    {
        mLog.trace("showNotificationPrompt({})", callback);

        // An empty argument array means the resource strings are used without any placeholders
        // filled in.
        String[] noReplacements = new String[0];
        // The neutral label is null, so this prompt shows only the yes and no buttons.
        showAlert(
            callback,
            getString("notification_prompt_title", noReplacements),
            getString("notification_prompt_message", noReplacements),
            getString("notification_prompt_button_yes", noReplacements),
            getString("notification_prompt_button_no", noReplacements),
            null);
    }
    public void showExitPrompt(final AlertCallback callback)
    {
        mLog.trace("showExitPrompt({})", callback);

        AlertCallback alertCallback = new AlertCallback()
            {
                @Override
                public void onAlertButtonClicked(int buttonId)
                {
                    // A positive press runs the exit action, and the caller's callback is not
                    // invoked. Any other id, including BUTTON_NEGATIVE from a cancel, is passed
                    // through to the caller.
                    if (buttonId == DialogInterface.BUTTON_POSITIVE)
                    {
                        mExitApp.run();
                    }
                    else
                    {
                        callback.onAlertButtonClicked(buttonId);
                    }
                }
            };

        String[] noReplacements = new String[0];
        showAlert(
            alertCallback,
            getString("exit_prompt_title", noReplacements),
            getString("exit_prompt_message", noReplacements),
            getString("exit_prompt_button_exit", noReplacements),
            getString("exit_prompt_button_cancel", noReplacements),
            null);
    }

    public void startIndeterminateProgress(final int gravity)
    {
        mLog.trace("startIndeterminateProgress({})", gravity);

        Common.runOnUIThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // A new bar is built on every call but kept only if none is held. Two starts
                    // before a stop leave the first bar, with the first call's gravity, and the
                    // second bar is dropped.
                    ProgressBar pb = new ProgressBar(mContext);

                    if (mPb.compareAndSet(null, pb))
                    {
                        pb.setIndeterminate(true);
                        LinearLayout layout = new LinearLayout(mContext);
                        // The gravity places the bar inside the full-screen layout; for example,
                        // Gravity.CENTER puts it in the middle of the screen.
                        layout.setGravity(gravity);
                        layout.addView(pb);
                        Window window = mPlatformEnvironment.getCurrentActivity().getWindow();
                        // addContentView adds the layout above the activity's existing content
                        // rather than replacing that content.
                        window.addContentView(
                            layout,
                            new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
                    }
                }
            });
    }
    public void stopIndeterminateProgress()
    {
        mLog.trace("stopIndeterminateProgress()");

        Common.runOnUIThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Taking and clearing the reference in one step makes a second stop find null
                    // and do nothing. It also lets a later start install a fresh bar.
                    ProgressBar pb = mPb.getAndSet(null);
                    if (pb != null)
                    {
                        ViewGroup parent = (ViewGroup) pb.getParent();
                        // The parent is null if the bar was never attached to a layout. Its
                        // full-screen wrapper layout leaves the window with it.
                        if (parent != null)
                        {
                            parent.removeView(pb);
                            // Removing the wrapper as well keeps empty full-screen layouts from
                            // piling up over the content across start and stop cycles.
                            if (parent.getParent() != null)
                            {
                                ((ViewGroup) parent.getParent()).removeView(parent);
                            }
                        }
                    }
                }
            });
    }

    public void showToast(final String message)
    {
        // Toasts are not shown on API level 25
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
        {
            mLog.trace("showToast({})", message);

            Common.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * @description Gets the localized string from resources files
     * @param key
     *            - The key that identifies the string resource in resources
     * @param replacement
     *            - The format arguments that replace the placeholders in the string
     * @return String - null if not found
     */
    public String getString(final String key, final String[] replacement)
    {
        String result = null;

        Resources res = mContext.getResources();
        // getIdentifier returns 0 when no string resource has this name, and then null is
        // returned.
        int id = res.getIdentifier(key, "string", mContext.getPackageName());
        if (id != 0)
        {
            // The entries of replacement fill the resource's format placeholders. For example, a
            // resource "Hello %1$s" with {"world"} gives "Hello world".
            result = res.getString(id, (Object[]) replacement);
        }

        return result;
    }

    public String[] getStringArray(String key, String[] replacement)
    {
        // Unlike getString, a missing array gives an empty array rather than null.
        String[] array = new String[0];
        final String package_n = mContext.getPackageName();
        final Resources resources = mContext.getResources();

        int id = resources.getIdentifier(key, "array", package_n);

        if (id != 0)
        {
            array = mContext.getResources().getStringArray(id);

            // Formatting runs only when arguments are given, so a null or empty replacement
            // returns the items unchanged. Otherwise each item goes through String.format with the
            // same arguments; for example, the item "Level %1$s" with {"3"} becomes "Level 3".
            if (replacement != null && replacement.length > 0)
            {
                int i = 0;
                for (final int size = array.length; i < size; i++)
                {
                    array[i] = String.format(array[i], (Object[]) replacement);
                }
            }
        }

        return array;
    }

    private void createAndShowDialog(final AlertDialog.Builder alert)
    {
        final AlertDialog alertDialog = alert.create();
        // A tap outside the dialog dismisses it.
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();
    }

    /**
     * Sets the volume index of the music stream and shows the system volume UI.
     *
     * @param value
     *            - The volume index
     * */
    private void setStreamVolume(int value)
    {
        mAudioManager.setStreamVolume(STREAM_TYPE, value, AudioManager.FLAG_SHOW_UI);
    }
}
