/*
 * Bridges an in-app purchase object to a shared event bus. subscribe builds the handler, registers
 * it on the SDK, lifecycle and global SDK channels, and keeps the returned token that every later
 * publish and the final unsubscribe use. Incoming commands on the SDK channel go to the purchase,
 * revenue ID, analytics and session setters, while on the global SDK channel only setUserID is
 * acted on. Lifecycle events reach handleEvent but match no branch. Outgoing revenue, price and
 * log events go to a separate event channel, and onInit and onDestroy announce startup and
 * shutdown on the shared #sdk.evt channel.
 */
package csdk.gluiap.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.acustomersupport.util.Common;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluIAPEventHandler implements GluEventBus.IEventHandler {

    /**
     * Handler identifier passed to the bus when subscribing.
     */
    private static final String ID_HANDLER    = "@csdk.gluIAP";

    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_SDK       = "#csdk.gluIAP";
    private static final String CHANNEL_SDK_EVT   = "#csdk.gluIAP.evt";

    private final IInAppPurchase mInAppPurchase;
    private final GluEventBus mEventBus;

    /**
     * Subscription token returned by the bus. It stays null if the handler is made with the
     * constructor alone, and it is passed to every publish and to unsubscribe.
     */
    private Object mToken;


    public GluIAPEventHandler(GluEventBus eventBus, IInAppPurchase inAppPurchase) {
        mEventBus = eventBus;
        mInAppPurchase = inAppPurchase;
    }

    /**
     * Creates the handler and subscribes it in one step, so mToken is set before any publish can
     * happen.
     */
    public static GluIAPEventHandler subscribe(GluEventBus eventBus, Object initiator, IInAppPurchase inAppPurchase) {
        GluIAPEventHandler eventHandler = new GluIAPEventHandler(eventBus, inAppPurchase);
        eventHandler.mToken = eventBus.subscribe(initiator, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), eventHandler);
        return eventHandler;
    }

    public void onInit() {
        Map<String, Object> version = Common.mutmap();
        version.put("name", "GluIAP");
        version.put("version", "3.4.0-b049930");
        // Startup is announced on the shared #sdk.evt channel rather than on this handler's own
        // event channel, with the SDK name and build string as data.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, version));
    }

    public void onDestroy() {
        Map<String, Object> version = Common.mutmap();
        version.put("name", "GluIAP");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, version));
        // The destroyed event is published first, while the token is still registered, and only
        // then is the handler unsubscribed.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object sender, String handlerId, GluEventBus.Event event) {
        // The event's data map is the command payload for every action. Unknown channels and
        // actions are ignored without any reply.
        Map<String, Object> cmd = event.data;
        if (CHANNEL_SDK.equals(event.channel)) {
            switch (event.action) {
                case "purchaseIAP":
                    purchaseIAP(cmd);
                    break;
                case "revenueID":
                    setRevID(cmd);
                    break;
                case "setAnalyticsData":
                    setAnalyticsData(cmd);
                    break;
                case "sessionID":
                    setSessionID(cmd);
                    break;
                default:
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
            switch (event.action) {
                case "setUserID":
                    setUserID(cmd);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The price is put under priceInUSD exactly as given; no conversion is done here.
     */
    public void trackRevenue(String productId, Double purchasePrice, Map<String, Object> extras) {
        Map<String, Object> data = Common.mutmap();
        data.put("productId", productId);
        data.put("priceInUSD", purchasePrice);
        data.put("extra", extras);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "trackRevenue", null, data));
    }

    public void publishProductPrice(String productId, String productPrice) {
        Map<String, Object> data = Common.mutmap();
        data.put("productId", productId);
        data.put("priceString", productPrice);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "productPrice", null, data));
    }

    public void publishLogEvent(String eventName, Map<String, Object> eventData) {
        Map<String, Object> data = Common.mutmap();
        data.put("name", eventName);
        data.put("event", eventData);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "logEvent", null, data));
    }

    private void setAnalyticsData(Map<String, Object> cmd) {
        String analyticsDeviceId = ConfigUtil.getString(cmd, "analyticsDeviceId");
        String analyticsApplicationName = ConfigUtil.getString(cmd, "analyticsApplicationName");
        String analyticsEnvironment = ConfigUtil.getString(cmd, "analyticsEnvironment");
        mInAppPurchase.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
    }

    private void setRevID(Map<String, Object> cmd) {
        String revID = ConfigUtil.getString(cmd, "id");
        mInAppPurchase.internal_setRevID(revID);
    }

    private void setSessionID(Map<String, Object> cmd) {
        String sessionID = ConfigUtil.getString(cmd, "id");
        mInAppPurchase.internal_setSessionID(sessionID);
    }

    private void setUserID(Map<String, Object> cmd) {
        String userID = ConfigUtil.getString(cmd, "id");
        mInAppPurchase.setUserID(userID);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing or empty product ID drops the
     * command without any reply event.
     */
    private void purchaseIAP(Map<String, Object> cmd) {
        String sku = ConfigUtil.getString(cmd, "product");
        if (!TextUtils.isEmpty(sku)) {
            mInAppPurchase.requestPurchase(sku);
        }
    }

}
