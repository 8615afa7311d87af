package com.raldatix.callrecordercore;

/**
 * The screens of the running variant: the free app has its own main and history screens (with
 * ads), the pro app uses the core ones.
 */
public class ClassResolver {

    /** The main screen: the launcher activity of the variant. */
    public Class<?> resolve() {
        return AppSettings.isPro ? MainActivity.class : com.raldatix.callrecorder.MainActivity.class;
    }

    /** The calls-history list, started with action "history" and extra "phone-number". */
    public Class<?> getHistoryActivity() {
        return AppSettings.isPro ? RecordingListActivity.class : com.raldatix.callrecorder.RecordingListActivity.class;
    }
}
