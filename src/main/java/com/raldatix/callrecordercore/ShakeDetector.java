/*
 * Detects shakes from accelerometer events. Each event's change in the summed x+y+z reading since
 * the previous event is compared with the shake_value preference, which falls back to
 * AppSettings.shakeThreshold. Three readings above that threshold, with no gap of 700 ms or more
 * after the last one, vibrate the device for 200 ms, call the listener and restart the count. A
 * listener must be set before a shake can complete.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceManager;

public class ShakeDetector implements SensorEventListener {

	public interface ShakeListener {
		public void onShake();
	};
	
	private ShakeListener listener;

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

    private Context context;
	private SharedPreferences prefs;

    private final int requiredShakes = 3;
	private final int shakeWindowMs = 700;
	private final int shakeGapMs = 200;

    private long eventTimeMs = 0;
    private long deltaMs = 0;
    private long lastCheckMs = 0;
    private long lastShakeMs = 0; 
	
	private float accelX = 0;
	private float accelY = 0;
	private float accelZ = 0;
    private float prevX = 0;
    private float prevY = 0;
    private float prevZ = 0;
    private float shakeMagnitude = 0;
    private int shakeCount = 0;
	
	public ShakeDetector(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    public void onSensorChanged(SensorEvent event) {
        eventTimeMs = System.currentTimeMillis();
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

        // The first event only records a baseline time and reading.
        if (lastCheckMs == 0) {
        	lastCheckMs = eventTimeMs;
        	lastShakeMs = eventTimeMs;
        	prevX = accelX;
        	prevY = accelY;
        	prevZ = accelZ;
        } else {
        	deltaMs = eventTimeMs - lastCheckMs; 
        	// An event with the same millisecond timestamp is skipped entirely, leaving the
        	// baseline unchanged.
        	if (deltaMs > 0) {
        		// Example: a previous reading of (0, 9.8, 0) and a new one of (5, 12, 3) give |20
        		// - 9.8| = 10.2, below the default threshold of 20.
        		shakeMagnitude = Math.abs(accelX + accelY + accelZ - prevX - prevY - prevZ);
                if (Float.compare(shakeMagnitude, (float)prefs.getInt("shake_value", AppSettings.shakeThreshold)) > 0) {
                	shakeCount += 1;
                	if (shakeCount >= requiredShakes) {
	                	shakeCount = 0;
	                	Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	                    vibrator.vibrate(200);
	                	listener.onShake();
                	}
                	lastShakeMs = eventTimeMs;
                }
                
                // If 700 ms pass without a strong reading, the partial count is dropped, so slow
                // repeated movements never add up to a shake.
                if ((eventTimeMs - lastShakeMs) >= shakeWindowMs) {
                	shakeCount = 0;
                }
                
                prevX = accelX;
                prevY = accelY;
                prevZ = accelZ;
	        	lastCheckMs = eventTimeMs;
        	}
        }
    }
}
