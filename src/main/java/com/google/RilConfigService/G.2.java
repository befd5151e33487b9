package com.google.RilConfigService;

import com.google.android.gsf.GservicesValue;

public abstract class G {
  public static GservicesValue<Integer> numSimsSupported =
      GservicesValue.value("ce.rilconfig.num_sims_supported",
              0);
}
