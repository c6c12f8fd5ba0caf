package csdk.glumarketing.eventbus;

import android.app.Activity;

/**
 * The cross-promotion side of the marketing SDK. Its engine (placement mapping, cool-downs, install
 * and launch publishing) is driven from GluMarketingFactory and GluMarketingEventHandler, which
 * stay out of the build; the URL router only tells it about the activity it was set up with.
 */
public class GluMarketingCrossPromoHost {

    /**
     * The router's link parameters come from its own setQuery calls; the cross-promo engine that
     * would read the activity is not in the build, so nothing is kept here.
     */
    public void updateParams(Activity activity) {
    }
}
