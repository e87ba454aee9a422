// Stand-in for the Facebook SDK (stubs/, see README): sign-in through the stand-in screen, request code 64206.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                LoginResult result = null;
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(FacebookActivity.EXTRA_USER_ID)
                        && !data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    String id = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
                    AccessToken token = new AccessToken(id);
                    AccessToken.setCurrentAccessToken(token);
                    // The profile is built at once from the result's extras; the real SDK fetches
                    // it from the Graph API after sign-in.
                    Profile.setCurrentProfile(new Profile(id, data.getStringExtra(FacebookActivity.EXTRA_USER_NAME)));
                    result = new LoginResult(token);
                }
                FacebookActivity.report(data, callback, result);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
