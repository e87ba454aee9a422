// Stand-in for the Facebook SDK (stubs/, see README): a sign-in and share service, only the members the app calls.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The running application, there from the app's start as the real SDK's init provider makes it. */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
