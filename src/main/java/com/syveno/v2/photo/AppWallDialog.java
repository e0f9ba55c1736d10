package com.syveno.v2.photo;

import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The ad service's app wall, which the main screen's share button opens. Back or a touch outside
 * closes it.
 */
public class AppWallDialog extends Dialog {
    public AppWallDialog(Context context) {
        super(context);
        setTitle(R.string.more_apps);
        AdView wall = new AdView(context);
        wall.loadAd(new AdRequest.Builder().build());
        setContentView(wall);
        // Both flags are needed: back closes the wall only while it is cancelable, and an outside
        // touch only with the second flag.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
