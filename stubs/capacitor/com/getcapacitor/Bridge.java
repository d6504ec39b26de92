/*
 * Stand-in for Capacitor's Bridge (its Android runtime is not used here): owns the WebView and the
 * plugins, dispatches window events into the page, and routes the web layer's calls to a plugin
 * method by the plugin's @CapacitorPlugin name and the method's name.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void triggerWindowJSEvent(String eventName) {
        webView.evaluateJavascript("window.dispatchEvent(new Event('" + eventName + "'))", null);
    }

    /**
     * Runs a @PluginMethod of the named plugin; an unknown plugin or method throws.
     */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        try {
            if (plugin == null) throw new NoSuchMethodException(pluginId);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException(pluginId + "." + methodName, e);
        }
    }
}
