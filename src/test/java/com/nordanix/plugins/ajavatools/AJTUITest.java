/*
 * Drives AJTUI inside a Robolectric activity and checks its alerts, exit prompt, toast, spinner
 * and string lookup through what the shadows record. Each test calls the UI, then idles the main
 * looper so that posted work runs before the latest dialog, toast or view tree is inspected.
 * Button codes sent to the callback pile up in mButtons and exit calls in mExits, so later
 * assertions count everything the test has done so far.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AJTUITest
{
    /**
     * Every button code the alert callbacks receive, in order; tests compare the whole list or its
     * size.
     */
    private final List<Integer> mButtons = new ArrayList<Integer>();
    /**
     * Gets one entry per call of the exit action given to AJTUI, so its size counts exits.
     */
    private final List<String> mExits = new ArrayList<String>();
    private Activity mActivity;
    private AJTUI mUI;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // AJTUI gets the activity through a supplier and an exit action that only records the
        // call.
        mUI = new AJTUI(() -> mActivity, () -> mExits.add("exit"), 320, 480);
    }

    private AlertDialog shownAlert()
    {
        // Idling first lets a dialog the UI posted to the main thread actually show before the
        // latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog alert, int button)
    {
        alert.getButton(button).performClick();
        // Idle again so that work posted by the click handler, including the callback, has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertsReportThePressedButton()
    {
        mUI.showAlert(mButtons::add, "Title", "One button", "OK", "", "");
        AlertDialog one = shownAlert();
        assertEquals("Title", shadowOf(one).getTitle());
        // With an empty second label the negative button must be GONE, so a one-button alert shows
        // only OK.
        assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(one, DialogInterface.BUTTON_POSITIVE);

        mUI.showAlert(mButtons::add, "Title", "Two buttons", "Yes", "No", null);
        click(shownAlert(), DialogInterface.BUTTON_NEGATIVE);

        mUI.showAlert(mButtons::add, "Title", "Cancelled", "Yes", "No", null);
        // A cancel without any click must still reach the callback, and it is reported as the
        // negative button.
        shownAlert().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Expected order: OK on the first alert, No on the second, then the cancel mapped to
        // negative.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEGATIVE), mButtons);
    }

    @Test
    public void exitPromptExitsOnlyOnExit()
    {
        mUI.showExitPrompt(mButtons::add);
        AlertDialog prompt = shownAlert();
        assertEquals("Do you want to quit the game?", shadowOf(prompt).getMessage());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), mButtons);
        // Declining reports the button but must not call the exit action.
        assertEquals(0, mExits.size());

        mUI.showExitPrompt(mButtons::add);
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mExits.size());
        // The button list stays at one entry, so the confirming click goes to the exit action and
        // not to the button callback.
        assertEquals(1, mButtons.size());
    }

    @Test
    public void showsAToast()
    {
        mUI.showToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerStartsOnceAndStops()
    {
        // Starting twice must still add only one ProgressBar to the decor view, and stopping twice
        // must leave none without failing.
        mUI.startIndeterminateProgress(Gravity.CENTER);
        mUI.startIndeterminateProgress(Gravity.CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, countSpinners(mActivity.getWindow().getDecorView()));

        mUI.stopIndeterminateProgress();
        mUI.stopIndeterminateProgress();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, countSpinners(mActivity.getWindow().getDecorView()));
    }

    @Test
    public void getStringFormatsReplacementsAndMissesUnknownKeys()
    {
        // The replacement array fills the placeholder of the named string resource, and the
        // expected text shows the first replacement inserted.
        assertEquals("This copy of Kim has been modified and cannot be played.",
            mUI.getString("signature_failed_message", new String[] {"Kim"}));
        // An unknown key gives null rather than an exception.
        assertNull(mUI.getString("no_such_string", new String[0]));
    }

    /**
     * Walks the view tree depth first and counts every ProgressBar, including the root view
     * itself.
     */
    private static int countSpinners(View view)
    {
        int count = view instanceof ProgressBar ? 1 : 0;
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                count += countSpinners(group.getChildAt(i));
            }
        }
        return count;
    }
}
