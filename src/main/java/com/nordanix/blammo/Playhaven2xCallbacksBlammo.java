/*
 * Routes PlayHaven2x content requests: a purchase or custom action carrying the offer-wall id
 * opens the offer wall, and any other purchase starts an in-app purchase.
 */
package com.nordanix.blammo;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Playhaven2xCallbacksBlammo  implements PlayHaven2x.Callbacks
{
    private static XLogger log = XLoggerFactory.getXLogger(Playhaven2xCallbacksBlammo.class);

    @Override
    public void onRequestPurchase(final String product)
    {
        log.entry(product);
        if (product.equals("com.nordanix.tapjoy"))
        {
            Blammo.advertising.launchOfferWall();
        }
        else
        {
            // The SKU is lower-cased and stored in iapInterface.currentSku before the request, and
            // that stored value is what requestPurchase receives, so both agree.
            Blammo.iapInterface.currentSku = product.toLowerCase();
            Blammo.iapInstance.requestPurchase(Blammo.iapInterface.currentSku,
                                               InAppPurchaseType.INAPPPURCHASE, null);
        }
    }

    @Override
    public void onCustomAction(final String action)
    {
        // Actions other than the offer-wall id are only logged.
        log.entry(action);
        if (action.equals("com.nordanix.tapjoy"))
        {
            Blammo.advertising.launchOfferWall();
        }
    }

    @Override
    public void onRewardReceived(final Reward reward)
    {
        log.entry(reward);
        log.debug("PH rewards not implemented");
    }
}
