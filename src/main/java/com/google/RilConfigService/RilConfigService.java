/*
 * Keeps the RIL configuration in step with a content provider, as a JobService triggered by
 * changes under ConfigConstants.CONTENT_URI. onStartJob posts MSG_JOB to a JobHandler on a
 * background HandlerThread. handleJob reads each triggered ".../subid/<n>" URI, fetches that
 * subscription's blob, and writes it through DatabaseHelper. If every sync succeeds, it reloads
 * the config for every phone, through OemRilHook or QcRilHook as decided by the last update. The
 * job then reschedules itself and calls jobFinished, so the background thread must stay alive from
 * onStartJob until that call.
 */
package com.google.RilConfigService;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.google.RilConfigService.DatabaseHelper.ErrorCode;
import com.qualcomm.qcrilhook.QcRilHook;
import com.qualcomm.qcrilhook.QcRilHookCallback;
import com.samsung.slsi.telephony.oem.oemrilhook.OemRilHook;

import java.util.List;

public class RilConfigService extends JobService {

    // Unique job ID #100
    private static int CONFIG_JOB_ID = 100;
    public static String TAG = "RilConfigService";

    // ComponentName to set up JobInfo.Builder.
    private ComponentName mJobService;

    JobParameters mParams;
    private JobScheduler mJobScheduler;
    private QcRilHook mQcRilHook;
    /**
     * Monitor that waitForQcRilHookReady waits on while mQcRilHookReady is false; the flag is read
     * only while holding this lock.
     */
    private final Object mQcRilHookSignal = new Object();
    @GuardedBy("mQcRilHookSignal") private boolean mQcRilHookReady = false;
    /**
     * Callback with every method left at its default, passed to each QcRilHook this class creates.
     */
    private QcRilHookCallback mQcrilHookCb = new QcRilHookCallback() {};

    protected Handler mHandler = null;
    protected HandlerThread mHandlerThread = null;

    /**
     * Written by updateRilConfig after each database update, even a failed one, and read by
     * reloadRilConfig; with several subscriptions in one run, the last one synced decides the
     * reload path.
     */
    private boolean useEccXmlHelper = false;
    private OemRilHook mOemRilHook = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both hooks are built up front; QcRilHook is rebuilt on demand by waitForQcRilHookReady,
        // and OemRilHook by reloadOemrilConfig, if they are null.
        mQcRilHook = new QcRilHook(this, mQcrilHookCb);
        mOemRilHook = new OemRilHook(this);
        mJobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mJobService = new ComponentName(this, RilConfigService.class);
        // Must run before any onStartJob call, since that posts to mHandler.
        initHandlerThread();
        Log.d(TAG, "RilConfigService created");
    }

    @Override
    public void onDestroy() {
        mHandlerThread.quitSafely();
        mQcRilHook.dispose();
        mQcRilHook = null;
        super.onDestroy();
        Log.d(TAG, "RilConfigService destroyed");
    }

    private void initHandlerThread() {
        Log.d(TAG, "initHandlerThread()");
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // Running jobs on this looper keeps the provider query, the 5 s sleeps and the 10 s hook
        // wait off the main thread.
        mHandler = new JobHandler(this, mHandlerThread.getLooper());
    }

    // Schedule this job, specifying the service that the JobScheduler will
    // call into when it wants us to run.
    public static void scheduleJob(JobScheduler jobScheduler, ComponentName jobService) {
        Log.d(TAG, "scheduleJob: uri=" + ConfigConstants.CONTENT_URI);
        // Scheduling again with the fixed ID 100 replaces any pending job, so there is never more
        // than one.
        JobInfo.Builder builder = new JobInfo.Builder(CONFIG_JOB_ID, jobService);

        // Anything update in the CONFIG_URI will trigger the scheduled job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(ConfigConstants.CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // A zero delay runs the job as soon as a change is reported, without batching later
        // changes.
        builder.setTriggerContentUpdateDelay(0);

        if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
            Log.wtf(TAG, "scheduleJob failed: " + ConfigConstants.CONTENT_URI);
        }
    }

    /**
     * This service will check provider for ril configs and update to qcril database.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob()");
        mParams = params;
        // Returning true keeps the job open until handleJob calls jobFinished on the handler
        // thread.
        mHandler.sendEmptyMessage(JobHandler.MSG_JOB);
        // Return true as there's more work to be done with this job.
        return true;
    }

    void handleJob(JobParameters params) {
        Log.d(TAG, "handleJob()");
        ErrorCode error = ErrorCode.SUCCESS;
        // Becomes true only when at least one subid URI was seen and every one synced; a change to
        // any other path under the URI syncs nothing and skips the reload.
        boolean all_update = false;
        // Did we trigger due to a content change?
        if (params.getTriggeredContentUris() != null) {
            for (Uri uri : params.getTriggeredContentUris()) {
                List<String> paths = uri.getPathSegments();
                // For example, segments [x, y, "subid", "3"] select subscription 3; a non-numeric
                // last segment makes parseInt throw.
                if (paths.size() == 4 && "subid".equals(paths.get(2))) {
                  int subId = Integer.parseInt(paths.get(3));
                  Log.d(TAG, "size: " + paths.size() + ", uri: " + uri.toString()
                                + ", subId: " + subId);
                  error = syncRilConfigFromParis(subId);
                  all_update = true;
                  // The first failure stops the loop, so later subscriptions are not synced. With
                  // URIs for subs 1 and 2, a failure on 1 skips sub 2 and the reload.
                  if (error != ErrorCode.SUCCESS) {
                    all_update = false;
                    break;
                  }
                }
            }
        }
        if (all_update && error == ErrorCode.SUCCESS) {
          reloadRilConfig();
        }

        // A content-URI job fires once: schedule it again to watch for the next change.
        // false: a failed run is not rescheduled; the next content change triggers it again.
        scheduleJob(mJobScheduler, mJobService);
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob()");
        mHandlerThread.quitSafely();
        return false;
    }

    private ErrorCode syncRilConfigFromParis(int subId) {
        Log.d(TAG, "syncRilConfigFromParis()");
        // Null when the provider can't be reached, the query throws, or no row comes back.
        byte[] data = queryRilConfigsFromParis(subId);
        if (data == null) {
            Log.e(TAG, "No RIL config available");
            return ErrorCode.FATAL_ERROR;
        }
        return updateRilConfig(subId, data);
    }

    /**
     * Queries content provider for the proto file containing all config items.
     */
    private byte[] queryRilConfigsFromParis(int subId) {
        Log.d(TAG, "queryRilConfigsFromParis()");
        // Returns null if no provider is registered under this authority.
        ContentProviderClient client = getContentResolver()
            .acquireContentProviderClient("com.google.android.carrier.vendorprovider");
        if (client == null) {
            Log.e(TAG, "Failed to acquire content provider client");
            return null;
        }
        String[] filter = new String[] { "blobvalue" };
        Cursor cursor = null;
        try {
            // Queries CONTENT_URI/subid/<subId> with a single-column projection, so column 0 read
            // below is "blobvalue".
            cursor = client.query(ConfigConstants.CONTENT_URI.buildUpon()
                            .appendEncodedPath("subid").appendEncodedPath(""+subId).build(),
                            filter, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to query config: " + e);
        }
        client.close();

        if (cursor == null) {
            Log.e(TAG, "Cursor is null");
            return null;
        }

        Log.d(TAG, "Lines in ril database: " + cursor.getCount());

        // Retrieve data from cursor
        byte[] data = null;
        // Only the first row is used; an empty cursor leaves data null.
        if (cursor.moveToFirst()) {
            data = cursor.getBlob(0);
        }
        cursor.close();
        return data;
    }

    // The service needs some secs to wait for qcril db update.
    private void waitQcrilDbReady() {
        try {
            // A fixed 5 s pause; if interrupted, the method returns early without logging.
            Thread.sleep(5000);
        } catch (Exception e) {
        }
    }

    private ErrorCode updateRilConfig(int subId, byte[] data) {
        Log.d(TAG, "updateRilConfig()");
        DatabaseContext context = new DatabaseContext(this);
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ErrorCode error = databaseHelper.update(subId, data);
        // At most one retry after the pause; the second result is final.
        if (error == ErrorCode.TEMP_ERROR) {
            Log.e(TAG, "update failed with TEMP_ERROR, retry again");
            waitQcrilDbReady();
            error = databaseHelper.update(subId, data);
        }
        if (error != ErrorCode.SUCCESS) {
          Log.e(TAG, "update failed");
        }
        useEccXmlHelper = databaseHelper.isUsingEccXmlHelper();
        return error;
    }

    private void reloadRilConfig() {
        Log.d(TAG, "reloadRilConfig()");
        // OemRilHook has no TEMP_ERROR retry here; any failure is only logged.
        if (useEccXmlHelper) {
            if (reloadOemrilConfig() != ErrorCode.SUCCESS) {
              Log.e(TAG, "reload failed");
            }
        } else {
            ErrorCode error = reloadQcrilConfig();
            // reloadQcrilConfig returns TEMP_ERROR only when mQcRilHook is still null after the
            // wait.
            if (error == ErrorCode.TEMP_ERROR) {
                Log.e(TAG, "reload QCRIL failed with TEMP_ERROR, retry again");
                waitQcrilDbReady();
                error = reloadQcrilConfig();
            }
            if (error != ErrorCode.SUCCESS) {
              Log.e(TAG, "reload failed");
            }
        }
    }

    /**
     * Builds the hook if needed, then blocks for up to 10 s unless mQcRilHookReady is already
     * true. It returns either way, so callers can't assume the hook is connected.
     */
    private void waitForQcRilHookReady() {
        Log.d(TAG, "waitForQcRilHookReady()");
        if (mQcRilHook == null) {
            mQcRilHook = new QcRilHook(this, mQcrilHookCb);
        }

        synchronized (mQcRilHookSignal) {
            if (!mQcRilHookReady) {
                try {
                    mQcRilHookSignal.wait(10000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Failed to connect QcRilHook(): " + e.toString());
                    return;
                }
            }
        }
    }

    private ErrorCode reloadQcrilConfig() {
        Log.d(TAG, "reloadQcrilConfig()");
        waitForQcRilHookReady();
        if (mQcRilHook == null) {
            Log.e(TAG, "mQcRilHook is null");
            return ErrorCode.TEMP_ERROR;
        }

        boolean res = true;
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
        Log.d(TAG, "Num of phones: " + telephonyManager.getPhoneCount());
        // Stops at the first phone that fails, and earlier phones keep their reloaded config. With
        // zero phones, res stays true and the result is SUCCESS.
        for (int phoneId = 0; phoneId < telephonyManager.getPhoneCount(); phoneId++) {
            res = mQcRilHook.qcRilReloadQcrilConfig(phoneId);
            if (!res) {
                break;
            }
        }
        return ((res == true) ? ErrorCode.SUCCESS : ErrorCode.FATAL_ERROR);
    }

    private ErrorCode reloadOemrilConfig() {
        Log.d(TAG, "reloadOemrilConfig()");
        if (mOemRilHook == null) {
            try {
                // A constructor exception is returned as FATAL_ERROR without retrying.
                mOemRilHook = new OemRilHook(this);
            } catch(Exception e) {
                mOemRilHook = null;
                Log.e(TAG, "Could not instantiate OemrilHook " + e.toString());
                return ErrorCode.FATAL_ERROR;
            }
        }
        boolean res = true;
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
        Log.d(TAG, "Num of phones: " + telephonyManager.getPhoneCount());
        // Same rule as the QcRilHook loop: it stops at the first false, and zero phones gives
        // SUCCESS.
        for (int phoneId = 0; phoneId < telephonyManager.getPhoneCount(); phoneId++) {
            res = mOemRilHook.vendorRilUpdateEccList(phoneId);
            if (!res) {
                break;
            }
        }
        return ((res == true) ? ErrorCode.SUCCESS : ErrorCode.FATAL_ERROR);
    }
}
