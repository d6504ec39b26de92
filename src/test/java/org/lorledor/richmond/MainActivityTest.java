/*
 * Drives MainActivity under Robolectric to check the first-run invitation dialog, the
 * POST_NOTIFICATIONS request and the scheduling of DailyMessageJob. The state under test lives in
 * three places: the "daily_alerts_setup" preferences, the "daily-alerts-invited-v1" marker in the
 * no-backup files dir, and DailyMessageJob's enabled flag. Tests press dialog buttons through
 * click, which then idles the main looper so the button handlers have run before the assertions.
 * shownDialog and click are package-visible because WebLayerTest reuses them.
 */
package org.lorledor.richmond;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's most recently shown AlertDialog; tests that expect no new dialog count
     * ShadowDialog.getShownDialogs() instead.
     */
    static AlertDialog shownDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work to the main looper; idling runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences setupFlags() {
        return app.getSharedPreferences("daily_alerts_setup", Context.MODE_PRIVATE);
    }

    private JobInfo pendingJob() {
        // Returns null when nothing is scheduled under this id, which
        // denialLeavesAlertsOffAndDenialForGoodGoesThroughSettings relies on.
        return app.getSystemService(JobScheduler.class).getPendingJob(584302);
    }

    private void answerPermission(MainActivity activity, int result) {
        // The shadow's permission is granted only for a GRANTED result, so what the activity can
        // check afterwards matches the result it is handed; a denial leaves the permission as it
        // was.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(801, new String[]{POST_NOTIFICATIONS}, new int[]{result});
    }

    @Test
    public void firstLaunchResetsSetupAndLaterLaunchKeepsIt() {
        setupFlags().edit().putBoolean("requested", true).apply();
        DailyMessageJob.setEnabled(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no marker file, launch clears the old setup flags and turns alerts off, even though
        // both were set before.
        assertFalse(setupFlags().contains("requested"));
        assertFalse(DailyMessageJob.isEnabled(app));

        // A cancel records the invitation too.
        shownDialog().cancel();
        // Runs the cancel handler so the marker is written before the second launch.
        shadowOf(Looper.getMainLooper()).idle();
        setupFlags().edit().putBoolean("requested", true).apply();
        DailyMessageJob.setEnabled(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The marker now exists, so this launch leaves the flags and the enabled state untouched.
        assertTrue(setupFlags().contains("requested"));
        assertTrue(DailyMessageJob.isEnabled(app));
    }

    @Test
    public void invitationShowsUntilAnsweredAndNotAfterRestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = shownDialog();
        assertEquals("¿Quieres recibir el devocional del día?", shadowOf(dialog).getTitle());
        assertEquals("Activar avisos", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Ahora no", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Pausing and resuming must not stack a second invitation on the one still showing.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Answering "Ahora no" writes the marker, which is what suppresses the invitation on the
        // launch below.
        assertTrue(new File(app.getNoBackupFilesDir(), "daily-alerts-invited-v1").exists());
        controller.pause().resume();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Still one: the original dialog. Neither the resume nor the fresh activity showed
        // another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void activarRequestsPermissionAndGrantSchedulesDailyJob() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity asking = controller.get();
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        // The request in flight survives recreation: no second invitation while it is up.
        controller.recreate();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Read from the instance that asked, since the recreated activity made no request of its
        // own.
        assertEquals(POST_NOTIFICATIONS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered to the recreated instance, which must still act on it.
        answerPermission(controller.get(), PackageManager.PERMISSION_GRANTED);
        assertTrue(DailyMessageJob.isEnabled(app));
        JobInfo job = pendingJob();
        // 30 × 60 × 1000 = 1,800,000 ms, a half-hour period. The job is persisted across reboots
        // and may run on any network.
        assertEquals(30 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test
    public void denialLeavesAlertsOffAndDenialForGoodGoesThroughSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(DailyMessageJob.isEnabled(app));
        assertNull(pendingJob());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This path ends in a dialog whose positive button opens the app's system details screen
        // rather than asking again.
        controller.get().showNotificationOptions(false);
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Returning from settings without the permission keeps alerts off.
        controller.pause().resume();
        assertFalse(DailyMessageJob.isEnabled(app));

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Once the permission is granted outside the app, the next resume turns alerts on and
        // schedules the job.
        controller.pause().resume();
        assertTrue(DailyMessageJob.isEnabled(app));
        assertNotNull(pendingJob());
    }
}
