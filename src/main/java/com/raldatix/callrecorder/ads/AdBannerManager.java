/*
 * Implements RecorderControls as a holder for an ad inside a given container. show builds a
 * fixed-size banner with a default unit id and adds it to the container; hide removes it and
 * releases it; reset and refresh pass to it when one exists. release instead builds a second ad
 * view, sized from the screen width and adSizeType, inside the adMobView child. setVisible and
 * setEnabled switch that child on and off. Only the Activity constructor stores activity and
 * adSizeType, and release's theme lookup needs them.
 */
package com.raldatix.callrecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.controls.RecorderControls;

public class AdBannerManager implements RecorderControls {

    private Context context;
    private ViewGroup container = null;
    private String adUnitId = "";
    private AdView bannerView;
    private SharedPreferences preferences;
    /**
     * 1, 2 or 3 pick the small, medium or large theme attribute and height. 0, which the Context
     * constructor leaves in place, keeps the unit id unchanged and uses height 100.
     */
    private int adSizeType = 0;
    private Activity activity = null;
    private boolean visible = true;


    public AdBannerManager(Activity activity, SharedPreferences preferences, ViewGroup container, int adSizeType) {
        setup(activity, preferences, container);
        this.activity = activity;
        this.adSizeType = adSizeType;
    }

    public AdBannerManager(Context context, SharedPreferences preferences, ViewGroup container) {
        setup(context, preferences, container);
    }

    private void setup(Context context, SharedPreferences preferences, ViewGroup container) {
        this.context = context;
        this.preferences = preferences;
        this.container = container;
    }


    @Override
    public void show() {
        // The fixed id is used only when none is set yet, so an id that release resolved earlier
        // is kept.
        if (adUnitId.isEmpty()) {
            adUnitId = "ca-app-pub-9947720067655895/5212476737";
        }
        bannerView = new AdView(context);
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setAdUnitId(adUnitId);
        container.addView(bannerView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        try {
            bannerView.loadAd(adRequest);
        } catch (NullPointerException e) {
        } catch (NoClassDefFoundError e) {
        }
    }

    @Override
    public void hide() {
        if (bannerView != null) {
            try {
                container.removeView(bannerView);
                bannerView.destroy();
            } catch (NullPointerException e) {
            }
            // With the field null, reset, refresh and a second hide do nothing until show runs
            // again.
            bannerView = null;
        }

    }


    @Override
    public void reset() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    @Override
    public void refresh() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    @Override
    public void release() {
        // With adSizeType 0 the id is not changed and stays empty unless show has already filled
        // it in.
        resolveAdUnitId();
        RelativeLayout view = container.findViewById(R.id.adMobView);
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdSize(adSizeFor(context));
        adView.setAdUnitId(adUnitId);
        view.addView(adView);
        // This request is built without the test device that show adds.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    @Override
    public void setVisible(boolean visible) {
        // The stored flag gates setEnabled: while this view is hidden, enabling it cannot show it
        // again.
        this.visible = visible;
        applyVisibility(visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only when the last setVisible call passed true; otherwise the enabled value is
        // ignored.
        if (visible) {
            applyVisibility(enabled);
        }
    }

    private void applyVisibility(boolean visible) {
        RelativeLayout view = container.findViewById(R.id.adMobView);
        if (visible) {
            // The current state is checked first, so the view is changed only when its visibility
            // really differs.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void resolveAdUnitId() {
        switch (adSizeType) {
            case 1:
                adUnitId = ServiceUtil.resolveThemeAttribute(activity, R.attr.nativeExpressAdIDSmall);
                break;
            case 2:
                adUnitId = ServiceUtil.resolveThemeAttribute(activity, R.attr.nativeExpressAdIDMedium);
                break;
            case 3:
                adUnitId = ServiceUtil.resolveThemeAttribute(activity, R.attr.nativeExpressAdIDLarge);
                break;
            default:
                break;
        }
    }

    private AdSize adSizeFor(Context context) {
        final int maxWidth = 360;
        AdSize size;
        // The screen width in dp is used as the ad width for every type; only the large type caps
        // it.
        int paddedWidth = ServiceUtil.getScreenWidthDp(context);
        switch (adSizeType) {
            case 1:
                size = new AdSize(paddedWidth, 100);
                break;
            case 2:
                size = new AdSize(paddedWidth, 132);
                break;
            case 3:
                int maxHeight = 320;
                // Example: a 411 dp screen gives a large ad of 360 by 320, while a 320 dp screen
                // gives 320 by 320.
                if (paddedWidth > maxWidth) {
                    paddedWidth = maxWidth;
                }
                size = new AdSize(paddedWidth, maxHeight);
                break;
            default:
                size = new AdSize(paddedWidth, 100);
        }
        return size;
    }
}
