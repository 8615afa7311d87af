/*
 * Captures PCM from an AudioRecord and streams it in chunks to an AudioOutput chosen by file
 * format: wav, m4a, amr or aac. Construction sizes the buffers and builds the AudioRecord and the
 * output. startRecording opens the output and starts a Looper thread that begins recording and
 * owns a Handler. Each period of framesPerBuffer frames, onPeriodicNotification posts message 2,
 * which reads a chunk, applies any gain and writes it. stop posts message 0, which releases the
 * AudioRecord, closes the output and quits the Looper, then joins that thread.
 */
package com.raldatix.audio.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raldatix.gain.VolumeScaler;

import java.io.IOException;
import java.util.Date;

public class RawAudioRecorder implements
		AudioRecord.OnRecordPositionUpdateListener, SoundRecorder {

	private static String TAG = "RawAudioRecorder";

	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private AudioRecord audioRecord;

	private AudioOutput output;
	private String fileFormat;
	private int framesPerBuffer;
	private byte[] buffer;
	private short bitsPerSample;
	private short channelCount;
	private int audioSource;
	private int bufferSizeBytes;
	private boolean recording = false;
	private int bitRate;

	private boolean paused = false;
	private VolumeScaler audioEffect;
	private long startTime;
	private Handler handler;
	private Thread recordingThread;
	private String outputPath;

	public RawAudioRecorder(String format, int audioSource, int sampleRate,
			int channelConfig, int audioFormat, int bitRate) {

		this.channelConfig = channelConfig;
		this.sampleRate = sampleRate;
		if(format.equals("amr")){
			// The AMR encoder runs at 8000 Hz, so capture uses that rate too.
			this.sampleRate=8000;
		}
		this.audioFormat = audioFormat;
		this.fileFormat = format;
		this.audioSource = audioSource;
		this.bitRate = bitRate;
		initialize();
	}

	private void initialize() {
		try {

			// Only 16-bit PCM counts as 16 bits; every other encoding is treated as 8-bit.
			switch (audioFormat) {
			case AudioFormat.ENCODING_PCM_16BIT:
				bitsPerSample = 16;
				break;
			default:
				bitsPerSample = 8;

			}

			switch (channelConfig) {
			case AudioFormat.CHANNEL_IN_MONO:
				channelCount = 1;
				break;
			default:
				channelCount = 2;
			}

			// 20 ms of audio per buffer
			framesPerBuffer = sampleRate * 20 / 1000;
			// The AudioRecord gets room for two chunks: at 44100 Hz, 16-bit mono, 882 frames × 2 ×
			// 2 bytes = 3528 bytes.
			bufferSizeBytes = framesPerBuffer * 2 * bitsPerSample * channelCount
					/ 8;

			if (bufferSizeBytes < AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, audioFormat)) {
				bufferSizeBytes = AudioRecord.getMinBufferSize(sampleRate,
						channelConfig, audioFormat);
				// Raising to the minimum keeps the two-chunk ratio: a 4096-byte minimum for 16-bit
				// mono gives 4096 / 4 = 1024 frames per chunk.
				framesPerBuffer = bufferSizeBytes
						/ (2 * bitsPerSample * channelCount / 8);

			}

			// One chunk, at most half of bufferSizeBytes: 882 frames of 16-bit mono are 1764
			// bytes.
			buffer = new byte[framesPerBuffer * bitsPerSample * channelCount
					/ 8];

			audioRecord = new AudioRecord(audioSource, sampleRate,
					channelConfig, audioFormat, bufferSizeBytes);

			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				// Goes to the catch below, which passes this plain Exception on to the caller.
				throw new Exception();
			}

			audioRecord.setRecordPositionUpdateListener(this);
			audioRecord.setPositionNotificationPeriod(framesPerBuffer);
			if (fileFormat.equalsIgnoreCase("wav")) {
				output = new WavAudioOutput(sampleRate, bitsPerSample,
						channelCount, channelCount);

			} else if (fileFormat.equalsIgnoreCase("m4a")) {
				// bufferSizeBytes becomes the encoder's max input size, at least twice one chunk.
				output = new M4aAudioOutput(sampleRate, bitRate, channelCount,
						framesPerBuffer, bufferSizeBytes);
			} else if (fileFormat.equalsIgnoreCase("amr")) {

				output = new AmrAudioOutput(sampleRate, bitRate, channelCount,
						framesPerBuffer, bufferSizeBytes);
			} else if (fileFormat.equalsIgnoreCase("aac")) {
				output = new AacAudioOutput(sampleRate, bitRate, channelCount,
						framesPerBuffer, bufferSizeBytes);
			} else {
				throw new IllegalArgumentException(fileFormat);
			}

		} catch (Throwable t) {
			// The AudioRecord is released before the error goes on, so a failed output does not
			// hold the microphone. Checked exceptions from the outputs are rethrown without
			// declaring them, so factory callers can catch Exception.
			if (audioRecord != null) {
				audioRecord.release();
			}
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean start(String outputPath) {

		this.outputPath = outputPath;
		return startRecording(this.outputPath, false);
	}

	public boolean startRecording(final String path, final boolean resume) {

		synchronized (this) {
			this.outputPath = path;
			output.open(path, resume);

			recording = true;
			paused = false;
			startTime = new Date().getTime();

			// startRecording still holds the monitor, so this thread's synchronized block waits
			// until wait below releases it.
			recordingThread = new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					synchronized (RawAudioRecorder.this) {
						try {
							audioRecord.startRecording();
							// The chunk read here is never passed to the output.
							audioRecord.read(buffer, 0, buffer.length);
						} finally {
							// In finally, so startRecording is woken even if starting the
							// AudioRecord throws.
							RawAudioRecorder.this.notifyAll();
							Log.d(TAG, "Notify recording started");
						}
						// Created under the lock on this Looper thread, so a waiter woken by
						// notifyAll always sees handler set.
						handler = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {

								case 0:
									// Runs on this thread after any queued read messages; quitting
									// ends Looper.loop so the join in stop returns.
									releaseRecorder();
									Looper.myLooper().quit();
									break;
								case 2:
									RawAudioRecorder.this.readChunk();
									break;
								default:
									break;

								}

							}
						};
					}

					Looper.loop();
				}
			});

			recordingThread.start();

			try {
				Log.d(TAG, "Waiting for recording to start in thread");
				// Waits at most one second and returns true either way; after a timeout handler
				// may still be null, and stop throws until it is set.
				wait(1000);
				Log.d(TAG, "Recording stared - continue");

			} catch (InterruptedException e) {
				Log.d(TAG, "Intrupted");
			}

			return true;
		}

	}

	private void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Log.e("ERROR", "Failed to close stream: ", e);
			}
		}
	}

	public void releaseRecorder() {
		recording = false;
		paused = false;
		// A second call finds audioRecord null and does nothing; closing an encoder output joins
		// its drain thread.
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			closeOutput();
			audioRecord = null;
		}
	}

	@Override
	public void stop() {
		// Only a started recorder has a handler, so stop before start throws
		// IllegalStateException.
		if (handler == null) {
			throw new IllegalStateException();
		}
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);

		try {
			// Returns once message 0 has released everything and the Looper has quit.
			recordingThread.join();
			recordingThread = null;
		} catch (InterruptedException e) {
			Log.e("ERROR", "Error waiting for thread: ", e);
		}
	}

	public void onMarkerReached(AudioRecord recorder) {
	}

	public void setEffect(int effect) {
		// Effect 0 means no gain; the scaler is built with the sample width.
		if (effect != 0) {
			audioEffect = new VolumeScaler(effect, bitsPerSample);
		} else {
			audioEffect = null;
		}

	}

	private void readChunk() {
		if (!recording && !paused) {
			return;
		} else {
			// While paused, data is still read to keep the stream drained but not written; only the
			// bytes a read returns are written.
			int read = audioRecord.read(buffer, 0, buffer.length);

			if (!paused && read > 0) {
				try {

					if (audioEffect != null) {
						audioEffect.applyGain(buffer);
					}
					output.write(buffer, 0, read);
				} catch (IOException e) {

					Log.e("ERROR", "Failed to write to file: ", e);
				}
			}
		}
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {

		final Message message = new Message();
		message.what = 2;
		// Notifications that arrive before the handler exists are dropped.
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public int getAudioSessionId() {
		if (audioRecord != null) {
			return audioRecord.getAudioSessionId();
		} else {
			// After release, audioRecord is null and -1 is returned.
			return -1;
		}

	}

	public AudioRecord getAudioRecord() {
		return audioRecord;
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
