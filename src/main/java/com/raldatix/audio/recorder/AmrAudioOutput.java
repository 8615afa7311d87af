/*
 * Encodes PCM into AMR-NB with a MediaCodec and passes each encoded frame to an AmrMuxer writing
 * the given path. Construction configures the encoder at a fixed 8000 Hz. open starts writer,
 * codec and this thread, whose run loop drains output while write feeds input from the caller's
 * thread. close clears running, joins the loop, then stops and releases the codec and stops the
 * writer.
 */
package com.raldatix.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.raldatix.muxer.AmrMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AmrAudioOutput extends Thread implements AudioOutput {
	private MediaCodec codec;
	private AmrMuxer writer;
	private int trackIndex;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private final long timeoutUs = 120000;
	private volatile boolean running;
	private int bytesWritten = 0;
	private long frameCount = 0;
	MediaFormat format;
	/**
	 * Bit rates in bits per second, ascending; only the last entry, 12200, is used.
	 */
	final int[] bitrateTable = new int[]
			{        4750,
			         5150,
			         5900,
			         6700,
			         7400,
			         7950,
			        10200,
			        12200
			};

	@TargetApi(16)
	public AmrAudioOutput(int sampleRateHz, int bitRate, int channelCount,
			int framesPerBuffer, int maxInputSize) throws IOException {

		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		// The rate is fixed at 8000 Hz, the same rate RawAudioRecorder forces for amr capture.
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, channelCount);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateTable[7]);

		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);

		Log.i("AMRAudioOutput", "BitRate = " + bitrateTable[7]);
		codec.configure(format, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	public void open(String path, boolean appendMode) {
		writer = new AmrMuxer(path);
		trackIndex = 0;
		writer.start();
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		// Set before the thread starts, so a close() that comes first ends the loop.
		running = true;
		start();
	}

	public void close() {
		running = false;
		try {
			join();
		} catch (InterruptedException e) {
			Log.e("AMRAudioOutput", "InterruptedException", e);
		} finally {
			codec.stop();
			codec.release();
			codec = null;
			writer.stop();
		}

	}

	public void write(byte[] data, int offset, int length) {

		// A timeout or a zero length drops the chunk without error.
		int inputIndex = codec.dequeueInputBuffer(timeoutUs);
		if (inputIndex >= 0 && length > 0) {
			ByteBuffer buffer = inputBuffers[inputIndex];
			buffer.clear();
			buffer.put(data, offset, length);
			// Each chunk is stamped 20 ms after the previous, in microseconds: frameCount 5 gives
			// 100 000.
			codec.queueInputBuffer(inputIndex, 0, length,
					(frameCount++ * 20) * 1000, 0);
			bytesWritten += length;
		}
	}

	public void run() {
		try {
			// An IOException from the writer is logged and ends this thread; close still joins and
			// releases normally.
			while (running) {
				drainOutput();
			}
		} catch (IOException e) {
			Log.e("AMRAudioOutput", "Failed to consume encoded frame", e);
		}
	}

	public void drainOutput() throws IOException {

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outputIndex = codec.dequeueOutputBuffer(info, timeoutUs);
		if (outputIndex >= 0) {
			ByteBuffer buffer = outputBuffers[outputIndex];
			buffer.position(info.offset);
			buffer.limit(info.offset + info.size);
			writeEncodedFrame(buffer, info);
			codec.releaseOutputBuffer(outputIndex, false);
			buffer.clear();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// The codec swapped its output buffer array, so later indices must index the new one.
			outputBuffers = codec.getOutputBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("AMRAudioOutput",
					"Media format is " + codec.getOutputFormat().toString());
		}

	}

	public void writeEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
		// Zero-size output buffers carry no data and are not passed to the writer.
		if (info.size > 0) {
			writer.writeSample(trackIndex, buffer, info);
		}
	}

}
