/*
 * Hosts the Capacitor web app and drives the opt-in flow for daily devotional notifications. A
 * first launch is detected by a missing marker file in no-backup storage; it resets setup flags
 * and turns alerts off, then shows a dialog on each resume until the user answers or dismisses it.
 * Enabling asks for the runtime permission on Android 13+. When that cannot help, it opens the
 * system notification settings and sets a flag so that enabling completes on a later resume once
 * posting is allowed. Notification taps arrive as intent extras, which a window event announces to
 * the web layer and takeDevotional hands over once.
 */
package org.lorledor.richmond;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.IOException;

public class MainActivity extends BridgeActivity {
    private static final int REQUEST_DAILY_ALERTS = 801;
    private boolean inviteVisible;
    private boolean permissionInFlight;
    private boolean invitationHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor needs plugins registered before super.onCreate so that the bridge includes
        // them.
        registerPlugin(DailyAlertsPlugin.class);
        super.onCreate(savedInstanceState);
        // Without the marker, setup flags and an enabled switch left in preferences are reset, so
        // alerts start off until the user opts in.
        invitationHandled = invitationMarker().exists();
        if (!invitationHandled) {
            uiPreferences().edit().clear().apply();
            if (DailyMessageJob.isEnabled(this)) DailyMessageJob.setEnabled(this, false);
        }
        // Restoring this flag after recreation keeps the dialog from reopening while the
        // permission prompt is still up.
        permissionInFlight = savedInstanceState != null &&
            savedInstanceState.getBoolean("requestingDailyNotifications");
    }

    private File invitationMarker() {
        return new File(getNoBackupFilesDir(), "daily-alerts-invited-v1");
    }

    /**
     * The in-memory flag is set even if the file cannot be created. In that case the dialog stays
     * hidden for this process but returns after a restart.
     */
    private void rememberInvitation() {
        invitationHandled = true;
        try {
            invitationMarker().createNewFile();
        } catch (IOException ignored) {
        }
    }

    private SharedPreferences uiPreferences() {
        return getSharedPreferences("daily_alerts_setup", MODE_PRIVATE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Completes an enable that was deferred to the settings screen, but only once posting is
        // actually allowed. If posting is still blocked, the flag stays and is checked again on
        // later resumes.
        if (uiPreferences().getBoolean("enableAfterSettings", false) &&
            DailyMessageJob.allowed(this)) {
            uiPreferences().edit().remove("enableAfterSettings").apply();
            DailyMessageJob.setEnabled(this, true);
        }
        // ensureScheduled leaves a pending job alone and does nothing when alerts are off or
        // blocked.
        DailyMessageJob.ensureScheduled(this);
        if (!invitationHandled && !inviteVisible && !permissionInFlight) showNotificationOptions(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("requestingDailyNotifications", permissionInFlight);
    }

    /**
     * Refuses to stack dialogs or open during a permission request. Offers to turn alerts off only
     * when they are both switched on and allowed, and to turn them on otherwise; firstLaunch
     * changes only the negative label.
     */
    void showNotificationOptions(final boolean firstLaunch) {
        if (inviteVisible || permissionInFlight || isFinishing() || isDestroyed()) return;
        final boolean enabled = DailyMessageJob.isEnabled(this) &&
            DailyMessageJob.allowed(this);
        String title = enabled
            ? "Los avisos están activados"
            : "¿Quieres recibir el devocional del día?";
        String message = enabled
            ? "Recibirás el devocional en este teléfono cuando esté disponible."
            : "El Buen Camino te avisará cuando haya un nuevo devocional. " +
                "Toca el aviso para leerlo en la app.";

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(enabled ? "Desactivar avisos" : "Activar avisos", (dialogInterface, which) -> {
                // Any answer, a cancel included, records the invitation, so the first-launch
                // prompt is not offered again.
                rememberInvitation();
                // Drops a stale deferred enable, so an earlier trip to settings cannot turn alerts
                // back on after the user has just turned them off.
                uiPreferences().edit().remove("enableAfterSettings").apply();
                if (enabled) {
                    DailyMessageJob.setEnabled(this, false);
                } else {
                    enableAlerts();
                }
            })
            .setNegativeButton(firstLaunch ? "Ahora no" : "Cerrar", (dialogInterface, which) -> rememberInvitation())
            .create();
        dialog.setOnCancelListener(dialogInterface -> rememberInvitation());
        // Dismiss fires after button clicks and after cancels, so the visibility flag is always
        // cleared.
        dialog.setOnDismissListener(dialogInterface -> inviteVisible = false);
        inviteVisible = true;
        dialog.show();
    }

    /**
     * Ends in one of three ways: request POST_NOTIFICATIONS, enable at once if posting is allowed,
     * or send the user to settings when something else blocks posting.
     */
    private void enableAlerts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            // The stored flag separates a first request from a permanent denial, since before any
            // request the rationale check also returns false.
            boolean requestedBefore = uiPreferences().getBoolean("requested", false);
            // Permission permanently denied: only the system settings can grant it now.
            if (requestedBefore &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                openNotificationSettings();
                return;
            }
            // Set before requesting so that showNotificationOptions stays blocked while the system
            // prompt is open.
            permissionInFlight = true;
            uiPreferences().edit().putBoolean("requested", true).apply();
            requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_DAILY_ALERTS
            );
            return;
        }
        if (DailyMessageJob.allowed(this)) {
            DailyMessageJob.setEnabled(this, true);
        } else {
            openNotificationSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // A denial only ends the request; alerts stay off and nothing is retried.
        if (requestCode == REQUEST_DAILY_ALERTS) {
            permissionInFlight = false;
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission alone may not be enough, because the app switch or the channel
                // can still be off. Those cases go to settings.
                if (DailyMessageJob.allowed(this)) {
                    DailyMessageJob.setEnabled(this, true);
                } else {
                    openNotificationSettings();
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openNotificationSettings() {
        // Marks the enable to finish in onPostResume. On Android O+ it opens the app's
        // notification settings, and it falls back to the app details page on older versions or
        // when that screen cannot be resolved.
        uiPreferences().edit().putBoolean("enableAfterSettings", true).apply();
        Intent details = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())
        );
        Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            : details;
        startActivity(settings.resolveActivity(getPackageManager()) != null ? settings : details);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // Replacing the stored intent lets takeDevotional read the new id. The event tells the web
        // layer to ask for it.
        setIntent(intent);
        if (bridge != null && intent.hasExtra(DailyMessageJob.EXTRA_READING_ID)) {
            bridge.triggerWindowJSEvent("church-notification-opened");
        }
    }

    /**
     * Returns the pending id at most once, since the extra is removed after reading. A missing or
     * malformed id gives null.
     */
    String takeDevotional() {
        Intent current = getIntent();
        if (current == null) return null;
        String id = current.getStringExtra(DailyMessageJob.EXTRA_READING_ID);
        current.removeExtra(DailyMessageJob.EXTRA_READING_ID);
        return DailyMessageJob.validId(id) ? id : null;
    }
}
