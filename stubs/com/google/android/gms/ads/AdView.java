/*
 * Stand-in for the Google Mobile Ads banner view (AdView). Ads need Google's servers, so a loaded
 * "ad" is a plain placeholder: a grey bar labelled "Ad" of the requested height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize size = AdSize.SMART_BANNER;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String id) {
    }

    /** Loads an ad: shows the placeholder. */
    public void loadAd(AdRequest request) {
        setText("Ad");
        setHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    /** Resumes. */
    public void resume() {
    }

    /** Pauses. */
    public void pause() {
    }

    /** Destroys. */
    public void destroy() {
        setText("");
    }
}
