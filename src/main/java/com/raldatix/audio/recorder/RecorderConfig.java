package com.raldatix.audio.recorder;

import android.content.Context;
import android.media.AudioFormat;

import com.raldatix.callrecordercore.ServiceUtil;

/**
 * The recorder settings: source, method and loudness from the app's settings; rates, bit rate and
 * channels are fixed (16-bit mono, which the gain and the AAC framing expect).
 */
public class RecorderConfig {

    private final Context context;

    public RecorderConfig(Context context) {
        this.context = context;
    }

    public int getSampleRate() {
        return 44100;
    }

    public int getEncoderSampleRate() {
        return 44100;
    }

    public int getBitRateKbps() {
        return 64;
    }

    public int getAudioSource() {
        return ServiceUtil.getAudioSource(context);
    }

    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getChannelConfig() {
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /** Gain in dB, 0 for none. */
    public int getEffect() {
        return ServiceUtil.getLoudnessLevel(context);
    }

    /** True for the AudioRecord (low-level) path: any method other than 1. */
    public boolean useLowLevelRecorder(String format) {
        return ServiceUtil.getAudioMethod(context) != 1;
    }
}
