/*
 * Stand-in for the Google Mobile Ads request (AdRequest) and its builder: it carries nothing, as
 * no ad server is reached.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The emulator's test device id. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static class Builder {
        /** Adds a test device. */
        public Builder addTestDevice(String device) {
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
