/*
 * Receives three broadcast actions for a marketing listener: a notification open, an init signal
 * that delivers a cached notification, and a new intent that replaces the activity's intent.
 * subscribe builds the filter, creates the subscriber and registers it under the caller's key.
 * onReceive picks a branch by action and removes the cached "notifyKey" value once its
 * notification has been delivered.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.ISubscriber;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Collections;
import java.util.UUID;

public class MarketingSubscriber implements ISubscriber {
    private final IMarketingListener marketingListener;
    private final SharedPreferences  mSharedPreferences;
    private final YLogger            mLog               = YLoggerFactory.getLogger(getClass());
    private final Activity           mActivity;

    private MarketingSubscriber(final Activity activity,
                                final IMarketingListener listener,
                                final SharedPreferences sharedPreferences) {
        marketingListener = listener;
        mSharedPreferences = sharedPreferences;
        mActivity = activity;
    }

    public static ISubscriber subscribe(final Activity activity,
                                        final IBroadcastManger bm,
                                        final UUID subscriptionkey,
                                        final IMarketingListener listener,
                                        SharedPreferences sharedPreferences) {
        // One filter holds all three actions; the key passed in is what later unsubscribes this
        // subscriber.
        final IntentFilter filter = new IntentFilter();
        {
            filter.addAction("com.nordanix.intent.action.BRAZE_INIT");
            filter.addAction("com.nordanix.intent.action.BRAZE_NOTIFICATION_OPENED");
            filter.addAction("com.nordanix.intent.action.DYNAMIC_LINK_NEW_INTENT");
        }

        final MarketingSubscriber result =
                new MarketingSubscriber(activity, listener, sharedPreferences);
        bm.subscribe(subscriptionkey, result, Collections.singleton(filter));
        return result;
    }

    @Override public void onReceive(final IBroadcastManger broadcastManager, final Intent intent) {
        final String action = intent.getAction();

        if ("com.nordanix.intent.action.BRAZE_NOTIFICATION_OPENED".equals(action)) {
            final Bundle extras = BrazeUtil.getNotificationExtras(intent);

            marketingListener.onNotificationClicked(JsonUtil.toMap(extras));

            // The cache is cleared after a direct open too, so a later init action cannot deliver
            // the same notification again.
            SharedPreferencesUtil.removeCachedValue(mSharedPreferences, "notifyKey");
        }
        else if ("com.nordanix.intent.action.BRAZE_INIT".equals(action)) {
            // on init, deliver a notification click that was cached before braze was ready
            final String notifyJSON =
                    SharedPreferencesUtil.getCachedValue(mSharedPreferences, "notifyKey");

            // A missing or empty cached value means no notification is waiting.
            if (!TextUtils.isEmpty(notifyJSON)) {
                marketingListener.onNotificationClicked(JsonUtil.toMap(notifyJSON));
                SharedPreferencesUtil.removeCachedValue(mSharedPreferences, "notifyKey");
            }
        }
        else if ("com.nordanix.intent.action.DYNAMIC_LINK_NEW_INTENT".equals(action)) {
            final Intent newIntent =
                    intent.getParcelableExtra("android.intent.extra.INTENT");
            // Replacing the activity's intent lets a link handler that compares intents on
            // activity resume see a change and query the new one.
            mActivity.setIntent(newIntent);
        }
        else {
            // Any other action is only logged.
            mLog.i("MARKETING.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
        }
    }
}
