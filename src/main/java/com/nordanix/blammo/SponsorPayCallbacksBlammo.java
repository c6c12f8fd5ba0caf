/*
 * Forwards each reward's amount and item to AwardPlayer, a native method whose body is implemented
 * in native code through JNI.
 */
package com.nordanix.blammo;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;

public class SponsorPayCallbacksBlammo  implements SponsorPay.Callbacks
{

    @Override
    public void onSponsorPayRewardReceived(final Reward reward)
    {
        final String item = reward.getItem();
        final int amount = reward.getAmount();
        AwardPlayer(amount, item);
    }

    public static native void AwardPlayer(final int amount, final String item);
}
