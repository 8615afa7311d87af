/*
 * Holds a single profile per process: the first getInstance call builds it from that call's
 * context, and every later call returns it and ignores its own context.
 */
package com.raldatix.callrecordercore.presets;

import android.content.Context;

/** The recorder profile for below Honeycomb. */
public class DefaultRecorderProfile extends BaseRecorderProfile {

    private static DefaultRecorderProfile instance;

    private DefaultRecorderProfile(Context context) {
        super(context);
    }

    public static synchronized DefaultRecorderProfile getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultRecorderProfile(context);
        }
        return instance;
    }
}
