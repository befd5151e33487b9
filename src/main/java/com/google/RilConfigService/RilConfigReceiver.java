/*
 * Schedules the RilConfigService job when boot completes, a download completes or the carrier
 * config changes; every other action is ignored.
 */
package com.google.RilConfigService;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Simple Receiver for Carrier Config broadcasts.
 *
 * This is used to schedule the RilConfigService job when needed (ie after boot).
 */
public class RilConfigReceiver extends BroadcastReceiver {
    private static String TAG = RilConfigService.TAG;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Received: " + action);
        // The action is logged before this check, so rejected broadcasts still appear in the log.
        if (UserUtils.disableApplicationIfNotSystemUser(context)) {
            return;
        }
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.DOWNLOAD_COMPLETE":
            case "android.telephony.action.CARRIER_CONFIG_CHANGED":
                // scheduleJob runs on AsyncTask's shared serial executor, which keeps it off the
                // main thread that onReceive runs on.
                AsyncTask.execute(() -> {
                    RilConfigService.scheduleJob(
                            context.getSystemService(JobScheduler.class),
                            new ComponentName(context, RilConfigService.class));
                });
        }
    }
}
