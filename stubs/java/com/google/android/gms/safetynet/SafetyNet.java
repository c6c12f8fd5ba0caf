// Stand-in for Google Play services' SafetyNet entry point (play-services-safetynet, served only as an AAR).
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
