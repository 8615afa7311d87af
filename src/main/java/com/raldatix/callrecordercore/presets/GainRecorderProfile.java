/*
 * A process-wide singleton: getInstance builds the profile on its first call under the class lock
 * and returns that same object from then on, whatever the context.
 */
package com.raldatix.callrecordercore.presets;

import android.content.Context;

/** The recorder profile for Nougat 7.1 and later. */
public class GainRecorderProfile extends BaseRecorderProfile {

    private static GainRecorderProfile instance;

    private GainRecorderProfile(Context context) {
        super(context);
    }

    public static synchronized GainRecorderProfile getInstance(Context context) {
        if (instance == null) {
            instance = new GainRecorderProfile(context);
        }
        return instance;
    }
}
