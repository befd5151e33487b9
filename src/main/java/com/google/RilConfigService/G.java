package com.google.RilConfigService;

import com.google.android.gsf.GservicesValue;

/** Collection of constants used for Gservices interactions. */
public final class G {
    public static GservicesValue<Integer> numSimsSupported = GservicesValue.value(
            "ce.rilconfig.num_sims_supported", 0);
}
