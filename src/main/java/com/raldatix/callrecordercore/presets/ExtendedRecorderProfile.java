/*
 * Creates one shared profile lazily; locking getInstance stops two threads that both see null from
 * each building one, and the first context passed is used.
 */
package com.raldatix.callrecordercore.presets;

import android.content.Context;

/** The recorder profile for Honeycomb to Lollipop. */
public class ExtendedRecorderProfile extends BaseRecorderProfile {

    private static ExtendedRecorderProfile instance;

    private ExtendedRecorderProfile(Context context) {
        super(context);
    }

    public static synchronized ExtendedRecorderProfile getInstance(Context context) {
        if (instance == null) {
            instance = new ExtendedRecorderProfile(context);
        }
        return instance;
    }
}
