/*
 * The start: does the host's part under Robolectric. It launches MainActivity as the phone's
 * launcher would and prints what the screen then shows. Not a test; the default test run skips it.
 */
package org.lorledor.richmond;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends BridgeActivity> main =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        BridgeActivity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println("Screen: " + activity.getTitle() + ", showing the web layer in "
            + activity.getBridge().getWebView().getClass().getSimpleName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) return;
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  " + shadowOf(dialog).getMessage());
        System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]  ["
            + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}
