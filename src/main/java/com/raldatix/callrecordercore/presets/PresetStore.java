package com.raldatix.callrecordercore.presets;

import android.content.Context;

import com.raldatix.callrecordercore.ServiceUtil;

import java.util.List;

/**
 * The predefined configurations of a recorder profile and the one chosen in the settings
 * ("presets_list", index 0 being the default). Applying a preset writes the "*_presets" keys that
 * the recorder reads while the automatic configuration is on.
 */
public class PresetStore {

    private final Context context;
    private final List<Preset> presets;

    public PresetStore(Context context, List<Preset> presets) {
        this.context = context;
        this.presets = presets;
    }

    /** The device default configuration. */
    public FlaggedPreset buildPreset() {
        return new FlaggedPreset(ServiceUtil.getDefaultAudioSource(), ServiceUtil.getDefaultAudioMethod(),
                ServiceUtil.getDefaultLoudnessLevel());
    }

    /** The configuration the recorder uses now. */
    public FlaggedPreset getActiveConfig() {
        return new FlaggedPreset(ServiceUtil.getAudioSource(context), ServiceUtil.getAudioMethod(context),
                ServiceUtil.getLoudnessLevel(context));
    }

    /** Resets the voice-call test's own state; the chosen source and method stay. */
    public void resetVoiceCallTest() {
        ServiceUtil.setBoolPref(context, "audio-source-voice-call-enabled", false);
        ServiceUtil.setBoolPref(context, "audio-source-voice-call-test-done", false);
        ServiceUtil.setIntPref(context, "audio-source-voice-call-test-counter", 0);
    }

    public int getPresetCount() {
        return presets.size();
    }

    public Preset getPreset(int index) {
        return presets.get(index);
    }

    public int getSavedPresetIndex() {
        return Integer.parseInt(ServiceUtil.getStringPref(context, "presets_list", "0"));
    }

    public void selectPreset(int index) {
        ServiceUtil.setStringPref(context, "presets_list", String.valueOf(index));
    }

    public Preset getCurrentPreset() {
        return getPreset(getSavedPresetIndex());
    }

    public void applyPreset(Preset preset) {
        ServiceUtil.setStringPref(context, "audio_source_presets", String.valueOf(preset.getAudioSource()));
        ServiceUtil.setStringPref(context, "audio_method_presets", String.valueOf(preset.getAudioMethod()));
        ServiceUtil.setIntPref(context, "loudness_level_presets", preset.getLoudness());
        ServiceUtil.setIntPref(context, "delay_call_in_presets", ServiceUtil.getDefaultDelayCall(context, 0));
        ServiceUtil.setIntPref(context, "delay_call_out_presets", ServiceUtil.getDefaultDelayCall(context, 1));
    }

    public void applyDefaultPreset() {
        applyPreset(getPreset(0));
    }
}
