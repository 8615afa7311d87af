/*
 * Scales signed PCM samples in place by a factor derived from an integer gain, and clamps each
 * result to the sample's range; 16-bit data is read as little-endian shorts, and any other depth
 * is treated as single signed bytes.
 */
package com.raldatix.gain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class VolumeScaler {

  private int gain;
  private int bitDepth;

  public VolumeScaler(int gain, int bitDepth) {
    this.gain = gain;
    this.bitDepth = bitDepth;
  }

  private boolean isActive() {
    return gain != 0;
  }

  private double computeGainFactor() {
    // The factor is 2 raised to gain / 6.014, so gain 6 gives about 1.997, gain -6 gives about
    // 0.501, and gain 0 gives 1.0.
    return gain != 0 ? Math.pow(2, (double)gain / 6.014) : 1.0;
  }

  private byte scaleByte(byte sample) {
    int ret = sample;
    if (!isActive())
      return (byte)ret;

    // The compound assignment truncates toward zero, so 100 * 1.997 = 199.7 becomes 199 and is
    // then clamped to 127.
    ret *= computeGainFactor();
    if (ret > 127)
      ret = 127;

    if (ret < -128)
      ret = -128;

    return (byte)ret;
  }

  private short scaleShort(short sample) {
    int ret = sample;
    if (!isActive())
      return (short)ret;

    ret *= computeGainFactor();
    if (ret > 32767)
      ret = 32767;

    if (ret < -32768)
      ret = -32768;

    return (short)ret;
  }

  public void applyGain(byte[] pcmSamples) {
    if (bitDepth == 16) {
      // The short view covers length / 2 samples, so a trailing odd byte stays unscaled.
      ShortBuffer sBuffer = ByteBuffer.wrap(pcmSamples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      for (int i = 0; i < sBuffer.limit(); i++)
        sBuffer.put(i, scaleShort(sBuffer.get(i)));
      return;
    }
    for (int i = 0; i < pcmSamples.length; i++)
      pcmSamples[i] = scaleByte(pcmSamples[i]);
  }

  public void applyGain(ShortBuffer pcmSamples) {
    if (bitDepth == 16) {
      for (int i = 0; i < pcmSamples.limit(); i++)
        pcmSamples.put(i, scaleShort(pcmSamples.get(i)));
      return;
    }
  }
}
