// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Hands a photo post to the Facebook app, when it is installed, as a plain ACTION_SEND of its
 * caption; there is no sign-in or upload here.
 */
public class ShareDialog {
    static final String FACEBOOK_APP = "com.facebook.katana";

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<Sharer.Result> callback) {
        // The Facebook app reports nothing back to this stand-in.
    }

    /** Whether the Facebook app is installed to take the post. */
    public static boolean canShow(Class<?> contentType) {
        // contentType is ignored here; the SDK's check depends on it.
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void show(Activity activity, SharePhotoContent content) {
        StringBuilder text = new StringBuilder();
        for (SharePhoto photo : content.getPhotos()) {
            text.append(photo.getCaption());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.setPackage(FACEBOOK_APP);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(send);
    }
}
