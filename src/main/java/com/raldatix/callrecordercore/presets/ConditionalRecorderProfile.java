/*
 * Keeps one profile per process: the synchronized getInstance makes sure concurrent first calls
 * build only one, and later calls get it back whatever context they pass.
 */
package com.raldatix.callrecordercore.presets;

import android.content.Context;

/** The recorder profile for Marshmallow and Nougat 7.0. */
public class ConditionalRecorderProfile extends BaseRecorderProfile {

    private static ConditionalRecorderProfile instance;

    private ConditionalRecorderProfile(Context context) {
        super(context);
    }

    public static synchronized ConditionalRecorderProfile getInstance(Context context) {
        if (instance == null) {
            instance = new ConditionalRecorderProfile(context);
        }
        return instance;
    }
}
