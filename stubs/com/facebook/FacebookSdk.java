// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook;

import android.content.Context;

/** Keeps the application context, which the share dialog asks the package manager through. */
public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // This is null before sdkInitialize here; the SDK throws instead.
        return applicationContext;
    }
}
