/*
 * Stand-in for the Google Mobile Ads ad size (AdSize), which no served package holds. Width and
 * height in dp; the predefined "g" is the smart banner, full width and 50 dp high here.
 */
package com.google.android.gms.ads;

public class d_2 {
    public static final d_2 g = new d_2(-1, 50);

    final int width;
    final int height;

    public d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
