/*
 * Implements AudioPlayer by passing each call to one MediaPlayer created with the object; checked
 * IOExceptions from setDataSource and prepare are rethrown unchecked. setDataSource must come
 * first, because start and seekTo read the stored path.
 */
package com.raldatix.player;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Backed by android.media.MediaPlayer
 */

class SimplePlayer implements AudioPlayer {

  private String dataSource;

  private MediaPlayer mediaPlayer = new MediaPlayer();

  @Override
  public void setDataSource(String source) {
    try {
      dataSource = source;
      mediaPlayer.setDataSource(source);
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public boolean prepare() {
    try {
      mediaPlayer.prepare();
      return true;
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public void start() {
    // For paths ending in aac, playback from a position under 20 ms first jumps to 20 ms; for
    // example, position 0 seeks to 20 before starting.
    if (dataSource.endsWith("aac") && mediaPlayer.getCurrentPosition() < 20) {
      mediaPlayer.seekTo(20);
    }
    mediaPlayer.start();
  }

  @Override
  public void stop() {
    mediaPlayer.stop();
  }

  @Override
  public void pause() {
    mediaPlayer.pause();
  }

  @Override
  public void release() {
    mediaPlayer.release();
  }

  @Override
  public boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  @Override
  public boolean supportsGain() { return false; }

  /**
   * Does nothing, in line with supportsGain returning false.
   */
  @Override
  public void setGain(int value) { }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    // Completion is reported by MediaPlayer itself, which passes its own instance as the argument.
    mediaPlayer.setOnCompletionListener(listener);
  }

  @Override
  public int getDuration() {
    return mediaPlayer.getDuration();
  }

  @Override
  public int getCurrentPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  @Override
  public void seekTo(int ms) {
    if (dataSource.endsWith("aac")) {
      // The same 20 ms floor applies to seeks on such paths: seekTo(5) becomes seekTo(20), while
      // seekTo(500) passes through unchanged.
      if (ms < 20)
        ms = 20;
    }
    mediaPlayer.seekTo(ms);
  }

  @Override
  public int getAudioSessionId() {
    return mediaPlayer.getAudioSessionId();
  }

  @Override
  public void reset() {
    mediaPlayer.reset();
  }

  // rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
