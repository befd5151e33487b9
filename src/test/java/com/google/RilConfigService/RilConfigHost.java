/*
 * Gives the tests their shared setup steps and the device paths they check, and provides a run
 * entry that chains those steps. All state lives in fixed absolute paths and in Robolectric's
 * per-test application, so each test calls clean before writing. The usual order is clean,
 * registerStandIns, putBlob, then runJob on the returned URI, followed by reading qcril.db or the
 * table files. run follows that order after a boot broadcast, prints what was scheduled and
 * written, and can then send a Gservices change.
 */
package com.google.RilConfigService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import dalvik.system.CloseGuard;

import com.google.android.gsf.Gservices;
import com.google.wireless.android.nexus.carrier.proto.VendorConfigData;
import com.google.wireless.android.nexus.carrier.proto.VendorConfigDataItem;
import com.qualcomm.qcrilhook.QcRilHook;
import com.samsung.slsi.telephony.oem.oemrilhook.IOemRilHook;
import com.samsung.slsi.telephony.oem.oemrilhook.OemRilHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import standins.CarrierProvider;
import standins.GservicesProvider;
import standins.OemRilHookService;

/**
 * The host's part of the device, with Robolectric as Android: creates the radio folder,
 * registers the stand-ins of the other apps and of the device, sends broadcasts and starts the
 * scheduled job as JobScheduler would on a content change. Run on the user's input with
 * mvn -q test -Dtest=RilConfigHost -Dsubid=N -Ditems=FILE [-Decc=true] [-Dnumsims=K];
 * the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RilConfigHost {
    /**
     * These are absolute paths on the host file system; clean creates the folder before any file
     * is written to it.
     */
    static final File RADIO_DATABASE = new File("/data/vendor/radio/database");
    static final File ECC_VERSION = new File(RADIO_DATABASE, "ecc_version");
    static final File QCRIL_DB = new File("/data/vendor/radio/qcril.db");
    static final String MULTISIM = "persist.vendor.radio.multisim_switch_support";

    /** Creates the device's radio folder and removes what a run wrote under it. */
    static void clean() {
        // The folder has to exist first, because File.listFiles returns null for a missing
        // directory and the loop that follows would throw.
        RADIO_DATABASE.mkdirs();
        for (File file : eccTables()) {
            file.delete();
        }
        ECC_VERSION.delete();
        QCRIL_DB.delete();
        // SQLite's rollback journal beside qcril.db is also deleted, so no file of the previous
        // database is left behind.
        new File(QCRIL_DB.getPath() + "-journal").delete();
    }

    static File[] eccTables() {
        // This can return null if the folder is missing, so callers run after clean.
        return RADIO_DATABASE.listFiles((dir, name) -> name.startsWith("EccTable_"));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the carrier and Gservices providers and the OEM RIL hook service. */
    static void registerStandIns() {
        Robolectric.setupContentProvider(CarrierProvider.class, CarrierProvider.AUTHORITY);
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        // With this binder registered, ServiceManager.getService("oemrilhook") finds the hook
        // service that OemRilHook wraps in its constructor.
        ShadowServiceManager.addBinderService(
                OemRilHook.SERVICE_NAME, IOemRilHook.class, new OemRilHookService());
    }

    /** Sends a broadcast and waits until the receivers and their background work are done. */
    static void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        // Idling the main looper runs onReceive of the receivers that match the intent.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> serialDone = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in the order they were submitted, so this
        // empty task finishes only after any work queued on it earlier; get() waits for that.
        AsyncTask.SERIAL_EXECUTOR.execute(serialDone);
        serialDone.get();
    }

    static JobInfo pendingJob() {
        // Id 100 is the job id that runJob also passes, and it is the id the receiver tests
        // expect.
        return shadowOf(app().getSystemService(JobScheduler.class)).getPendingJob(100);
    }

    static VendorConfigData configData(String... lines) {
        VendorConfigData.Builder data = VendorConfigData.newBuilder();
        for (String line : lines) {
            // The limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
            // "b=c"; "no_value" gives a key with no text value.
            String[] keyValue = line.split("=", 2);
            VendorConfigDataItem.Builder item = VendorConfigDataItem.newBuilder().setKey(keyValue[0]);
            if (keyValue.length > 1) {
                item.setTextValue(keyValue[1]);
            }
            data.addConfigItem(item);
        }
        return data.build();
    }

    static Uri subIdUri(int subId) {
        // For subid 1 this appends "subid/1" to the config content URI.
        return Uri.withAppendedPath(ConfigConstants.CONTENT_URI, "subid/" + subId);
    }

    /** Stores the blob of a subscription in the carrier provider; returns the changed URI. */
    static Uri putBlob(int subId, byte[] blob) {
        ContentValues values = new ContentValues();
        values.put(CarrierProvider.BLOB_VALUE, blob);
        // The provider notifies a change on the URI and returns it unchanged, so the result can be
        // passed straight to runJob as a triggered URI.
        return app().getContentResolver().insert(subIdUri(subId), values);
    }

    /** Starts the job for the triggered URIs, as JobScheduler would, and waits for its end. */
    static RilConfigService runJob(Uri... triggered) {
        // create() runs onCreate before the job is started.
        RilConfigService service = Robolectric.buildService(RilConfigService.class).create().get();
        String[] authorities = new String[] { ConfigConstants.CONTENT_URI.getAuthority() };
        // The job id is 100, and the triggered URIs and authorities fill the trigger fields a
        // content-triggered job receives; the other fields are null, 0 or false.
        service.onStartJob(new JobParameters(null, null, 100, null, null, null, 0, false, false,
                false, triggered, authorities, null));
        // The job's work runs on the service's handler thread; idling that looper runs the queued
        // work, so results can be checked as soon as this returns.
        shadowOf(service.mHandlerThread.getLooper()).idle();
        return service;
    }

    /** The key=value rows of RilConfig for a subscription. */
    static List<String> rilConfig(int subId) {
        List<String> rows = new ArrayList<>();
        // Opening read-only throws if qcril.db does not exist, so this is called only after the
        // database has been created.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        QCRIL_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT key, value FROM RilConfig WHERE subid=?",
                        new String[] { String.valueOf(subId) })) {
            while (cursor.moveToNext()) {
                // A row with key mode and value 9 reads as "mode=9", in the order the query
                // returns rows.
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return rows;
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Whether the hook's stand-in logged the call for each phone. */
    static boolean reloadedEachPhone(String tag, String call) {
        // Every phone from 0 to the count minus one must have been logged; with two phones, both
        // "call phone 0" and "call phone 1" are required.
        int phones = app().getSystemService(TelephonyManager.class).getPhoneCount();
        for (int phone = 0; phone < phones; phone++) {
            if (!logs(tag).contains(call + " phone " + phone)) {
                return false;
            }
        }
        return true;
    }

    static void putGservice(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // The row goes in under "key" and "value"; Gservices.getInt later asks for the key and
        // reads column 1 of the row.
        app().getContentResolver().insert(Gservices.CONTENT_URI, values);
    }

    @Test
    public void run() throws Exception {
        // Without -Dsubid, subscription 1 is used.
        int subId = Integer.parseInt(System.getProperty("subid", "1"));
        // The job never closes its database; keep the leak warnings out of what is printed.
        CloseGuard.setEnabled(false);
        clean();
        // Boolean.getBoolean is true only when the system property "ecc" equals "true", ignoring
        // case.
        if (Boolean.getBoolean("ecc")) {
            ECC_VERSION.createNewFile();
        }
        registerStandIns();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This is null when the boot broadcast scheduled nothing, and the output then says
        // "nothing".
        JobInfo job = pendingJob();
        System.out.println("Scheduled: " + (job == null ? "nothing" : "job " + job.getId()
                + " for " + job.getService().getClassName() + " on "
                + job.getTriggerContentUris()[0].getUri()));

        List<String> items = Files.readAllLines(new File(System.getProperty("items")).toPath());
        // Blank lines are dropped, because configData would turn each one into an item with an
        // empty key.
        items.removeIf(String::isBlank);
        Uri uri = putBlob(subId, configData(items.toArray(new String[0])).toByteArray());
        System.out.println("Job started for " + uri);
        RilConfigService service = runJob(uri);

        System.out.println("RilConfig rows of subid " + subId + ": " + rilConfig(subId));
        if (ECC_VERSION.exists()) {
            for (File file : eccTables()) {
                System.out.println(file + ":\n" + Files.readString(file.toPath()));
            }
        }
        System.out.println("QcRilHook reloads: " + logs(QcRilHook.TAG));
        System.out.println("OemRilHook reloads: " + logs(OemRilHookService.TAG));
        // The service's shadow records whether jobFinished was called and with which reschedule
        // flag.
        System.out.println("Job finished: " + shadowOf(service).getIsJobFinished()
                + ", reschedule: " + shadowOf(service).getIsRescheduleNeeded());

        // The Gservices value is set and the change broadcast sent only when -Dnumsims is given;
        // the property is printed either way, and is empty if nothing set it.
        if (System.getProperty("numsims") != null) {
            putGservice("ce.rilconfig.num_sims_supported", System.getProperty("numsims"));
            broadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
        }
        System.out.println(MULTISIM + " = \"" + SystemProperties.get(MULTISIM) + "\"");
    }
}
