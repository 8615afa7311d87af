package com.raldatix.callrecordercore;

import android.os.Environment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's own Application, on a host whose external storage is mounted as on a phone
 * (Robolectric reports it removed, and the app would then write to /sdcard of the host).
 */
public class HostApplication extends CallRecorderApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
