/*
 * Exposes the Helpshift SDK's install step as one static call, on a class that cannot be
 * instantiated and keeps no state of its own.
 */
package csdk.glucustomersupport.impl;

import android.app.Application;

import com.helpshift.Helpshift;

/**
 * The Helpshift customer support SDK as this plugin runs it.
 */
public class GluHelpshift {
    private GluHelpshift() {
    }

    /**
     * Installs the Helpshift SDK, which takes no push token or push until it is installed. Later
     * calls leave the first install in place.
     */
    public static void internal_Install(Application application) {
        Helpshift.install(application);
    }
}
