/*
 * Stand-in for Capacitor's JSObject (its Android runtime is not used here): a JSON object whose
 * string put throws no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject put(String key, String value) {
        try {
            super.put(key, (Object) value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
