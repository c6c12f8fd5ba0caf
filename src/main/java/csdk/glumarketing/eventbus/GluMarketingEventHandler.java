/*
 * Connects a marketing implementation to an event bus in both directions. Incoming actions on the
 * marketing SDK channel and the lifecycle channel become calls on the IMarketing instance.
 * Callbacks from that instance become events published to the IAP, central services, ads and
 * marketing event channels. The static subscribe method builds the handler, registers it and keeps
 * the token that every later publish and the final unsubscribe use. An optional cross-promo host,
 * assigned through the public field, takes over install and launch publishing, in-app messages and
 * cross-promo checks when it is set.
 */
package csdk.glumarketing.eventbus;

import android.net.Uri;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluMarketingEventHandler implements GluEventBus.IEventHandler, IMarketingInternalCallback {
  private static final String ID_HANDLER = "@csdk.gluMarketing";
  private static final String CHANNEL_SDK = "#csdk.gluMarketing";
  private static final String CHANNEL_SDK_EVT = "#csdk.gluMarketing.evt";
  private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
  private static final String CHANNEL_SDK_IAP = "#csdk.gluIAP";
  private static final String CHANNEL_SDK_GCS = "#csdk.gluCentralServices";
  private static final String CHANNEL_SDK_GLUADS = "#csdk.gluAds";

  private final GluEventBus mEventBus;
  private final IMarketing marketing;
  /**
   * Assigned by subscribe right after construction, so it stays null for the short window inside
   * that method; every publish and the unsubscribe in onDestroy pass it to the bus.
   */
  private Object mToken;
  /**
   * Null unless a caller attaches a host; onDestroy releases it and sets it back to null, so the
   * null checks in the delegating methods then fall back to their defaults.
   */
  public GluMarketingCrossPromoHost crossPromoHost;

  private GluMarketingEventHandler(final GluEventBus bus, final IMarketing marketing) {
    mEventBus = bus;
    this.marketing = marketing;
  }

  /**
   * Listens on the SDK command channel and the lifecycle channel only, so handleEvent receives
   * events from those two channels.
   */
  public static GluMarketingEventHandler subscribe(final GluEventBus bus, final Object token, final IMarketing marketing) {
    final GluMarketingEventHandler handler = new GluMarketingEventHandler(bus, marketing);
    handler.mToken = bus.subscribe(token, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), handler);
    return handler;
  }

  @Override
  public void onInit(final String version) {
    Map<String, Object> data = Common.createMap();
    data.put("name", "GluMarketing");
    data.put("version", version);

    // Announces this SDK on the shared SDK event channel with its name and the given version.
    mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
  }

  @Override
  public void onDestroy() {
    {
      Map<String, Object> data = Common.createMap();
      data.put("name", "GluMarketing");

      // The destroyed announcement goes out with the token before unsubscribe, then the host and
      // the URL router are released in that order.
      mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
    }

    mEventBus.unsubscribe(mToken);

    if (crossPromoHost != null) {
      crossPromoHost.release();
      crossPromoHost = null;
    }

    GluMarketingUrlRouter.release();
  }

  @Override
  public void onSetUserAttribute(String key, String propertyVal, String type) {
    final Map<String, Object> data = Common.createMap();
    data.put("key", key);
    data.put("value", propertyVal);
    data.put("type", type);

    publishSetUserAttributeEvent(data);
  }

  @Override
  public void onPurchaseIAP(String sku) {
    // A null or empty SKU publishes nothing; the consent, offerwall, email and marketing user ID
    // callbacks below follow the same guard.
    if (sku != null && sku.length() > 0) {
      final Map<String, Object> data = Common.createMap();
      data.put("product", sku);

      mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_IAP, "purchaseIAP", null, data));
    }
  }

  @Override
  public void onShowConsent(String iapConsentTitlePlacement) {
    if (iapConsentTitlePlacement != null && iapConsentTitlePlacement.length() > 0) {
      final Map<String, Object> data = Common.createMap();
      data.put("placement", iapConsentTitlePlacement);

      mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_GCS, "showConsent", null, data));
    }
  }

  @Override
  public void onShowOfferwall(String placement) {
    if (placement != null && placement.length() > 0) {
      final Map<String, Object> data = Common.createMap();
      data.put("placement", placement);

      mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_GLUADS, "offerWallShowWhenReady", null, data));
    }
  }

  @Override
  public void onSetEmail(String email) {
    if (email != null && email.length() > 0) {
      final Map<String, Object> data = Common.createMap();
      data.put("email", email);

      mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_GCS, "sendEmailToGluID", null, data));
    }
  }

  @Override
  public void onSetMarketingUserID(String marketingUserID) {
    if (marketingUserID != null && marketingUserID.length() > 0) {
      final Map<String, Object> data = Common.createMap();
      data.put("marketingUserID", marketingUserID);

      mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "sendMarketingUserID", null, data));
    }
  }

  @Override
  public void onPublishInstall(DynamicLinkEvent dynamicLinkEvent) {
    if (dynamicLinkEvent != null) {
      // With a host attached, the host publishes the install; otherwise the event is flattened
      // through toMap and logged on the marketing event channel.
      if (crossPromoHost != null) {
        crossPromoHost.publishCrossPromoV2Install(dynamicLinkEvent);
      } else {
        final Map<String, Object> data = dynamicLinkEvent.toMap();

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "logInstallEvent", null, data));
      }
    }
  }

  @Override
  public void onPublishLaunch(DynamicLinkEvent dynamicLinkEvent) {
    if (dynamicLinkEvent != null) {
      // Unlike installs, launches have no fallback: without a host nothing is published.
      if (crossPromoHost != null) {
        crossPromoHost.publishCrossPromoV2Launch(dynamicLinkEvent);
      }
    }
  }

  @Override
  public Uri onLinkOpen(Uri link) {
    return GluMarketingUrlRouter.handleCreateExternal(link);
  }

  @Override
  public void handleEvent(final GluEventBus bus, final Object token, final String id, final GluEventBus.Event event) {
    final Map<String, Object> data = event.data;

    // Unknown actions on the SDK channel throw UnsupportedOperationException, while unknown
    // lifecycle actions are silently ignored. "destroy" is accepted on both channels and reaches
    // marketing.onDestroy either way.
    if (CHANNEL_SDK.equals(event.channel)) {
      switch (event.action) {
        case "triggerEmailEvent":
          triggerEmailEvent(data);
          break;
        case "setIDsAsUserAttributes":
          setIDsAsUserAttributes(data);
          break;
        case "destroy":
          marketing.onDestroy();
          break;
        case "logInAppPurchaseInUSD":
          marketing.logInAppPurchaseInUsd(ConfigUtil.getString(data, "sku"),
                                          ConfigUtil.getDouble(data, "price"),
                                          ConfigUtil.getMap(data, "data"));
          break;
        case "setUserConsentAttributes":
          // Each attribute is set only when its key is present, so missing keys never overwrite
          // stored values with the defaults false or -1. For example, data {hasConsent: true} sets
          // only hasConsent and leaves underAgeUser and month_of_birth untouched.
          if (doesKeyExist(data, "hasConsent")) {
            marketing.setUserAttribute("hasConsent", ConfigUtil.getBoolean(data, "hasConsent", false));
          }

          if (doesKeyExist(data, "underAgeUser")) {
            marketing.setUserAttribute("underAgeUser", ConfigUtil.getBoolean(data, "underAgeUser", false));
          }

          if (doesKeyExist(data, "month_of_birth")) {
            marketing.setUserAttribute("month_of_birth", ConfigUtil.getLong(data, "month_of_birth", -1));
          }
          break;
        case "setAlias":
          marketing.setAlias(ConfigUtil.getString(data, "name"),
                             ConfigUtil.getString(data, "value"));
          break;
        default:
          throw new UnsupportedOperationException();
      }
    } else if (CHANNEL_LIFECYCLE_EVT.equals(event.channel)) {
      switch (event.action) {
        case "resume":
          marketing.onApplicationResume();
          break;
        case "pause":
          marketing.onApplicationPause();
          break;
        case "destroy":
          marketing.onDestroy();
          break;
      }
    }
  }

  private void publishSetUserAttributeEvent(final Map<String, Object> data) {
    mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "onSetUserAttribute", null, data));
  }

  private boolean doesKeyExist(final Map<String, ?> data, final String key) {
    // A null map counts as having no keys, which lets callers skip their own null check.
    return (data != null && data.containsKey(key));
  }

  private void setIDsAsUserAttributes(final Map<String, ?> data) {
    if (doesKeyExist(data, "GluAnalyticsID")) {
      marketing.setUserAttribute("GluAnalyticsID",
                                 ConfigUtil.getString(data, "GluAnalyticsID"));
    }

    if (doesKeyExist(data, "RevID")) {
      marketing.setUserAttribute("RevID",
                                 ConfigUtil.getString(data, "RevID"));
    }

    // Flushes even when neither ID was present, so a call with an empty map still triggers a
    // flush.
    marketing.flushData();
  }

  private void triggerEmailEvent(final Map<String, ?> data) {
    final String email = ConfigUtil.getString(data, "email");
    final String event = ConfigUtil.getString(data, "event");

    // Order matters here: the email is set and marked subscribed before the event is logged, and
    // the flush sends all three together.
    marketing.setEmail(email);
    marketing.setSubscriptionStatus("email", "subscribed");
    marketing.logEvent(event, null);
    marketing.flushData();
  }

  // cross promo logic from the host, if one is attached
  @Override
  public ICrossPromoLogic crossPromoLogic(String uuid) {
    if (crossPromoHost != null) {
      return crossPromoHost.crossPromoLogic(uuid);
    }

    // Null signals that no cross-promo logic is available when no host is attached.
    return null;
  }

  // in-app message; hand the bundle to the cross promo host for routing
  @Override
  public void handleIAM(String inKey, Map<String, String> installBundle, String inPlacement) {
    if (crossPromoHost != null) {
      // The host takes the bundle before the key, so the first two arguments are passed in swapped
      // order relative to this method's parameters.
      crossPromoHost.handleIAM(installBundle, inKey, inPlacement);
    }
  }

  // test if this bundle has crosspromo v2 keys
  @Override
  public boolean allCrossPromoV2KeysPresent(String inKey, Map<String,String> launchBundle) {
    if (crossPromoHost != null) {
      return crossPromoHost.allCrossPromoV2KeysPresent(inKey, launchBundle);
    }

    // Without a host, a bundle is never treated as carrying the cross-promo v2 keys.
    return false;
  }
}
