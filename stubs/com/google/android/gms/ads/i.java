/*
 * Stand-in for the Google Mobile Ads native express view, shown as the same plain placeholder as
 * the banner stand-in.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class i extends e_2 {
    public i(Context context) {
        super(context);
    }
}
