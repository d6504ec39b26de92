/*
 * Stand-in for Capacitor's PluginCall (its Android runtime is not used here): one call from the web
 * layer, whose result goes back to the caller.
 */
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final Consumer<JSObject> caller;

    public PluginCall(Consumer<JSObject> caller) {
        this.caller = caller;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        caller.accept(result);
    }
}
