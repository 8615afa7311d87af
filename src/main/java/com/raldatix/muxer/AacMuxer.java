/*
 * Writes encoded AAC frames to a file, each preceded by a 7-byte ADTS header built from fixed
 * profile and channel values and the sample-rate index chosen in the constructor. start opens the
 * stream before any writeSample, and stop closes it. Each frame is assembled in one reused buffer
 * before it is written.
 */
package com.raldatix.muxer;

import android.media.MediaCodec;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacMuxer {

  private String path;
  private FileOutputStream output;
  private byte[] frameBuffer;

  /* aac related values */
  private int profile = 2;
  private int sampleRateIndex = 4; // 44100
  private int channelConfig = 1;

  private static final int[] SAMPLE_RATES = {
       96000, 88200, 64000, 48000,
       44100, 32000, 24000, 22050,
       16000, 12000, 11025, 8000, 7350
  };

  /**
   * Returns the table position of an exact rate, so 44100 gives 4; a rate that is not listed
   * throws.
   */
  private int findSampleRateIndex(int sampleRate) {
    for (int i = 0; i < SAMPLE_RATES.length; i++) {
      if (SAMPLE_RATES[i] == sampleRate)
        return i;
    }

    throw new IllegalArgumentException(String.format("Sample rate %s not supported", sampleRate));
  }

  public AacMuxer(String outPath, int outputBytes, int sampleRate) {
    path = outPath;
    // allocate buffer large enough to hold the entire audio frame and 7 additional adts header bytes
    frameBuffer = new byte[outputBytes + 7];
    sampleRateIndex = findSampleRateIndex(sampleRate);
  }

  public void start() {
    try {
      Log.i("AACMuxer", "Writing file " + path);
      output = new FileOutputStream(path);
      writeHeader();
    } catch(IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  public void stop() {
    try {
      if (output != null)
        output.close();
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  private void writeHeader() {}

  public void writeSample(int streamIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
    try {
      // prepend the 7-byte ADTS header to the frame
      writeAdtsHeader(frameBuffer, bufferInfo.size + 7);
      // The encoded frame must fit within the outputBytes given to the constructor, or this copy
      // runs past frameBuffer and throws.
      buffer.get(frameBuffer, 7, bufferInfo.size);
      output.write(frameBuffer, 0, bufferInfo.size + 7);
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  private void writeAdtsHeader(byte[] header, int frameSize) {
    // ADTS header is 7 bytes long
    header[0] = (byte)0xFF; // syncword byte 0 (all bits 1)
    header[1] = (byte)0xF9; // syncword low bits, MPEG-2, no CRC
    // With profile 2, index 4 and one channel, this byte is (1 << 6) + (4 << 2) + 0 = 0x50.
    header[2] = (byte)(((profile - 1) << 6) + (sampleRateIndex << 2) + (channelConfig >> 2));
    // frameSize includes the header and spans 13 bits: the top 2 bits go here, 8 go in byte 4 and
    // the low 3 go in byte 5. For a size of 378, bytes 3 to 5 are 0x40, 47 and 95.
    header[3] = (byte)(((channelConfig & 3) << 6) + (frameSize >> 11));
    header[4] = (byte)((frameSize & 0x7FF) >> 3);
    header[5] = (byte)(((frameSize & 0x7) << 5) + 0x1F);
    header[6] = (byte)0xFC;
  }

  // rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
