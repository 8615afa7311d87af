/*
 * Adds a banner ad to the core recording list screen and ties it to the lifecycle. loadAd, run
 * from onCreate, adds the banner to adContainer1 and requests an ad. pauseAds and resumeAds,
 * called from onPause and onResume, pause and resume it, and destroyAds in onDestroy removes it
 * and releases it. Each hook first checks adView for null, because it is unset before onCreate and
 * after teardown.
 */
package com.raldatix.callrecorder;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class RecordingListActivity extends com.raldatix.callrecordercore.RecordingListActivity {

    private AdView adView;

    public void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroyAds() {
        if (adView != null) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer1);
            try {
                adContainer.removeView(adView);
                adView.destroy();
            } catch (NullPointerException e) {
            }
            // Set to null even if removal throws, so later pause and resume calls do nothing.
            adView = null;
        }
    }

    private void loadAd() {
        PreferenceManager.getDefaultSharedPreferences(this);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-9947720067655895/5212476737");
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer1);
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        try {
            // Failures from the ad request are ignored, so the list screen keeps working without
            // an ad.
            adView.loadAd(adRequest);
        } catch (NullPointerException e) {
        } catch (NoClassDefFoundError e) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadAd();
    }

    @Override
    public void onPause() {
        pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAds();
    }

    @Override
    public void onDestroy() {
        destroyAds();
        super.onDestroy();
    }
}
