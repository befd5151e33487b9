/*
 * Initializes the Gservices flag library once per process, before receivers read flags such as
 * numSimsSupported.
 */
package com.google.RilConfigService;

import android.app.Application;

import com.google.android.gsf.GservicesValue;

public class RilConfigApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        /* Required for the G-flagging library. */
        GservicesValue.init(this);
    }
}
