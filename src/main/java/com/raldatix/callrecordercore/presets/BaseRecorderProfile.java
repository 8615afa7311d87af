package com.raldatix.callrecordercore.presets;

import android.content.Context;
import android.media.MediaRecorder;

import com.raldatix.callrecordercore.ServiceUtil;

import java.util.Arrays;

/**
 * The recorder profile of an SDK range, holding its predefined configurations. Index 0 is the
 * default; the others pair a source with the high-level (1) or low-level (2) method, MIC and
 * VOICE_COMMUNICATION side by side as the database upgrade maps them.
 */
public abstract class BaseRecorderProfile {

    private final PresetStore presets;

    protected BaseRecorderProfile(Context context) {
        int mic = MediaRecorder.AudioSource.MIC;
        int communication = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        presets = new PresetStore(context.getApplicationContext(), Arrays.asList(
                new Preset(ServiceUtil.getDefaultAudioSource(), ServiceUtil.getDefaultAudioMethod(), 0),
                new Preset(MediaRecorder.AudioSource.VOICE_CALL, 2, 0),
                new Preset(mic, 1, 0),
                new Preset(communication, 1, 0),
                new Preset(mic, 2, 0),
                new Preset(communication, 2, 0),
                new Preset(mic, 2, 10),
                new Preset(communication, 2, 10)));
    }

    public PresetStore getPresets() {
        return presets;
    }
}
