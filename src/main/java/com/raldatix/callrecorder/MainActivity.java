/*
 * Adds a banner ad to the core main screen and ties it to the activity lifecycle. onCreate,
 * through loadAd, builds the banner inside adContainer1 and requests an ad. onPause and onResume
 * pass to the banner through pauseAds and resumeAds, and onDestroy removes and tears it down. Here those hooks act only on adView, which is null before onCreate and after teardown, so
 * each one checks it first.
 */
package com.raldatix.callrecorder;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends com.raldatix.callrecordercore.MainActivity {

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
            // Cleared even when removal throws, so the later hooks skip the banner.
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
            // A NullPointerException or NoClassDefFoundError from the ad request is ignored, so
            // the screen still opens when loading fails.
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
