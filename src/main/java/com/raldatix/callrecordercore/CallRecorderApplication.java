/*
 * At startup the application creates an AppInitializer and runs it, then asks it to reapply the
 * language after each configuration change. For that reason onCreate must set the field before any
 * configuration callback uses it.
 */
package com.raldatix.callrecordercore;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class CallRecorderApplication extends Application {

    AppInitializer lifecycleManager;


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        lifecycleManager.applyLanguage(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleManager = new AppInitializer();
        lifecycleManager.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
