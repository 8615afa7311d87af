package com.raldatix.callrecordercore.devicefilter;

/**
 * Device rules: whether the phone is one that needs a workaround. The device lists are not part of
 * this tree, so no device matches a list; only the SDK rule is answered from the device itself.
 */
public class DeviceRules {

    private final DeviceInfo info;

    public DeviceRules(DeviceInfo info) {
        this.info = info;
    }

    public boolean isSdkAtLeast14() {
        return DeviceInfo.getSdkVersion() >= 14;
    }

    public boolean matchesRuleB() { return false; }
    public boolean matchesRuleC() { return false; }
    public boolean matchesRuleH() { return false; }
    public boolean needsVoiceCallReset() { return false; }
    public boolean needsSourceReset() { return false; }
    public boolean needsMethodReset() { return false; }
    public boolean isVendorMatch() { return false; }
    public boolean isLegacyBuild() { return false; }
    public boolean hadAudioWorkaround() { return false; }
    public boolean isSecondaryVendorMatch() { return false; }
    public boolean isKvnbLaunch() { return false; }
    public boolean isAutoStartVendor() { return false; }
    public boolean isAutoStartBrand() { return false; }
    public boolean isAutoStartModel() { return false; }
    public boolean isAutoStartDevice() { return false; }
    public boolean needsLowLevelPlayer() { return false; }
}
