// Stand-in for Pushwoosh's PushManagerImpl (its SDK is not served as a plain jar): a push is the
// extras of the intent that opens it, its custom data a JSON object as text under "userdata". No
// Pushwoosh server stands behind it: postHandlePush only logs that the push was opened.
package com.pushwoosh.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManagerImpl {
    private static final String TAG = "PushManagerImpl";

    /** The push the intent carries, or null when it carries none. */
    public static Bundle preHandlePush(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null && !extras.isEmpty() ? extras : null;
    }

    /** The push's extras as JSON; a value that is a JSON object as text becomes that object. */
    public static JSONObject bundleToJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof String && ((String) value).trim().startsWith("{")) {
                    try {
                        json.put(key, new JSONObject((String) value));
                        continue;
                    } catch (JSONException notAnObject) {
                        // kept as text below
                    }
                }
                json.put(key, JSONObject.wrap(value));
            } catch (JSONException e) {
                Log.w(TAG, "bundleToJSON: " + key + ": " + e);
            }
        }
        return json;
    }

    public static void postHandlePush(Context context, Intent intent) {
        Log.v(TAG, "push opened: " + intent.getExtras());
    }
}
