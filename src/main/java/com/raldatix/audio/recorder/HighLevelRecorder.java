/*
 * Records straight to a file through MediaRecorder, choosing container and encoder from the path's
 * extension and taking source, AAC sample rate and bit rate from RecorderConfig. start releases
 * any previous recorder, configures a new one, then prepares and starts it; stop releases it.
 */
package com.raldatix.audio.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

public class HighLevelRecorder implements SoundRecorder {
	private MediaRecorder recorder;
	private long startTime = 0;
	private int audioSource;
	private RecorderConfig settings;

	public HighLevelRecorder(RecorderConfig settings) {
		this.audioSource = settings.getAudioSource();
		this.settings = settings;
	}

	/**
	 * Returns the text after the last dot, or "" for paths under four characters or without a dot:
	 * "rec.M4A" gives "M4A", which start compares ignoring case.
	 */
	private String getExtension(String path) {
		String extension = "";
		if (path.length() < 4) {
			return extension;
		} else {

			int index = path.lastIndexOf('.');
			if (index < 0) {
				return extension;
			} else {
				extension = path.substring(index + 1);
			}
		}
		return extension;
	}

	@Override
	public boolean start(String outputPath) {
		boolean started = true;
		if (recorder != null) {
			stop();
		}

		String extension = getExtension(outputPath);

		recorder = new MediaRecorder();

		// MediaRecorder needs the source set before the output format, and the format before the
		// encoder; amr and 3gp set no sampling or bit rate.
		if (extension.equalsIgnoreCase("amr")) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			recorder.setOutputFile(outputPath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else if (extension.equalsIgnoreCase("3gp")) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(outputPath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else if (extension.equalsIgnoreCase("m4a")) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(outputPath);
			recorder.setAudioSamplingRate(settings.getEncoderSampleRate());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Settings give kbps, so 128 becomes 128000 bps.
			recorder.setAudioEncodingBitRate(settings.getBitRateKbps() * 1000);

		} else if (extension.equalsIgnoreCase("aac")) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			recorder.setOutputFile(outputPath);
			recorder.setAudioSamplingRate(settings.getEncoderSampleRate());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(settings.getBitRateKbps() * 1000);

		}

		try {
			recorder.prepare();
			recorder.start();
			startTime = new Date().getTime();
		} catch (IOException e) {
			// After a failed prepare the recorder is released and start returns false.
			Log.e("ERROR", "prepare() failed", e);
			stop();
			started = false;
		}

		return started;
	}

	@Override
	public void stop() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	@Override
	public int getAudioSessionId() {
		// No session is exposed here; -1 is the same no-session value RawAudioRecorder returns.
		return -1;
	}

}
