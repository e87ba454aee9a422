// Stand-in for the Facebook SDK (stubs/, see README): the "me" request, answered from the signed-in account on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                Profile profile = Profile.getCurrentProfile();
                // Only the very token object that is current gets an answer; the real SDK sends
                // whatever token it is given to the Graph API server.
                if (token == AccessToken.getCurrentAccessToken() && token != null && profile != null) {
                    try {
                        me = new JSONObject().put("id", profile.getId()).put("name", profile.getName());
                    } catch (JSONException e) {
                        me = null;
                    }
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
