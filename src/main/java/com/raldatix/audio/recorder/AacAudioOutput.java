/*
 * Encodes PCM into AAC LC with a MediaCodec and passes each encoded frame to an AacMuxer that
 * writes the given path. The constructor configures the codec. open starts writer and codec,
 * fetches the buffer arrays and starts this object as a thread whose run loop keeps draining
 * encoder output. write feeds codec input from the caller's thread, so the codec is used from two
 * threads at once. close clears running, joins the drain thread, then stops and releases the codec
 * and stops the writer; open has to come before write or close.
 */
package com.raldatix.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.raldatix.muxer.AacMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AacAudioOutput extends Thread implements AudioOutput {
	private MediaCodec codec;
	private AacMuxer writer;
	private int trackIndex;
	private MediaFormat format;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/**
	 * Microseconds, so each dequeue waits at most 120 ms.
	 */
	private final long timeoutUs = 120000;
	private volatile boolean running;
	private int bytesWritten = 0;
	private long frameCount = 0;
	private int sampleRate;
	private int maxInputSize;

	/**
	 * framesPerBuffer is accepted for a common constructor shape but not read here;
	 * maxInputSize caps the bytes one write() may queue.
	 */
	public  AacAudioOutput(int sampleRateHz, int bitRate, int channelCount, int framesPerBuffer, int maxInputSize) throws IOException {

		this.maxInputSize = maxInputSize;
		sampleRate = sampleRateHz;
		Log.i("AACAudioOutput", "Max Buffer size = " + maxInputSize);
        codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        Log.i("AACAudioOutput", "BitRate = " + bitRate);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	public void open(String path, boolean appendMode) {
		writer = new AacMuxer(path, 2 * 1024, sampleRate);
		trackIndex = 0;
		writer.start();
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		// Set before the thread starts, so a close() that comes first ends the loop.
		running = true;
		// Thread.start may run only once, so an instance can be opened only once.
		start();
	}

	public void close() {
		running = false;
		try {
			// Joining first keeps the drain thread off the codec once it is stopped; the thread
			// exits after its current dequeue, which waits at most timeoutUs.
			join();
		} catch (InterruptedException e) {
			Log.e("AACAudioOutput", "InterruptedException", e);
		} finally {
			codec.stop();
			codec.release();
			codec = null;
			writer.stop();
		}
	}


	public void write(byte[] data, int offset, int length) {

		// If no input buffer frees within timeoutUs, or length is zero, the chunk is dropped and
		// write returns normally; a chunk larger than the input buffer's capacity makes put throw
		// BufferOverflowException.
		int inputIndex = codec.dequeueInputBuffer(timeoutUs);
		if (inputIndex >= 0 && length > 0) {
			ByteBuffer buffer = inputBuffers[inputIndex];
			buffer.clear();
			buffer.put(data, offset, length);
			// Each call is stamped 20 ms after the previous one: the third write, with frameCount
			// 2, gets 40 000 µs.
			codec.queueInputBuffer(inputIndex, 0, length,
					(frameCount++ * 20) * 1000, 0);
			bytesWritten += length;
		}

	}

	public void run() {
		try {
			while (running) {
				drainOutput();
			}
		} catch (IOException e) {
			Log.e("AACAudioOutput", "Failed to consume encoded frame", e);
		}
	}

	public void drainOutput() throws IOException {

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outputIndex = codec.dequeueOutputBuffer(info, timeoutUs);
		if (outputIndex >= 0) {
			ByteBuffer buffer = outputBuffers[outputIndex];
			// Position and limit frame exactly the encoded bytes before the writer reads them.
			buffer.position(info.offset);
			buffer.limit(info.offset + info.size);
			writeEncodedFrame(buffer, info);
			codec.releaseOutputBuffer(outputIndex, false);
			buffer.clear();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			outputBuffers = codec.getOutputBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("AACAudioOutput",
					"Media format is " + codec.getOutputFormat().toString());
		}
	}

	public void writeEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
		if (info.size > 0) {
			writer.writeSample(trackIndex, buffer, info);
		}
	}

}
