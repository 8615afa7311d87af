package com.raldatix.callrecordercore;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps process singletons bound to the Application; each test has a new Application, so
 * the tests drop the ones of earlier tests.
 */
public class Singletons {
    public static void reset() {
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        for (Class<?> type : new Class<?>[] {RecordingNotificationManager.class, ManualRecordingDialog.class,
                IgnoredContactList.class, RecordContactList.class, AutoSaveContactList.class,
                com.raldatix.callrecordercore.presets.GainRecorderProfile.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // AppSettings caches preferences in static Booleans; the new Application has new preferences.
        for (java.lang.reflect.Field field : AppSettings.class.getDeclaredFields()) {
            if (field.getType() == Boolean.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setStaticField(AppSettings.class, field.getName(), null);
            }
        }
        BaseRecordingService.instance = null;
        BaseRecordingService.activeState = 0;
        BaseRecordingService.currentState = 0;
        BaseRecordingService.savedCallDirection = 0;
        RecordingNotificationManager.isRecording = false;
        AppSettings.syncState = RecordingNotificationManager.NotificationState.EMPTY;
        PhoneStateBroadcastReceiver.callState = 0;
    }
}
