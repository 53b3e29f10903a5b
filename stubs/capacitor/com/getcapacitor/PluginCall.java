// Stand-in for the Capacitor runtime (see README): one call from the web page, with its data and its answer.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
    private final JSObject data;
    // what the call resolved with, as JSON, or "rejected: " and the message
    final CompletableFuture<String> result = new CompletableFuture<>();

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? defaultValue : new JSObject(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result.complete(data.toString());
    }

    public void reject(String message) {
        result.complete("rejected: " + message);
    }

    public void reject(String message, Exception e) {
        reject(message);
    }
}
