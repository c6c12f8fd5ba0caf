/*
 * Connects GluIAPEventHandler to a GluEventBus with an IInAppPurchase that records each call as
 * text, then publishes events as a "game" subscriber. Events on "#csdk.gluIAP" (purchaseIAP,
 * revenueID, sessionID, setAnalyticsData), plus setUserID on "#sdk", become purchase calls in
 * publishing order. The handler's own events reach the game's listener on "#csdk.gluIAP.evt".
 * After onDestroy the handler publishes "destroyed" and ignores later events.
 */
package csdk.gluiap.eventbus;

import static org.junit.Assert.assertEquals;

import csdk.gluiap.IInAppPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GluIAPEventHandlerTest {
    private final List<String> calls = new ArrayList<>();

    /** The in-app purchase SDK that the factory hands to the handler. */
    private final IInAppPurchase purchase = new IInAppPurchase() {
        // Each method records its name and arguments, so the order and content of calls can be
        // compared as one list.
        @Override public void internal_setAnalyticsData(String id, String app, String env) { calls.add("analytics " + id + " " + app + " " + env); }
        @Override public void internal_setRevID(String revID) { calls.add("revID " + revID); }
        @Override public void internal_setSessionID(String sessionID) { calls.add("sessionID " + sessionID); }
        @Override public void setUserID(String userID) { calls.add("userID " + userID); }
        @Override public void requestPurchase(String sku) { calls.add("purchase " + sku); }
    };

    /**
     * Takes alternating keys and values. Keys must be Strings, and an odd number of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> data(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void turnsBusEventsIntoCallsAndPublishesBack() {
        GluEventBus bus = new GluEventBus();
        GluIAPEventHandler handler = GluIAPEventHandler.subscribe(bus, null, purchase);
        List<GluEventBus.Event> published = new ArrayList<>();
        // The game listens on both event channels, and its listener collects every event in the
        // order it arrives.
        Object game = bus.subscribe(null, "game", Arrays.asList("#csdk.gluIAP.evt", "#sdk.evt"),
                (b, sender, id, event) -> published.add(event));

        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "purchaseIAP", null, data("product", "gems")));
        // An empty product name leads to no purchase call, so only "purchase gems" appears below.
        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "purchaseIAP", null, data("product", "")));
        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "revenueID", null, data("id", "r1")));
        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "sessionID", null, data("id", "s1")));
        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "setAnalyticsData", null,
                data("analyticsDeviceId", "d", "analyticsApplicationName", "a", "analyticsEnvironment", "e")));
        bus.publish(game, new GluEventBus.Event("#sdk", "setUserID", null, data("id", "u1")));
        // On "#sdk" only setUserID is acted on; a purchaseIAP there is ignored.
        bus.publish(game, new GluEventBus.Event("#sdk", "purchaseIAP", null, data("product", "other channel")));
        assertEquals(Arrays.asList("purchase gems", "revID r1", "sessionID s1", "analytics d a e", "userID u1"), calls);

        handler.trackRevenue("gems", 0.99, null);
        assertEquals("trackRevenue", published.get(0).action);
        // The published data must hold "extra" as a key with a null value, and the price as the
        // Double 0.99, or the map comparison fails.
        assertEquals(data("productId", "gems", "priceInUSD", 0.99, "extra", null), published.get(0).data);

        handler.onDestroy();
        assertEquals("destroyed", published.get(1).action);
        bus.publish(game, new GluEventBus.Event("#csdk.gluIAP", "purchaseIAP", null, data("product", "late")));
        // The late purchase after onDestroy adds no call, so the count stays at the five from
        // before.
        assertEquals(5, calls.size());
    }
}
