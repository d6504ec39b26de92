/*
 * Runs DailyMessageJob against a local HTTP server that answers from a temporary JSON file mapping
 * today's New York date to a devotional. Each test writes the file through serve, starts the job
 * with onStartJob(null), and waits in awaitFetch for the "church-daily-reading" thread. It then
 * drains the main looper and checks the posted notifications and whether the job reported itself
 * finished. Setup grants POST_NOTIFICATIONS, turns alerts on and points the "devotional.endpoint"
 * system property at the server. Teardown clears that property, stops the server and deletes the
 * file.
 */
package org.lorledor.richmond;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import devotional.DevotionalServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyMessageJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Computed once per instance in the America/New_York zone; postsTodaysDevotionalOncePerDay
     * expects "delivered_day" to hold exactly this string, so the job's day must be the New York
     * day.
     */
    private final String today = newYorkDate();
    private Path data;
    private HttpServer server;

    private static String newYorkDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return formatter.format(new Date());
    }

    @Before
    public void startServer() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        DailyMessageJob.setEnabled(app, true);
        data = Files.createTempFile("devotionals", ".json");
        // Port 0 lets the server take any free port, so the real port is read back from the
        // server's address when the endpoint is built below.
        server = DevotionalServer.start(data, 0);
        System.setProperty("devotional.endpoint",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/api/push/latest");
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("devotional.endpoint");
        server.stop(0);
        Files.delete(data);
    }

    /** Serves the given answer for today's date, or nothing when it is null. */
    private void serve(Object answer) throws Exception {
        // A null answer writes an empty object, so the server finds no entry and replies 404. A
        // String answer such as "{not json" is written as a JSON string value, and the server
        // sends its text unchanged.
        Files.writeString(data, (answer == null ? new JSONObject() : new JSONObject().put(today, answer)).toString());
    }

    private static JSONObject devotional(String date, String id, String title) throws Exception {
        return new JSONObject().put("date", date).put("id", id).put("title", title).put("body", "El Señor es mi pastor");
    }

    /** Waits for the fetch thread, then runs what it posted back to the main looper. */
    private static void awaitFetch() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live threads are listed, so a fetch that has already ended is skipped. The
            // 20-second join keeps a stuck fetch from hanging the test run forever.
            if (thread.getName().equals("church-daily-reading")) thread.join(20000);
        }
        // Runs whatever the fetch thread posted to the main looper; without this, neither the
        // notification nor the finished flag would be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DailyMessageJob newJob() {
        return Robolectric.buildService(DailyMessageJob.class).create().get();
    }

    /** Runs the job as JobScheduler would and returns whether it finished. */
    private boolean runJob() throws InterruptedException {
        DailyMessageJob job = newJob();
        // True means the job has handed the work to its fetch thread and will report completion
        // later.
        assertTrue(job.onStartJob(null));
        awaitFetch();
        // True only if the job called jobFinished, which every completed fetch must do, whether it
        // posted or not.
        return shadowOf(job).getIsJobFinished();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void postsTodaysDevotionalOncePerDay() throws Exception {
        serve(devotional(today, "reading_12", "Salmo 23"));
        assertTrue(runJob());
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("daily_devotionals", notification.getChannelId());
        assertEquals("Salmo 23", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("El Señor es mi pastor", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("reading_12", open.getStringExtra("devotional_id"));
        // The delivered day is recorded in the "lgc_daily_alerts" preferences, which is what the
        // next check relies on.
        assertEquals(today, app.getSharedPreferences("lgc_daily_alerts", Context.MODE_PRIVATE).getString("delivered_day", ""));

        // With today already delivered, a second job declines at once: false, and no fetch is
        // started.
        assertFalse(newJob().onStartJob(null));
    }

    @Test
    public void refusedPayloadPostsNothingAndFinishes() throws Exception {
        // The job refuses three payloads, each changing one field: a date other than today, an id
        // containing a space, and a title made only of spaces.
        for (JSONObject payload : new JSONObject[]{
            devotional("2000-01-01", "reading_12", "Salmo 23"),
            devotional(today, "a b", "Salmo 23"),
            devotional(today, "reading_12", "  ")}) {
            serve(payload);
            assertTrue(runJob());
            assertEquals(0, posted().size());
        }
    }

    @Test
    public void failedFetchPostsNothingAndFinishes() throws Exception {
        // These are the failures: a 404 (no entry), a body padded with 17000 characters, and text
        // that is not JSON. None of them may post, and each must still finish.
        for (Object answer : new Object[]{null, devotional(today, "reading_12", "x".repeat(17000)), "{not json"}) {
            serve(answer);
            assertTrue(runJob());
            assertEquals(0, posted().size());
        }
    }

    @Test
    public void offOrNotAllowedFetchesNothing() {
        // Permission is denied first, then restored while alerts are turned off; either condition
        // alone must stop the job before any fetch.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        assertFalse(newJob().onStartJob(null));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        DailyMessageJob.setEnabled(app, false);
        assertFalse(newJob().onStartJob(null));
    }

    @Test
    public void stoppedFetchPostsNothingAndDoesNotFinish() throws Exception {
        serve(devotional(today, "reading_12", "Salmo 23"));
        DailyMessageJob job = newJob();
        assertTrue(job.onStartJob(null));
        // False asks JobScheduler not to reschedule; the stopped job must then neither post nor
        // call jobFinished once its fetch returns.
        assertFalse(job.onStopJob(null));
        awaitFetch();
        assertFalse(shadowOf(job).getIsJobFinished());
        assertEquals(0, posted().size());
    }
}
