// Stand-in for the Facebook SDK (stubs/, see README).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        // Null prints fixed text, unlike the SDK's.
        return "{Response: " + (object == null ? "error: not signed in" : object) + "}";
    }
}
