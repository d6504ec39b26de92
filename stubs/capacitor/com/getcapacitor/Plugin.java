/*
 * Stand-in for Capacitor's Plugin base class (its Android runtime is not used here).
 */
package com.getcapacitor;

import android.app.Activity;

public class Plugin {
    Bridge bridge;

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
