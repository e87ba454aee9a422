// Stand-in for the Facebook SDK (stubs/, see README): the sign-in and share screen. Nobody signs in
// and nothing is shared here: it answers cancelled at once. A result that says otherwise comes only
// from a test's own call, in the extras below.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_USER_NAME = "com.facebook.user_name";
    public static final String EXTRA_ERROR = "com.facebook.error";
    public static final String EXTRA_SHARE = "com.facebook.share";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Tells callback what a result says: an error, success (when there is one), or cancelled. */
    public static <R> void report(Intent data, FacebookCallback<R> callback, R success) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (success != null) {
            callback.onSuccess(success);
        } else {
            callback.onCancel();
        }
    }
}
