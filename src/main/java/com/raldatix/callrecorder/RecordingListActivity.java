/*
 * Adds a banner ad to the core recording list screen and ties it to the lifecycle. loadAd, run
 * from onCreate, adds the banner to adContainer1 and requests an ad. parseIntent and resumeAds,
 * called from onPause and onResume, pause and resume it, and destroyAds in onDestroy removes it
 * and releases it. Each hook first checks adView for null, because it is unset before onCreate and
 * after teardown.
 */
package com.raldatix.callrecorder;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;

public class RecordingListActivity extends com.raldatix.callrecordercore.RecordingListActivity {

    private e_2 adView;

    public void pauseAds() {
        if (adView != null) {
            adView.b();
        }
    }

    public void resumeAds() {
        if (adView != null) {
            adView.a();
        }
    }

    public void destroyAds() {
        if (adView != null) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer1);
            try {
                adContainer.removeView(adView);
                adView.c();
            } catch (NullPointerException e) {
            }
            // Set to null even if removal throws, so later pause and resume calls do nothing.
            adView = null;
        }
    }

    private void loadAd() {
        PreferenceManager.getDefaultSharedPreferences(this);
        adView = new e_2(this);
        adView.setAdSize(d_2.g);
        adView.setAdUnitId("ca-app-pub-9947720067655895/5212476737");
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer1);
        adContainer.addView(adView);

        c_2 adRequest = new c_2.a_2()
                .b(c_2.a).a();

        try {
            // Failures from the ad request are ignored, so the list screen keeps working without
            // an ad.
            adView.a(adRequest);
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
