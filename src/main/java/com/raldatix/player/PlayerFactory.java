/*
 * Chooses an AudioPlayer from the audio-player-impl preference and defaults to SimplePlayer.
 */
package com.raldatix.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PlayerFactory {

  private Context context;

  public PlayerFactory(Context context) {
    this.context = context;
  }

  private String getPlayerImpl() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString("audio-player-impl", "player-simple");
  }

  public AudioPlayer createPlayer() {
    switch (getPlayerImpl()) {
      case "player-custom":
        // Below Jelly Bean this case falls through to default, so player-custom on older devices,
        // and any other value, yields SimplePlayer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          return new CustomPlayer();
      default:
        return new SimplePlayer();
    }
  }
}
