/*
 * Stand-in for the Google Mobile Ads native express view, shown as the same plain placeholder as
 * the banner stand-in.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
