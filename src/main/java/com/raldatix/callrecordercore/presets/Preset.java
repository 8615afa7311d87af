/*
 * An immutable value of three ints, fixed in the constructor without any range check and only read
 * back by the getters; PresetStore.applyPreset copies each into its "_presets" preference.
 */
package com.raldatix.callrecordercore.presets;

/**
 * One recorder configuration: audio source, recording method and loudness.
 */
public class Preset {

    private final int audioSource;
    private final int audioMethod;
    private final int loudness;

    public Preset(int audioSource, int audioMethod, int loudness) {
        this.audioSource = audioSource;
        this.audioMethod = audioMethod;
        this.loudness = loudness;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getAudioMethod() {
        return audioMethod;
    }

    public int getLoudness() {
        return loudness;
    }
}
