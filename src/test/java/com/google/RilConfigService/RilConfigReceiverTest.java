/*
 * Checks the receiver's scheduling. Boot completed, download complete and carrier config changed
 * each schedule job 100 for RilConfigService, triggered by changes to the config content URI and
 * its descendants. Any other action is only logged, and for a user that is not the system user
 * nothing is scheduled and the app ends up disabled.
 */
package com.google.RilConfigService;

import static com.google.RilConfigService.RilConfigHost.app;
import static com.google.RilConfigService.RilConfigHost.broadcast;
import static com.google.RilConfigService.RilConfigHost.logs;
import static com.google.RilConfigService.RilConfigHost.pendingJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RilConfigReceiverTest {

    @Test
    public void eachTriggerSchedulesJob100OnConfigUriAndDescendants() throws Exception {
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.DOWNLOAD_COMPLETE",
                "android.telephony.action.CARRIER_CONFIG_CHANGED" }) {
            // All jobs are cancelled before each action, so the pending job checked below comes
            // from that action's broadcast alone.
            app().getSystemService(JobScheduler.class).cancelAll();
            broadcast(new Intent(action));
            JobInfo job = pendingJob();
            assertEquals(action, RilConfigService.class.getName(), job.getService().getClassName());
            assertEquals(1, job.getTriggerContentUris().length);
            assertEquals(ConfigConstants.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
            // The descendants flag lets an insert on a child URI such as subid/1 also fire the
            // job, not only a change to the base URI itself.
            assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS,
                    job.getTriggerContentUris()[0].getFlags());
        }
    }

    @Test
    public void otherActionOrNonSystemUserSchedulesNothing() throws Exception {
        // Sent to the receiver itself, since its filter lets no other action through.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app(), RilConfigReceiver.class));
        // The receiver logs every action it gets under the service's tag, including ones it
        // ignores.
        assertTrue(logs(RilConfigService.TAG).contains("Received: " + Intent.ACTION_TIME_CHANGED));
        assertNull(pendingJob());

        shadowOf(app().getSystemService(UserManager.class)).setIsSystemUser(false);
        // Boot completed schedules the job for the system user but nothing here.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(pendingJob());
        // A non-system user also leaves the whole app disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app().getPackageManager().getApplicationEnabledSetting(app().getPackageName()));
    }
}
