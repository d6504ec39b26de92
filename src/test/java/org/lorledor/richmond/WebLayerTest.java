/*
 * Calls the "ChurchDailyAlerts" plugin through the activity's Bridge, as the page would, and
 * checks three things: the settings dialog, turning alerts off, and handing a tapped devotional's
 * id to the page. Before each test the invitation marker file is created, so launch shows no
 * first-run dialog and any dialog seen comes from the plugin. call captures what the plugin
 * resolved with, and lastEvent reads the last JavaScript the WebView evaluated. That JavaScript is
 * how Bridge.triggerWindowJSEvent reaches the page.
 */
package org.lorledor.richmond;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void invitationAnswered() throws IOException {
        // Created before any activity is built; without it the first-run invitation would show and
        // throw off the dialog counts.
        new File(app.getNoBackupFilesDir(), "daily-alerts-invited-v1").createNewFile();
    }

    /** Calls a ChurchDailyAlerts method as the web layer does and returns what it resolved with. */
    private static String call(MainActivity activity, String method) {
        JSObject[] result = new JSObject[1];
        // The one-slot array lets the lambda store the result; Bridge invokes the method directly,
        // so a resolve happens before this call returns.
        activity.getBridge().callPluginMethod("ChurchDailyAlerts", method, new PluginCall(resolved -> result[0] = resolved));
        // Null means the method did not resolve during the call.
        return result[0] == null ? null : result[0].toString();
    }

    private static String lastEvent(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private static Intent tap(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra(DailyMessageJob.EXTRA_READING_ID, id);
    }

    @Test
    public void settingsShowsLaterLaunchDialogAndResolves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // "settings" resolves at once with an empty object while its dialog stays up.
        assertEquals("{}", call(activity, "settings"));
        AlertDialog dialog = MainActivityTest.shownDialog();
        assertEquals("¿Quieres recibir el devocional del día?", shadowOf(dialog).getTitle());
        assertEquals("Activar avisos", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button reads "Cerrar" here, where the first-launch invitation uses "Ahora
        // no".
        assertEquals("Cerrar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void desactivarCancelsJobAndShownNotification() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        DailyMessageJob.setEnabled(app, true);
        // The delivered day and a notification posted under that same day as its tag stand for one
        // already shown.
        app.getSharedPreferences("lgc_daily_alerts", Context.MODE_PRIVATE).edit()
            .putString("delivered_day", "2026-12-16").apply();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify("2026-12-16", 901, new Notification.Builder(app, DailyMessageJob.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder).build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        call(activity, "settings");
        // A second "settings" call while the dialog is up must not open another.
        call(activity, "settings");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = MainActivityTest.shownDialog();
        assertEquals("Los avisos están activados", shadowOf(dialog).getTitle());
        // With alerts on, the positive button turns them off: the flag is cleared, the job is
        // cancelled and the shown notification is removed.
        MainActivityTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(DailyMessageJob.isEnabled(app));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(584302));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void tappedDevotionalFiresEventAndIsTakenOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A tap on an already running activity arrives through onNewIntent and must fire
        // "church-notification-opened" for the page.
        controller.newIntent(tap("reading_12"));
        assertEquals("window.dispatchEvent(new Event('church-notification-opened'))", lastEvent(controller.get()));
        assertEquals("{\"id\":\"reading_12\"}", call(controller.get(), "takeDevotional"));
        // The id is handed over only once; the second call gets an empty object.
        assertEquals("{}", call(controller.get(), "takeDevotional"));
    }

    @Test
    public void noEventWithoutIdAndMalformedIdGivesNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(app, MainActivity.class));
        // An intent with no id evaluates no JavaScript at all.
        assertNull(lastEvent(controller.get()));
        controller.newIntent(tap("a b"));
        // An id containing a space is dropped, so nothing is handed over.
        assertEquals("{}", call(controller.get(), "takeDevotional"));
    }

    @Test
    public void coldStartFromTapHandsIdOver() {
        // Launching straight from the tap intent keeps the id for the page's first takeDevotional.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap("reading_7")).setup().get();
        assertEquals("{\"id\":\"reading_7\"}", call(activity, "takeDevotional"));
    }
}
