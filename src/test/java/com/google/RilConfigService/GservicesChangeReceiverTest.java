/*
 * Checks that a GSERVICES_CHANGED broadcast copies the Gservices value
 * ce.rilconfig.num_sims_supported into the multisim switch system property: "true" for 2 and
 * "false" for 1. A missing or non-numeric value, or a user that is not the system user, leaves the
 * property unchanged. Each case stores the value, sends the broadcast, and reads the property once
 * the receivers and their background work are done.
 */
package com.google.RilConfigService;

import static com.google.RilConfigService.RilConfigHost.MULTISIM;
import static com.google.RilConfigService.RilConfigHost.app;
import static com.google.RilConfigService.RilConfigHost.broadcast;
import static com.google.RilConfigService.RilConfigHost.putGservice;
import static com.google.RilConfigService.RilConfigHost.registerStandIns;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GservicesChangeReceiverTest {
    private static final String NUM_SIMS = "ce.rilconfig.num_sims_supported";

    @Before
    public void registerGservices() {
        registerStandIns();
    }

    /**
     * A null value skips the insert, so the key stays absent from the provider, and the broadcast
     * is still sent.
     */
    private static String numSimsChanged(String value) throws Exception {
        if (value != null) {
            putGservice(NUM_SIMS, value);
        }
        broadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
        return SystemProperties.get(MULTISIM);
    }

    @Test
    public void numSimsSupportedSetsMultisimSwitchSupport() throws Exception {
        assertEquals("true", numSimsChanged("2"));
        assertEquals("false", numSimsChanged("1"));
    }

    @Test
    public void missingOrBadValueOrNonSystemUserLeavesProperty() throws Exception {
        // The property is preset to "true", so a case that leaves it unchanged can be told apart
        // from one that writes it.
        SystemProperties.set(MULTISIM, "true");
        assertEquals("true", numSimsChanged(null));
        // "one" cannot be parsed as a number, so the preset value stays.
        assertEquals("true", numSimsChanged("one"));

        shadowOf(app().getSystemService(UserManager.class)).setIsSystemUser(false);
        // Under a non-system user even a valid "1" leaves the property at "true".
        assertEquals("true", numSimsChanged("1"));
        // In the same case the app's enabled setting ends up disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app().getPackageManager().getApplicationEnabledSetting(app().getPackageName()));
    }
}
