/*
 * Observes settings changes. On each change it compares the music stream volume with that stream's
 * maximum and, when the volume is below the maximum, calls resetLoudness(true) on the context,
 * which must be a PlayerActivityLowLevel. The dialogs create it with a Handler built on the thread
 * that runs onResume.
 */
package com.raldatix.callrecordercore.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

	private Context context = null;
	private AudioManager audioManager;
	private Object lock = null;

	public VolumeObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		lock = new Object();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		// The lock belongs to the instance, so it serializes onChange calls on the same observer
		// only.
		synchronized (lock) {
			int currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	
			// Example: with a maximum of 15, a volume of 15 does nothing and a volume of 14 resets
			// loudness.
			if ( maxVolume > currentVolume ) {
				((PlayerActivityLowLevel)context).resetLoudness(true);
			}
		}
	}
}
