// Stand-in for the Facebook SDK (stubs/, see README): shows a share through the stand-in screen and
// reports its result to the callback registered for it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    /** Link content shares its address, photo content its photos' count. */
    public void show(Object content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        if (content instanceof ShareLinkContent) {
            intent.putExtra(FacebookActivity.EXTRA_SHARE, String.valueOf(((ShareLinkContent) content).getContentUrl()));
        } else {
            intent.putExtra(FacebookActivity.EXTRA_SHARE, ((SharePhotoContent) content).getPhotos().size() + " photo");
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                FacebookActivity.report(data, callback, resultCode == Activity.RESULT_OK ? new Sharer.Result() : null);
            }
        });
    }
}
