/*
 * A recording service variant that reports having a sensor and stores itself as the shared
 * instance after the base setup.
 */
package com.raldatix.variant;

import com.raldatix.callrecordercore.BaseRecordingService;

public class ProCallRecorderService extends BaseRecordingService {

    @Override
    public boolean hasSensor() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
