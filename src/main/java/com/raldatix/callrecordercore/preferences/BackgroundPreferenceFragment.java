/*
 * Builds the background-running settings screen, hiding items the device or OS version cannot use,
 * and turns each change or tap into a system action. onCreatePreferences wires listeners only to
 * items that stay on the screen, and the change and click handlers branch on lastKey after calling
 * the base class. Changing the battery item opens a system screen instead of changing the value
 * directly. onResume then reads the real exemption state back into the stored preference and the
 * switch, so the screen reflects what the user did in that system screen.
 */
package com.raldatix.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.devicefilter.DeviceRules;

public class BackgroundPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        prefManager.findPreference("run_in_the_background").setOnPreferenceChangeListener(this);
        // PowerManager.isIgnoringBatteryOptimizations exists only from API 23 (M), so below that
        // the battery item is taken off the screen rather than given a listener.
        if (ServiceUtil.isSdkBelow(Build.VERSION_CODES.M)) {
            Preference ignoringBatteryOptimizationsPreference = prefManager.findPreference("ignoring_battery_optimizations");
            getPreferenceScreen().removePreference(ignoringBatteryOptimizationsPreference);
        }
        else {
            prefManager.findPreference("ignoring_battery_optimizations").setOnPreferenceChangeListener(this);
        }

        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceRules deviceRules = new DeviceRules(deviceInfo);

        // The autostart item stays only when the device rule matches and the SDK is exactly M; on
        // every other device or version it is removed, so onPreferenceClick can only see this key
        // in that case.
        if (deviceRules.isKvnbLaunch() && DeviceInfo.getSdkVersion() == Build.VERSION_CODES.M) {
            prefManager.findPreference("autostart_settings").setOnPreferenceClickListener(this);
        }
        else {
            Preference autostartSettingsPreference = prefManager.findPreference("autostart_settings");
            getPreferenceScreen().removePreference(autostartSettingsPreference);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        if (lastKey.equals("run_in_the_background")) {
            // Starts whichever service class AppSettings resolves for this context, whether the
            // switch was turned on or off.
            getActivity().startService(new Intent(getContext(), AppSettings.resolveServiceClass(getContext())));
        }
        else if (lastKey.equals("ignoring_battery_optimizations")) {
            lastIntent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
            // If the app is already exempt, the user is sent to the general exemption list, where
            // it can be revoked; otherwise the request screen is opened for this package via a
            // "package:<name>" data URI.
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                lastIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            else {
                lastIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                lastIntent.setData(Uri.parse("package:" + packageName));
            }
            getActivity().startActivity(lastIntent);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (lastKey.equals("autostart_settings")) {
            lastIntent = ServiceUtil.getAutoStartIntent();
            // The intent is kept in lastIntent before launch; startActivitySafely receives the
            // context, the intent and a tag string.
            ServiceUtil.startActivitySafely(context, lastIntent, "RunningPreferenceFragment");
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The SDK check matches the removal in onCreatePreferences: below M the item is gone from
        // the screen and the cast below would have nothing to work on.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
            // Both the stored boolean and the switch are overwritten from the system state, so a
            // change made in the system screen, or its cancellation, shows here on return.
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                ServiceUtil.setBoolPref(getActivity(), "ignoring_battery_optimizations", true);
                ((TwoStatePreference)prefManager.findPreference("ignoring_battery_optimizations")).setChecked(true);
            }
            else {
                ServiceUtil.setBoolPref(getActivity(), "ignoring_battery_optimizations", false);
                ((TwoStatePreference)prefManager.findPreference("ignoring_battery_optimizations")).setChecked(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override protected void onSettingChanged(String preference, String value) {

    }

    @Override
    protected void showConfirmDialog(ConfirmAction action) {

    }
}
