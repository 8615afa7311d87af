/*
 * Builds a SoundRecorder for a file format. Formats routed to the high-level path get a
 * HighLevelRecorder. wav and low-level formats get a RawAudioRecorder at the format's sample rate,
 * and if construction fails, the same build is retried at each lower rate in SAMPLE_RATES until
 * one succeeds. null comes back for an unknown high-level format or when every rate fails.
 */
package com.raldatix.audio.recorder;

import android.content.Context;
import android.util.Log;

public class SoundRecorderFactory {

	/**
	 * Fallback rates, highest first; only entries below the failed rate are tried.
	 */
	private static final int[] SAMPLE_RATES = new int[] { 44100, 32000, 22050,
			16000, 11025, 8000 };

	private Context context;
	protected RecorderConfig settings;
	private int sampleRate;
	private int bitRate;
	private int audioSource;
	private int audioFormat;
	private int channelConfig;

	public SoundRecorderFactory(Context context, RecorderConfig settings) {
		this.context = context;
		this.settings = settings;

		sampleRate = settings.getSampleRate();
		// Settings hold kbps, so 64 becomes 64000.
		bitRate = settings.getBitRateKbps() * 1000;
		audioSource = settings.getAudioSource();
		audioFormat = settings.getAudioFormat();
		channelConfig = settings.getChannelConfig();
	}

	/**
	 * Each builder constructs a RawAudioRecorder, which throws on a bad rate or format, then
	 * applies the configured gain effect.
	 */
	private SoundRecorder createWavRecorder(int rate) {

		RawAudioRecorder recorder = new RawAudioRecorder("wav",
				audioSource, rate, channelConfig, audioFormat,
				bitRate);
		recorder.setEffect(settings.getEffect());
		return recorder;
	}

	private SoundRecorder createM4aRecorder(int rate, int encoderBitRate) {

		RawAudioRecorder recorder = new RawAudioRecorder("m4a", audioSource,
				rate, channelConfig, audioFormat, encoderBitRate);
		recorder.setEffect(settings.getEffect());
		return recorder;
	}

	private SoundRecorder createAmrRecorder(int rate,
			int encoderBitRate) {

		RawAudioRecorder recorder = new RawAudioRecorder("amr",
				audioSource, rate, channelConfig, audioFormat,
				encoderBitRate);
		recorder.setEffect(settings.getEffect());
		return recorder;
	}

	private SoundRecorder createAacRecorder(int rate, int encoderBitRate) {

		RawAudioRecorder recorder = new RawAudioRecorder("aac",
				audioSource, rate, channelConfig, audioFormat,
				encoderBitRate);
		recorder.setEffect(settings.getEffect());
		return recorder;
	}

	public SoundRecorder createRecorder(String format) {

		// The low-level method selects the low-level path here, as does wav; otherwise amr, 3gp,
		// m4a and aac use HighLevelRecorder and any other format returns null.
		if (!settings.useLowLevelRecorder(format) && !format.equalsIgnoreCase("wav")) {
			if (format.equalsIgnoreCase("amr")
					|| format.equalsIgnoreCase("3gp")
					|| format.equalsIgnoreCase("m4a")
					|| format.equalsIgnoreCase("aac")) {
				Log.d("SoundRecorderFactory", "HIGH level recording");
				return new HighLevelRecorder(settings);
			}

		} else {

			Log.d("SoundRecorderFactory", "LOW level recording");
			if (format.equalsIgnoreCase("wav")) {
				// amr leaves the field as it was; RawAudioRecorder uses 8000 Hz for amr whatever
				// rate it gets.
				sampleRate = settings.getSampleRate();
			} else if (format.equalsIgnoreCase("m4a")||format.equalsIgnoreCase("aac")) {
				sampleRate = settings.getEncoderSampleRate();
			}

			bitRate = settings.getBitRateKbps() * 1000;

			try {
				if (format.equalsIgnoreCase("wav")) {

					return createWavRecorder(sampleRate);

				} else if (format.equalsIgnoreCase("m4a")) {
					return createM4aRecorder(sampleRate, bitRate);

				} else if (format.equalsIgnoreCase("aac")) {
					return createAacRecorder(sampleRate, bitRate);

				} else {
					// Any other format on this path, not only amr, gets an AMR recorder.
					Log.d("SoundRecorderFactory", "New AMR output!!!!!");
					return createAmrRecorder(sampleRate, bitRate);

				}

			} catch (Exception e1) {
				// Exception also catches the checked exceptions RawAudioRecorder rethrows
				// undeclared, such as the codec's IOException.
				Log.e("ERROR",
						String.format(
								"RawRecorder Initialization failed for sample rate %s",
								sampleRate), e1);

				// Retry with each lower supported sample rate
				for (int i = 0; i < SAMPLE_RATES.length; i++) {
					// 48000 failing tries 44100, then 32000 and so on down to 8000, returning the
					// first that builds; a failure at 8000 tries nothing.
					if (SAMPLE_RATES[i] < sampleRate) {
						int fallbackRate = SAMPLE_RATES[i];
						try {

							if (format.equalsIgnoreCase("wav")) {
								return createWavRecorder(fallbackRate);
							} else if (format.equalsIgnoreCase("m4a")) {
								return createM4aRecorder(fallbackRate, bitRate);

							} else if (format.equalsIgnoreCase("aac")) {
								return createAacRecorder(fallbackRate, bitRate);

							} else {
								Log.d("SoundRecorderFactory", "New AMR output!!!!!");
								return createAmrRecorder(fallbackRate, bitRate);

							}
						} catch (Exception e2) {
							Log.e("ERROR",
									String.format(
											"RawRecorder Initialization failed for sample rate %s",
											SAMPLE_RATES[i]), e2);
						}
					}
				}

			}

		}

		// Reached for unknown high-level formats and when every fallback rate failed.
		return null;
	}

}
