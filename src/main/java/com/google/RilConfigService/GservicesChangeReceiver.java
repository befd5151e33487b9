/*
 * Copies the numSimsSupported Gservices flag into a persistent vendor radio system property
 * whenever a Gservices change broadcast arrives. Nothing is set when
 * UserUtils.disableApplicationIfNotSystemUser returns true.
 */
package com.google.RilConfigService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

/**
 *  GservicesChangeReceiver gets triggered when G flag is changed, It will specifically look at
 *  numSimsSupported and update the RIL property
 */

public class GservicesChangeReceiver extends BroadcastReceiver {
    private static final String TAG = GservicesChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserUtils.disableApplicationIfNotSystemUser(context)) {
            return;
        }
        Log.d(TAG, "Gservices Changed broadcast Received. context is " + context);
        // A value above 1 enables the switch and exactly 1 disables it; the default of 0, or any
        // negative value, leaves the property as it was.
        if (G.numSimsSupported.get() > 1) {
            SystemProperties.set("persist.vendor.radio.multisim_switch_support", "true");
            Log.d(TAG, "MultiSIM support enabled : "
                    + String.valueOf(G.numSimsSupported.get()) + " sims");
        } else if (G.numSimsSupported.get() == 1) {
            SystemProperties.set("persist.vendor.radio.multisim_switch_support", "false");
            Log.d(TAG, "MultiSIM support disabled");
        }
    }
}
