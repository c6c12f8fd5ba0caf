/*
 * Turns one requestPermissions call into one callback per permission. Permissions already held are
 * reported at once. The rest go to a headless RequestFragment on the current activity, which calls
 * back through onResult. The permissions and message of each request live in its own fragment, so
 * this object keeps no per-request state.
 */
package com.nordanix.plugins.ajavatools.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordanix.plugins.acustomersupport.util.Common;
import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AlertCallback;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user for runtime permissions on the current activity and reports every answer to the
 * callback.
 */
public class Permissions
{
    /**
     * Receives one call per requested permission.
     */
    public interface Callback
    {
        void onPermissionRequestCompleted(String permission, boolean granted);
    }

    private static final String FRAGMENT_TAG = "com.nordanix.plugins.ajavatools.permissions";
    /**
     * One code serves every request, since each fragment receives only the results of its own
     * request.
     */
    private static final int REQUEST_CODE = 1;

    private final Logger mLog = LoggerFactory.getLogger(Permissions.class.getName());

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    private final AJTUI mUI;
    private final Callback mCallback;

    public Permissions(
        AJavaToolsPlatformEnvironment platformEnvironment,
        Context context,
        AJTUI ui,
        Callback callback)
    {
        mPlatformEnvironment = platformEnvironment;
        mContext = context;
        mUI = ui;
        mCallback = callback;
    }

    public boolean hasPermission(String permission)
    {
        // Checked against the context given at construction; grants belong to the app, not to an
        // activity.
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Permissions already granted are reported at once. For the others, when the system says the
     * user should be told why, the rationale is shown first in an alert with the title and the
     * request follows its button; else they are requested straight away. A denial also shows the
     * denied message as a toast.
     */
    public void requestPermissions(
        String[] permissions,
        String title,
        String rationale,
        final String deniedMessage)
    {
        mLog.trace("requestPermissions({}, {}, {}, {})", permissions, title, rationale, deniedMessage);
        Activity activity = mPlatformEnvironment.getCurrentActivity();
        List<String> missing = new ArrayList<String>();
        boolean showRationale = false;
        // Granted permissions are reported inside this loop, so the callback can run before any
        // prompt appears and before this method returns.
        for (String permission : permissions)
        {
            if (hasPermission(permission))
            {
                mCallback.onPermissionRequestCompleted(permission, true);
            }
            else
            {
                missing.add(permission);
                // One permission that calls for a rationale is enough to show it for the whole
                // batch.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // An empty array, or one whose permissions are all held, ends here without touching the
        // UI.
        if (missing.isEmpty())
        {
            return;
        }

        final String[] toAsk = missing.toArray(new String[0]);
        // With no rationale text the system prompt comes straight away, even when the system
        // suggests a rationale.
        if (showRationale && !TextUtils.isEmpty(rationale))
        {
            mUI.showAlert(
                new AlertCallback()
                {
                    @Override
                    public void onAlertButtonClicked(int buttonId)
                    {
                        // Any button, a cancel included, goes on to the request, since buttonId is
                        // ignored.
                        ask(toAsk, deniedMessage);
                    }
                },
                title,
                rationale,
                mContext.getString(android.R.string.ok),
                null,
                null);
        }
        else
        {
            // Moved to the main thread, where fragment transactions have to run.
            Common.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ask(toAsk, deniedMessage);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void ask(String[] permissions, String deniedMessage)
    {
        RequestFragment fragment = new RequestFragment();
        fragment.mOwner = this;
        fragment.mPermissions = permissions;
        fragment.mDeniedMessage = deniedMessage;
        mPlatformEnvironment.getCurrentActivity().getFragmentManager()
            .beginTransaction()
            .add(fragment, FRAGMENT_TAG)
            .commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * A permission missing from the answer (the request was interrupted) counts as denied.
     */
    private void onResult(String[] requested, String[] answered, int[] results, String deniedMessage)
    {
        boolean denied = false;
        for (String permission : requested)
        {
            boolean granted = false;
            // The answer can list permissions in any order or leave some out, so each requested
            // one is looked up by name. Example: requested [A, B], answer [B] granted, gives B
            // true and A false.
            for (int i = 0; i < answered.length; i++)
            {
                if (permission.equals(answered[i]))
                {
                    // If a name appears twice in the answer, the last match decides.
                    granted = results[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            denied |= !granted;
            // Runs for every permission that was missing, so the caller gets exactly one answer
            // for each.
            mCallback.onPermissionRequestCompleted(permission, granted);
        }
        if (denied && !TextUtils.isEmpty(deniedMessage))
        {
            // One toast for the whole batch, however many permissions were denied.
            mUI.showToast(deniedMessage);
        }
    }

    /**
     * Receives the answer to one request on behalf of the host activity, then removes itself. One
     * recreated by the system has no owner and only removes itself.
     */
    @SuppressWarnings("deprecation")
    public static class RequestFragment extends Fragment
    {
        /**
         * Plain fields rather than fragment arguments, so a fragment the system recreates has them
         * null.
         */
        private Permissions mOwner;
        private String[] mPermissions;
        private String mDeniedMessage;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            if (mOwner != null)
            {
                mOwner.onResult(mPermissions, permissions, grantResults, mDeniedMessage);
            }
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
