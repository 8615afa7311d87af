package com.raldatix.callrecordercore.presets;

/**
 * A configuration that is in use rather than chosen from the list; its mode is the recording
 * method.
 */
public class FlaggedPreset extends Preset {

    public FlaggedPreset(int audioSource, int audioMethod, int loudness) {
        super(audioSource, audioMethod, loudness);
    }

    public int getMode() {
        return getAudioMethod();
    }
}
