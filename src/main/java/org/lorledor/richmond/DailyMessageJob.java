/*
 * Runs a periodic background check that fetches the day's devotional over HTTP and posts it as at
 * most one notification per day. Static helpers keep the on/off switch in shared preferences, test
 * permission and channel state, and register a persisted periodic job that needs a network. When
 * the job fires, onStartJob computes the day in the New York time zone and, unless that day was
 * already delivered, starts a Check thread. The thread posts its result back to the main looper,
 * where it is validated, shown and recorded as the delivered day before jobFinished is called.
 */
package org.lorledor.richmond;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class DailyMessageJob extends JobService {
    /**
     * A fixed id lets ensureScheduled find an existing pending job and lets setEnabled cancel it.
     */
    private static final int JOB_ID = 584302;
    private static final int NOTIFICATION_ID = 901;
    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long CHECK_INTERVAL = 30L * 60L * 1000L;
    private static final String PREFS = "lgc_daily_alerts";
    private static final String ENDPOINT = "https://buen-camino.example/api/push/latest";
    static final String CHANNEL_ID = "daily_devotionals";
    /**
     * Intent extra that carries the devotional id from the notification tap into MainActivity.
     */
    static final String EXTRA_READING_ID = "devotional_id";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The Check this service currently owns. Job callbacks and the posted result both run on the
     * main thread, so it needs no locking; onStopJob clears it, and a result whose Check no longer
     * matches is dropped.
     */
    private Check running;

    /**
     * Accepts 1 to 128 letters, digits, underscores, dots, colons or hyphens, so "reading_12"
     * passes while null, "a b" or a 129-character id fail.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9_.:-]{1,128}");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Channels exist only from Android O. Re-creating an existing channel updates its name and
     * description but keeps the user's importance, so this can run before every notification.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Devocional del día",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("El mensaje diario de la iglesia El Buen Camino.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Returns false if any gate blocks posting: the runtime permission on Android 13+, the
     * app-wide notification switch, or the user setting this channel to importance NONE. A channel
     * that does not exist yet counts as allowed.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /**
     * Defaults to off, so nothing is scheduled until the user opts in.
     */
    static boolean isEnabled(Context context) {
        return preferences(context).getBoolean("enabled", false);
    }

    /**
     * The switch is written first so ensureScheduled's isEnabled check sees it. Disabling cancels
     * the job and removes the shown notification, whose tag is the stored delivered_day.
     */
    static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            ensureScheduled(context);
        } else {
            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
            context.getSystemService(NotificationManager.class).cancel(
                preferences(context).getString("delivered_day", ""),
                NOTIFICATION_ID
            );
        }
    }

    /**
     * Returns early when alerts are off or blocked, or when the job is already pending, so
     * repeated calls leave an existing job and its timing untouched.
     */
    static void ensureScheduled(Context context) {
        if (!isEnabled(context) || !allowed(context)) return;
        ensureChannel(context);

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB_ID) != null) return;

        JobInfo job = new JobInfo.Builder(
            JOB_ID,
            new ComponentName(context, DailyMessageJob.class)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(CHECK_INTERVAL)
            .build();
        scheduler.schedule(job);
    }

    /**
     * The delivery day follows the New York calendar, not the device's zone. At 02:00 in London,
     * New York is still on the previous evening, so the previous date is returned.
     */
    private static String churchDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return formatter.format(new Date());
    }

    /**
     * True only when alerts are on, posting is allowed, and the day differs from the last day
     * delivered.
     */
    private boolean shouldCheck(String day) {
        return isEnabled(this)
            && allowed(this)
            && !day.equals(preferences(this).getString("delivered_day", ""));
    }

    /**
     * Returning false ends the job at once. Returning true keeps it running until the Check posts
     * back and calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters parameters) {
        String day = churchDate();
        if (!shouldCheck(day)) return false;
        running = new Check(parameters, day);
        running.start();
        return true;
    }

    /**
     * Cancels the running Check and asks for no retry; the next periodic run tries again.
     */
    @Override
    public boolean onStopJob(JobParameters parameters) {
        Check current = running;
        running = null;
        if (current != null) current.cancel();
        return false;
    }

    /**
     * Returns without posting unless the payload's date equals the requested day, its id is a
     * string that passes validId, its title is a non-blank string and its body is a string. An
     * empty body is still accepted.
     */
    private void deliver(JSONObject payload, String day) {
        Object id = payload.opt("id");
        Object title = payload.opt("title");
        Object body = payload.opt("body");
        if (!day.equals(payload.opt("date")) || !(id instanceof String) ||
            !validId((String) id) || !(title instanceof String) ||
            ((String) title).trim().isEmpty() || !(body instanceof String)) {
            return;
        }

        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_READING_ID, (String) id);
        // PendingIntents that differ only in extras would share one slot. A per-day request code
        // keeps each day's slot separate, and FLAG_UPDATE_CURRENT refreshes the id if the same day
        // is posted again.
        PendingIntent intent = PendingIntent.getActivity(
            this,
            day.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        ensureChannel(this);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        Notification notification = builder
            .setContentTitle((String) title)
            .setContentText((String) body)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setStyle(new Notification.BigTextStyle().bigText((String) body))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build();

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Removes the previous day's notification by its day tag before posting today's under the
        // new tag, so this job shows at most one devotional notification.
        manager.cancel(preferences(this).getString("delivered_day", ""), NOTIFICATION_ID);
        manager.notify(day, NOTIFICATION_ID, notification);
        // The day is recorded only after notify returns, so a skipped or failed delivery lets a
        // later run retry the same day.
        preferences(this).edit().putString("delivered_day", day).apply();
    }

    /**
     * Background thread that does one HTTP fetch for a fixed day and passes the parsed result back
     * to the main thread.
     */
    private final class Check extends Thread {
        private final JobParameters params;
        private final String day;
        /**
         * Volatile so that cancel(), running on the main thread, sees the connection this thread
         * opened and can disconnect it.
         */
        private volatile HttpURLConnection connection;

        Check(JobParameters parameters, String date) {
            super("church-daily-reading");
            params = parameters;
            day = date;
        }

        /**
         * An interrupt does not unblock socket I/O. Disconnecting makes the blocked call fail, and
         * run treats that failure as having no payload.
         */
        void cancel() {
            interrupt();
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        }

        @Override
        public void run() {
            JSONObject payload;
            // Network, HTTP and parse failures all become null, so the job still finishes without
            // delivering.
            try {
                payload = request();
            } catch (IOException | JSONException ignored) {
                payload = null;
            }

            JSONObject result = payload;
            main.post(() -> {
                // A Check that was stopped or replaced exits here without delivering or calling
                // jobFinished.
                if (running != this) return;
                running = null;
                // The day and the switches are checked again because the New York date may roll
                // over, or alerts may be turned off, during the fetch. A SecurityException from
                // posting is swallowed and the job finishes normally. Any other error finishes the
                // job first and is then rethrown.
                try {
                    if (result != null && day.equals(churchDate()) && shouldCheck(day)) {
                        deliver(result, day);
                    }
                } catch (SecurityException ignored) {
                } catch (Throwable unexpected) {
                    jobFinished(params, false);
                    throw unexpected;
                }
                jobFinished(params, false);
            });
        }

        private JSONObject request() throws IOException, JSONException {
            // The day is appended without encoding. Here it is always a yyyy-MM-dd string from
            // churchDate.
            URL url = new URL(System.getProperty("devotional.endpoint", ENDPOINT) + "?date=" + day);
            connection = (HttpURLConnection) url.openConnection();
            try {
                // A cancel that lands before this point skips the request entirely.
                if (Thread.currentThread().isInterrupted()) return null;
                // Redirects are not followed, so a 3xx status fails the HTTP_OK test below and
                // yields null.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(9000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "BuenCamino/1.0.2 (Android)");
                // getResponseCode connects and sends the request. Any status other than 200
                // returns null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // Reads in 1 KB chunks and checks the limit before each write. With 16,000
                    // bytes held, a 1,024-byte chunk gives 17,024, which exceeds 16,384 and
                    // aborts.
                    byte[] buffer = new byte[1024];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // Give up on cancellation or responses larger than 16 KB.
                        if (Thread.currentThread().isInterrupted() ||
                            output.size() + count > 16 * 1024) {
                            return null;
                        }
                        output.write(buffer, 0, count);
                    }
                    // The whole body is decoded as UTF-8. Malformed JSON throws JSONException,
                    // which run turns into null.
                    return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally {
                // The field is cleared after disconnecting so a later cancel() does not act on a
                // finished connection.
                connection.disconnect();
                connection = null;
            }
        }
    }
}
