/*
 * Starts the URL-routing activity under Robolectric on VIEW intents and checks what, if anything,
 * it opens before it finishes. The router keeps its settings statically, so each test sets them
 * first and tearDown resets them. A link should open only while routing is enabled and its host is
 * on the allow list, and it should carry the game's package name as the appID query parameter.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GluMarketingUrlRouterTest {

    @After
    public void tearDown() {
        // Runs after every test so that the router's static setup cannot leak into the next one.
        GluMarketingUrlRouter.release();
        GluMarketingUrlRouter.setInternalDisabled(true);
    }

    /**
     * Returns the intent the router started, or null when it started none; the router must finish
     * during create either way.
     */
    private static Intent route(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        GluMarketingUrlRouter router = Robolectric.buildActivity(GluMarketingUrlRouter.class, intent).create().get();
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void whileDisabledOpensNothing() {
        GluMarketingUrlRouter.setInternalDisabled(true);
        assertNull(route("https://play.google.com/store"));
    }

    @Test
    public void opensOnlyLinksOnTheAllowListWithTheQueryParameters() {
        // As the marketing factory sets it up.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GluMarketingUrlRouter.setInternalDisabled(false);
        GluMarketingUrlRouter.init(false, Arrays.asList("play.google.com"), game, new GluMarketingCrossPromoHost());
        GluMarketingUrlRouter.setQuery(game.getPackageName(), "appID");

        Intent opened = route("https://play.google.com/store/apps/details?id=other.game");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("other.game", opened.getData().getQueryParameter("id"));
        assertEquals("com.nordanix.stardomkim", opened.getData().getQueryParameter("appID"));

        assertNull(route("https://elsewhere.example/store?id=other.game"));
    }

}
