/*
 * Stand-in for the Google Mobile Ads banner view (AdView). Ads need Google's servers, so a loaded
 * "ad" is a plain placeholder: a grey bar labelled "Ad" of the requested height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class e_2 extends TextView {
    private d_2 size = d_2.g;

    public e_2(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdSize(d_2 size) {
        this.size = size;
    }

    public void setAdUnitId(String id) {
    }

    /** Loads an ad: shows the placeholder. */
    public void a(c_2 request) {
        setText("Ad");
        setHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    /** Resumes. */
    public void a() {
    }

    /** Pauses. */
    public void b() {
    }

    /** Destroys. */
    public void c() {
        setText("");
    }
}
