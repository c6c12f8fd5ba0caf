/*
 * Tests OnActivityResultHelperActivity, which looks up the starter and callback registered under
 * its launching intent's "id" extra. It lets the starter start a screen from it and hands the
 * single outcome to the callback before finishing. results records each onActivityResult as
 * "requestCode resultCode" followed by the data, and each onError as the throwable, so its size
 * shows how many reports arrived.
 */
package csdk.gluiap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import csdk.gluiap.googlev3.GoogleIAPImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnActivityResultHelperActivityTest {
    private final List<Object> results = new ArrayList<>();

    private final OnActivityResultHelperActivity.Callback callback = new OnActivityResultHelperActivity.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + " " + resultCode);
            results.add(data);
        }

        @Override
        public void onError(Throwable t) {
            results.add(t);
        }
    };

    private static ActivityController<OnActivityResultHelperActivity> start(String id) {
        Intent intent = new Intent().putExtra("id", id);
        // setup runs the activity through creation and resume, and that is when the registered
        // starter runs.
        return Robolectric.buildActivity(OnActivityResultHelperActivity.class, intent).setup();
    }

    @Test
    public void runsTheStarterAndHandsItsResultOnce() {
        final Intent purchase = new Intent("store.PURCHASE");
        // The starter gets the helper activity as its parent and starts the purchase screen from
        // it with request code 7.
        OnActivityResultHelperActivity.register("buy", parent -> parent.startActivityForResult(purchase, 7), callback);
        ActivityController<OnActivityResultHelperActivity> controller = start("buy");
        OnActivityResultHelperActivity activity = controller.get();
        // While its screen is open, the helper waits and does not finish.
        assertFalse(activity.isFinishing());

        Intent data = new Intent();
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, data);
        // Receiving the result makes the helper finish.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("7 " + Activity.RESULT_OK, results.get(0));
        assertSame(data, results.get(1));
        // Destroying after a delivered result adds no second report. The data handed on is the
        // very Intent that was received.
        assertEquals(2, results.size());

        // A second start with the same id finishes at once, so a registration is used only once.
        assertTrue(start("buy").get().isFinishing()); // an id runs once
    }

    @Test
    public void destroyWithoutResultReportsCancelled() {
        OnActivityResultHelperActivity.register("cancel", parent -> { }, callback);
        start("cancel").pause().stop().destroy();
        // A starter that opens nothing gets, on destroy, a cancelled result under
        // GoogleIAPImpl.REQUEST_CODE_PURCHASE, followed by its data entry.
        assertEquals(GoogleIAPImpl.REQUEST_CODE_PURCHASE + " " + Activity.RESULT_CANCELED, results.get(0));
        assertEquals(2, results.size());
    }

    @Test
    public void failingStarterReportsTheErrorOnly() {
        IllegalStateException failure = new IllegalStateException("no store");
        OnActivityResultHelperActivity.register("fail", parent -> { throw failure; }, callback);
        ActivityController<OnActivityResultHelperActivity> controller = start("fail");
        // A throwing starter makes the helper finish straight away.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Only the exception is reported; the later destroy adds no cancelled result.
        assertEquals(List.of(failure), results);
    }

    @Test
    public void unknownIdFinishesAtOnce() {
        // An id with no registration finishes during setup and calls nothing back.
        assertTrue(start("unknown").get().isFinishing());
        assertTrue(results.isEmpty());
    }
}
