package com.nordanix.blammo;

import com.nordanix.plugins.aads.AAds;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

public class TapjoyCallbacksBlammo implements TapjoyGlu.Callbacks
{

    @Override
    public void onTapjoyPointsReceived(final int points)
    {
        // Blammo titles award currency on the back-end. This should not be called.
        AAds.Log("Blammo titles award currency on the back-end. This should not be called");
    }
}
