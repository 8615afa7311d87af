/*
 * A recording service variant that reports no sensor and stores itself as the shared instance once
 * the base onCreate finishes.
 */
package com.raldatix.callrecorder;

import com.raldatix.callrecordercore.BaseRecordingService;

public class CallRecorderService extends BaseRecordingService {

	@Override
	public boolean hasSensor() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

}
