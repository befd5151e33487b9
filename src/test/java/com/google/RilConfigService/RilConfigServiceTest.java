/*
 * Checks the job that copies each triggered subscription's config blob into qcril.db. Key/value
 * items become RilConfig rows for their subid, while an item named after a table fills that table,
 * and each phone is reloaded through QcRilHook afterwards. Every run must finish without asking to
 * be rescheduled, even when the provider, the row or the blob is unusable; in those cases the
 * database must stay as it was and nothing is reloaded.
 */
package com.google.RilConfigService;

import static com.google.RilConfigService.RilConfigHost.QCRIL_DB;
import static com.google.RilConfigService.RilConfigHost.app;
import static com.google.RilConfigService.RilConfigHost.clean;
import static com.google.RilConfigService.RilConfigHost.configData;
import static com.google.RilConfigService.RilConfigHost.logs;
import static com.google.RilConfigService.RilConfigHost.pendingJob;
import static com.google.RilConfigService.RilConfigHost.putBlob;
import static com.google.RilConfigService.RilConfigHost.reloadedEachPhone;
import static com.google.RilConfigService.RilConfigHost.rilConfig;
import static com.google.RilConfigService.RilConfigHost.runJob;
import static com.google.RilConfigService.RilConfigHost.subIdUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.qualcomm.qcrilhook.QcRilHook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standins.CarrierProvider;

@RunWith(RobolectricTestRunner.class)
public class RilConfigServiceTest {

    /**
     * Running clean both before and after keeps files in the fixed radio paths from leaking
     * between tests.
     */
    @Before
    @After
    public void cleanRadioFolder() {
        clean();
    }

    private static void assertFinishedWithoutReschedule(RilConfigService service) {
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void syncWritesBlobRowsAndTablesThenReloadsEachPhone() {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(QCRIL_DB, null)) {
            // Only the emergency table is created here; the RilConfig reads below rely on the sync
            // adding that table.
            db.execSQL("CREATE TABLE qcril_emergency_table(mcc TEXT, number TEXT)");
        }
        Robolectric.setupContentProvider(CarrierProvider.class, CarrierProvider.AUTHORITY);
        // The item's value holds two rows separated by ';', each a list of quoted column values;
        // they go into qcril_emergency_table and not into RilConfig.
        Uri subId1 = putBlob(1, configData("mode=9", "ims=1",
                "qcril_emergency_table='310','911';'310','112'").toByteArray());
        Uri subId2 = putBlob(2, configData("mode=3").toByteArray());

        // One run handles both triggered URIs, and each blob's rows are written under its own
        // subid.
        RilConfigService service = runJob(subId1, subId2);

        assertEquals(List.of("mode=9", "ims=1"), rilConfig(1));
        assertEquals(List.of("mode=3"), rilConfig(2));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(QCRIL_DB.getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            // The two rows come from the '310','911' and '310','112' tuples.
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "qcril_emergency_table"));
        }
        assertTrue(reloadedEachPhone(QcRilHook.TAG, "qcRilReloadQcrilConfig"));
        assertFinishedWithoutReschedule(service);
        // The job fired once; it watches the provider again for the next change.
        assertEquals(ConfigConstants.CONTENT_URI, pendingJob().getTriggerContentUris()[0].getUri());

        // A new blob for subid 1 replaces its rows and leaves subid 2's alone.
        runJob(putBlob(1, configData("mode=10", "no_value").toByteArray()));
        assertEquals(List.of("mode=10"), rilConfig(1));
        assertEquals(List.of("mode=3"), rilConfig(2));
    }

    @Test
    public void failedOrUnmatchedSyncKeepsDatabaseAndReloadsNothing() {
        // Opening the database through DatabaseHelper creates the RilConfig schema; the inserted
        // values are subid, key and value, in that order.
        try (SQLiteDatabase db = new DatabaseHelper(new DatabaseContext(app())).getWritableDatabase()) {
            db.execSQL("INSERT INTO RilConfig VALUES('1','mode','9')");
        }
        // No provider, then no row for the URI, a blob that is no VendorConfigData, and a URI
        // of another shape.
        assertFinishedWithoutReschedule(runJob(subIdUri(1)));
        Robolectric.setupContentProvider(CarrierProvider.class, CarrierProvider.AUTHORITY);
        // Now the provider is registered but holds no blob for subid/1, so the query returns an
        // empty cursor.
        assertFinishedWithoutReschedule(runJob(subIdUri(1)));
        // These bytes do not parse as a VendorConfigData.
        assertFinishedWithoutReschedule(runJob(putBlob(1, "not a proto".getBytes())));
        // This blob is valid and stored under subid/1, but the job below is triggered with a
        // different URI.
        putBlob(1, configData("mode=10").toByteArray());
        assertFinishedWithoutReschedule(runJob(
                Uri.withAppendedPath(ConfigConstants.CONTENT_URI, "subid/1/extra")));

        // The row inserted at the start survived all four runs unchanged.
        assertEquals(List.of("mode=9"), rilConfig(1));
        // No phone was reloaded in any of the failing runs.
        assertTrue(logs(QcRilHook.TAG).isEmpty());
    }
}
