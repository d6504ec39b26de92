/*
 * Exposes two Capacitor calls to the web layer: one opens the alerts dialog in its later-launch
 * form, the other hands over a devotional id carried by the launching intent. Both run on the UI
 * thread and resolve only after the activity has acted.
 */
package org.lorledor.richmond;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ChurchDailyAlerts")
public class DailyAlertsPlugin extends Plugin {
    @PluginMethod
    public void settings(PluginCall call) {
        final MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            activity.showNotificationOptions(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void takeDevotional(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            JSObject result = new JSObject();
            // The result stays empty when no valid id is pending.
            String id = activity.takeDevotional();
            if (id != null) result.put("id", id);
            call.resolve(result);
        });
    }
}
