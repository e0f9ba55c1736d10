// Stand-in for the AppBrain SDK (see README): no remote settings exist here, so every setting
// answers its default.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final Settings SETTINGS = new Settings();

    public static void init(Context context) {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    /** Remote settings; none are served here. */
    public static class Settings {
        public String get(String key, String defaultValue) {
            return defaultValue;
        }
    }
}
