/*
 * Encodes PCM into AAC LC with MediaCodec and writes the frames into an MPEG-4 file through
 * MediaMuxer. The constructor configures the codec and looks up the rate's sampling index, which
 * open uses to build csd-0 before adding the track and starting codec and muxer. write feeds input
 * from the caller's thread while this object's own thread drains output into the muxer until close
 * clears running and joins it.
 */
package com.raldatix.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class M4aAudioOutput extends Thread implements AudioOutput {
	private MediaCodec codec;
	private MediaMuxer muxer;
	private int trackIndex;
	MediaFormat format;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private final long timeoutUs = 120000;
	private volatile boolean running;
	private int bytesWritten = 0;
	private int framesPerBuffer;
	private long frameCount = 0;
	private int sampleRateIndex;
	private int channelCount;
	/**
	 * Order follows the AAC sampling-frequency index, so position 4 is 44100 and 11 is 8000.
	 */
	private static final int[] SAMPLE_RATES = new int[] { 96000, 88200, 64000,
			48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	public M4aAudioOutput(int sampleRateHz, int bitRate, int channelCount,
			int framesPerBuffer, int maxInputSize) throws IOException {
		this.framesPerBuffer = framesPerBuffer;
		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
				sampleRateHz, channelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRateHz);
		Log.i("M4AAudioOutput", "BitRate = " + bitRate);
		codec.configure(format, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		// Unlisted rates such as 44000 throw IllegalArgumentException here; RawAudioRecorder
		// passes it on and the factory can retry at a lower rate.
		sampleRateIndex = indexOfSampleRate(sampleRateHz);
		this.channelCount = channelCount;
	}

	private int indexOfSampleRate(int sampleRate) {
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == sampleRate) {
				return i;
			}
		}
		throw new IllegalArgumentException(String.format(
				"Sample rate %s not supported", sampleRate));
	}

	public void open(String path, boolean appendMode) {

		try {
			muxer = new MediaMuxer(path,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// AudioSpecificConfig: AAC LC, sample rate index, channel count
			ByteBuffer csd = ByteBuffer.wrap(new byte[] { (byte) (0x10 | (sampleRateIndex >> 1)),
	                (byte) (((sampleRateIndex << 7) & 0xFF) | (channelCount << 3))});
			// For 44100 Hz mono, index 4 gives 0x10 | 2 = 0x12, then (4 << 7) & 0xFF = 0 with 1 <<
			// 3 = 0x08, so csd-0 is 0x12 0x08; the index's low bit lands in the second byte's top
			// bit.
			format.setByteBuffer("csd-0", csd);
			// The track has to be added before muxer.start, since MediaMuxer accepts no tracks
			// after it.
			trackIndex = muxer.addTrack(format);

			codec.start();
			muxer.start();

			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			// Set before the thread starts, so a close() that comes first ends the loop.
			running = true;
			start();
		} catch (Throwable e) {
			// Failures, such as the IOException from the MediaMuxer constructor, propagate
			// unchanged although open declares none.
			throw sneakyThrow(e);
		}

	}

	public void close() {
		running = false;
		try {
			join();
		} catch (InterruptedException e) {
			Log.e("M4AAudioOutput", "InterruptedException", e);
		} finally {
			// The muxer is stopped before the codec, after the drain thread has finished writing;
			// the codec is released even when the muxer fails to stop (no sample was written).
			try {
				muxer.stop();
				muxer.release();
			} finally {
				codec.stop();
				codec.release();
				codec = null;
			}

		}

	}

	public void write(byte[] data, int offset, int length) {
		// A timeout or empty chunk is dropped silently; otherwise each chunk is stamped 20 000 µs
		// after the previous.
		int inputIndex = codec.dequeueInputBuffer(timeoutUs);
		if (inputIndex >= 0 && length > 0) {
			ByteBuffer buffer = inputBuffers[inputIndex];
			buffer.clear();
			buffer.put(data, offset, length);
			codec.queueInputBuffer(inputIndex, 0, length,
					(frameCount++ * 20) * 1000, 0);
			bytesWritten += length;
		}
	}

	public void run() {
		// drainOutput declares no exception, so a muxer failure arrives unchecked and ends this
		// thread.
		while (running) {
			drainOutput();
		}
	}

	public void drainOutput() {

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outputIndex = codec.dequeueOutputBuffer(info, timeoutUs);
		if (outputIndex >= 0) {
			ByteBuffer buffer = outputBuffers[outputIndex];
			buffer.position(info.offset);
			buffer.limit(info.offset + info.size);
			writeSample(buffer, info);
			codec.releaseOutputBuffer(outputIndex, false);
			buffer.clear();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// New buffer array from the codec; later indices refer to it.
			outputBuffers = codec.getOutputBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("M4aAudioOutput",
					"Media format is " + codec.getOutputFormat().toString());
		}
	}

	public void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		// The codec config (csd-0) is already in the track format, so it is not written as a sample.
		if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			muxer.writeSampleData(trackIndex, buffer, info);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
