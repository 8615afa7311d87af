/*
 * Playback contract implemented by SimplePlayer, which delegates to MediaPlayer, and by
 * CustomPlayer, which decodes the audio itself.
 */
package com.raldatix.player;

import android.media.MediaPlayer;

public interface AudioPlayer {

  void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

  boolean prepare();

  void start();

  void pause();

  void stop();

  boolean isPlaying();

  void reset();

  void release();

  void setDataSource(String dataSource) throws java.io.IOException;

  void seekTo(int msec);

  int getCurrentPosition();

  int getDuration();

  int getAudioSessionId();

  /**
   * setGain has an effect only where this returns true.
   */
  boolean supportsGain();

  void setGain(int gain);
}
