package com.raldatix.callrecordercore;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

/**
 * Start-up of the app process: the variant's settings, the system locale kept for "system
 * default", the chosen language, and the active flag that the main screen's check reads.
 */
public class AppInitializer {

    public void initialize(Application app) {
        AppSettings.initForCurrentApp(app);
        if (AppSettings.locale == null) {
            AppSettings.locale = Locale.getDefault();
        }
        applyLanguage(app);
        AppSettings.setActive(true);
    }

    /** Applies "language_selected"; "" is the system language. */
    public void applyLanguage(Context context) {
        ServiceUtil.setLocale(context, ServiceUtil.getStringPref(context, "language_selected", ""));
    }
}
