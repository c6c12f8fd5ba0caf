/*
 * Runs VideoAdsActivity against a recording ad manager, the dummy manager and no manager at all.
 * start() registers the manager, one offer wall and a close listener with VideoAds before building
 * the activity, and tearDown clears that registration so later tests start fresh. The first test
 * follows a watch tap through the manager's callbacks: video started, reward toast, show finished
 * and the next preload. It then follows an offer wall tap and the close listener firing on
 * destroy.
 */
package com.nordanix.plugins.aads.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.nordanix.plugins.aads.OfferWall;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.stardomkim.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsActivityTest {

    /** An ad network's manager: records the calls and reports what the test tells it to. */
    static class NetworkManager extends DummyVideoAdsManager {
        /**
         * Manager calls in order, as load or show with the placement, or resume.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The activity's listener, held so the test can play the network's events into it.
         */
        Callbacks callbacks;

        @Override public void addCallbacks(Callbacks c) { callbacks = c; }
        /**
         * Clears only the listener it holds, so the null asserted after destroy shows that the
         * activity removed its own.
         */
        @Override public void removeCallbacks(Callbacks c) { if (callbacks == c) callbacks = null; }
        @Override public void load(String placement) { calls.add("load " + placement); }
        @Override public void show(String placement) { calls.add("show " + placement); }
        @Override public void onResume() { calls.add("resume"); }
    }

    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        VideoAds.init(null, null, null);
    }

    private ActivityController<VideoAdsActivity> start(VideoAdsManager manager) {
        OfferWall offerWall = new OfferWall() {
            // Only the no-argument launch is recorded, so the events show which one the activity
            // uses.
            @Override public void launchOfferWall() { events.add("offer wall"); }
            @Override public void launchOfferWall(String placementUnit) { }
        };
        // The close listener logs "closed", which is expected only after destroy.
        VideoAds.init(manager, Arrays.asList(offerWall), () -> events.add("closed"));
        Intent intent = new Intent().putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_SMALL, "video_ads_tv")
                .putStringArrayListExtra(VideoAdsActivity.ARGUMENT_OFFERWALL_ICONS, new ArrayList<>(Arrays.asList("app_icon")));
        return Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
    }

    @Test
    public void showsVideoReportsEachStepAndTellsWhenClosed() {
        NetworkManager manager = new NetworkManager();
        ActivityController<VideoAdsActivity> controller = start(manager);
        VideoAdsActivity activity = controller.get();
        // Setup preloads the videoads placement, then forwards resume.
        assertEquals(Arrays.asList("load videoads", "resume"), manager.calls);
        // With a single offer wall passed in, the second offer wall button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.video_ads_button_offerwall_1).getVisibility());

        View watch = activity.findViewById(R.id.video_ads_button_watch_video);
        watch.performClick();
        watch.performClick(); // dropped: the buttons timer runs
        assertEquals("show videoads", manager.calls.get(2));
        // Three calls: the second tap added no show.
        assertEquals(3, manager.calls.size());

        manager.callbacks.onVideoStarted("net", "videoads");
        manager.callbacks.onVideoRewardReceived(new Reward() {
            @Override public String getItem() { return "coins"; }
            @Override public int getAmount() { return 25; }
        });
        // The toast names the reward amount, here 25.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You received 25"));
        manager.callbacks.onVideoShowFinished("net", "videoads", null);
        assertEquals("load videoads", manager.calls.get(3)); // next video preloaded

        activity.findViewById(R.id.video_ads_button_offerwall_0).performClick(); // timer ended by finish
        assertEquals(Arrays.asList("offer wall"), events);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The close listener runs on destroy, after the back press finished the activity.
        assertEquals(Arrays.asList("offer wall", "closed"), events);
        assertNull(manager.callbacks);
    }

    @Test
    public void dummyManagerFailsEveryLoadAndShow() {
        VideoAdsActivity activity = start(new DummyVideoAdsManager()).get();
        assertNull(ShadowToast.getLatestToast()); // the failed preload shows nothing before a tap
        activity.findViewById(R.id.video_ads_button_watch_video).performClick();
        // The dummy's failed load gives this toast only once the player taps watch.
        assertEquals("No more videos right now. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutManagerTheWatchButtonIsHidden() {
        VideoAdsActivity activity = start(null).get();
        // Without a manager there is nothing to watch, so the button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.video_ads_button_watch_video).getVisibility());
    }
}
