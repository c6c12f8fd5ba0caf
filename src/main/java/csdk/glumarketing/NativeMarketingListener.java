/*
 * Forwards listener callbacks to native code through a stored pointer, where zero means there is
 * no native side. Every method synchronizes on the instance, so destroy cannot free the native
 * side while a callback is using the pointer. Callbacks after destroy do nothing.
 */
package csdk.glumarketing;

import csdk.glumarketing.util.Common;

import java.util.Map;

class NativeMarketingListener implements IMarketingListener {
    private long mNativeData;

    public NativeMarketingListener(long ptr) {
        mNativeData = ptr;
    }

    /**
     * Clears the field before freeing, so a second call sees zero and frees nothing.
     */
    public void destroy() {
        synchronized (this) {
            long nativeData = mNativeData;
            mNativeData = 0;

            if (nativeData != 0) {
                destroy(nativeData);
            }
        }
    }

    @Override
    public void onNotificationClicked(Map<String, Object> payload) {
        synchronized (this) {}
    }

    @Override
    public void onDynamicLinkEvent(DynamicLinkEvent event) {
        synchronized (this) {
            if (mNativeData != 0) {
                onDynamicLinkEvent(mNativeData, event);
            }
        }
    }

    @Override
    public void onInAppMessageShow(Map<String, Object> payload) {
        synchronized (this) {
            if (mNativeData != 0) {
                // Flattens the optional "extra" map into two arrays with matching indices. For
                // example, extra {a=1, b=2} gives keys [a, b] and values [1, 2], in the map's
                // iteration order. A payload with no "extra" key gives two empty arrays.
                String message = (String)payload.get("message");
                String[] extraKeys;
                String[] extraValues;
                Map<String, String> extra = Common.createMap();
                if (payload.containsKey("extra")) extra = (Map<String, String>)payload.get("extra");
                extraKeys = new String[extra.size()];
                extraValues = new String[extra.size()];
                int i=0;
                for (Map.Entry<String,String> entry : extra.entrySet()) {
                    extraKeys[i] = entry.getKey();
                    extraValues[i] = entry.getValue();
                    i++;
                }
                onInAppMessageShow(mNativeData, message, extraKeys, extraValues);
            }
        }
    }

    private static native void destroy(long ptr);
    private static native void onDynamicLinkEvent(long ptr, DynamicLinkEvent event);
    private static native void onInAppMessageShow(long ptr, String message, String[] extraKeys, String[] extraValues);
}
