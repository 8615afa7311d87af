package com.raldatix.audio.recorder;

/**
 * Common control surface for the MediaRecorder-based and AudioRecord-based recorders.
 */
public interface SoundRecorder {

	/**
	 * Start recording into file with given path
	 * 
	 * @param outputPath
	 */
	public abstract boolean start(String outputPath);
	
	
	public abstract void stop();
	
	
	/**
	 * Returns -1 when no session is available.
	 */
	public abstract int getAudioSessionId();

}
