/*
 * Gives every listener callback an empty body. The shared INSTANCE is the default wherever no
 * listener has been set or a null one is passed.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.IMarketingListener;

import java.util.Map;

/**
 * A marketing listener that ignores all events.
 */
public class NullMarketingListener implements IMarketingListener {
    public static final IMarketingListener INSTANCE = new NullMarketingListener();

    @Override
    public void onNotificationClicked(Map<String, Object> data) { }

    @Override
    public void onDynamicLinkEvent(DynamicLinkEvent event) { }

    @Override
    public void onInAppMessageShow(Map<String,Object> data) { }
}
