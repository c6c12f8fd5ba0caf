/*
 * Bridges a one-shot activity-for-result launch to a callback. The caller registers a starter and
 * a callback under an id, then starts the helper activity with that id in its "id" intent extra.
 * The activity removes the entry, lets the starter launch from it and forwards the result. The
 * callback fires at most once per activity instance: through onActivityResult, as a cancellation
 * from onDestroy, or through onError when the starter throws.
 */
package csdk.gluiap.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.acustomersupport.util.Common;

import csdk.glucustomersupport.util.log.YLogger;
import csdk.glucustomersupport.util.log.YLoggerFactory;
import csdk.gluiap.googlev3.GoogleIAPImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnActivityResultHelperActivity extends Activity {
    public interface ActivityForResultStarter {
        void start(Activity parentActivity);
    }

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onError(Throwable t);
    }

    private static final YLogger sLog = YLoggerFactory.getLogger(OnActivityResultHelperActivity.class);
    /**
     * Static map shared across activity instances; an entry lives from register until onCreate
     * takes it.
     */
    private static final Map<String, StarterData> sCallbacks = new ConcurrentHashMap<>();

    public static void register(String id, ActivityForResultStarter starter, Callback callback) {
        Common.require(id != null, "id can't be null");
        Common.require(starter != null, "starter can't be null");
        Common.require(callback != null, "callback can't be null");

        // A non-empty map before registering means an earlier entry was never taken; it is only
        // logged, not removed.
        final int callbackCount = sCallbacks.size();
        if (callbackCount > 0) {
            sLog.w("INVALID.STATE", "m", "Callbacks possibly got stuck", "callbackCount", callbackCount);
        }
        // Registering an existing id replaces its earlier starter and callback.
        sCallbacks.put(id, new StarterData(starter, callback));
    }

    private Callback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent startIntent = getIntent();
        final String id = startIntent != null ? startIntent.getStringExtra("id") : null;
        // Removing rather than reading makes each entry usable by one activity only; an unknown or
        // missing id just closes the activity.
        final StarterData starterData = id != null ? sCallbacks.remove(id) : null;
        if (starterData != null) {
            mCallback = starterData.callback;
            try {
                starterData.starter.start(this);
            } catch (Exception e) {
                mCallback.onError(e);
                // Cleared so onDestroy does not also report a cancellation after onError.
                mCallback = null;
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final Callback callback = mCallback;
        mCallback = null;

        // No result was delivered before the activity went away: report it as cancelled.
        if (callback != null) {
            callback.onActivityResult(GoogleIAPImpl.REQUEST_CODE_PURCHASE, Activity.RESULT_CANCELED, null);
        }
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Callback callback = mCallback;
        // Cleared before calling so the finish below cannot trigger a second, cancelled report
        // from onDestroy.
        mCallback = null;

        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        } else {
            sLog.w("INVALID.STATE", "m", "Callback is null - ignoring");
        }
        finish();
    }

    private static class StarterData {
        public final ActivityForResultStarter starter;
        public final Callback callback;

        public StarterData(ActivityForResultStarter starter, Callback callback) {
            this.starter = starter;
            this.callback = callback;
        }
    }
}
