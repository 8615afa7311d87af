/*
 * Picks the RecorderControls a screen receives. When AppSettings.isProVariant is set, every method
 * returns the one shared NONE instance, whose methods all do nothing. Otherwise each call creates
 * a new AdBannerManager tied to the given container and preferences.
 */
package com.raldatix.callrecordercore.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.raldatix.callrecorder.ads.AdBannerManager;
import com.raldatix.callrecordercore.AppSettings;

/** Ads in the free app; the pro app gets controls that do nothing. */
public class ControlsFactory {

    /**
     * NONE holds no state, so a single instance can serve every screen.
     */
    private static final RecorderControls NONE = new RecorderControls() {
        public void show() {}
        public void hide() {}
        public void reset() {}
        public void refresh() {}
        public void release() {}
        public void setVisible(boolean visible) {}
        public void setEnabled(boolean enabled) {}
    };

    public static RecorderControls createForContext(Context context, SharedPreferences prefs, ViewGroup container) {
        return AppSettings.isProVariant ? NONE : new AdBannerManager(context, prefs, container);
    }

    /**
     * Simply forwards to createForContext, so an activity without a type gets exactly what a plain
     * context would.
     */
    public static RecorderControls createForActivity(Activity activity, SharedPreferences prefs, ViewGroup container) {
        return createForContext(activity, prefs, container);
    }

    /**
     * Only AdBannerManager receives the type; the pro variant ignores it.
     */
    public static RecorderControls createForActivity(Activity activity, SharedPreferences prefs, ViewGroup container, int type) {
        return AppSettings.isProVariant ? NONE : new AdBannerManager(activity, prefs, container, type);
    }
}
