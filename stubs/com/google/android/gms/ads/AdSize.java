/*
 * Stand-in for the Google Mobile Ads ad size (AdSize), which no served package holds. Width and
 * height in dp; the predefined SMART_BANNER is the smart banner, full width and 50 dp high here.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
