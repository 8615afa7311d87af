package com.raldatix.callrecordercore.devicefilter;

import android.content.Context;
import android.os.Build;

import com.raldatix.callrecordercore.ServiceUtil;

/**
 * What the app knows of the phone it runs on: SDK level, maker and model.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /** The device summary that the settings copy to the clipboard. */
    public String buildReport() {
        return String.format("Manufacturer: %s\nBrand: %s\nModel: %s\nDevice: %s\nAndroid: %s (SDK %d)",
                getManufacturer(), Build.BRAND, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, getSdkVersion());
    }

    /** Back to the default audio source and method, as the voice-call check does. */
    public void resetAudioConfiguration() {
        ServiceUtil.resetVoiceCallSettings(context);
    }
}
