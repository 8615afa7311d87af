/*
 * Stand-in for the Google Mobile Ads request (AdRequest) and its builder: it carries nothing, as
 * no ad server is reached.
 */
package com.google.android.gms.ads;

public class c_2 {
    /** The emulator's test device id. */
    public static final String a = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static class a_2 {
        /** Adds a test device. */
        public a_2 b(String device) {
            return this;
        }

        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
