/*
 * Stand-in for the Dropbox sign-in (the OAuth activity of the Dropbox Android SDK), a sign-in
 * service of Dropbox's that is not rebuilt here. Starting the sign-in hands back at once the token
 * set in "dropbox.token" (a system property, "stand-in-token" when unset), which the stand-in
 * server accepts.
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = System.getProperty("dropbox.token", "stand-in-token");
    }

    /** The token of the last completed sign-in, or null. */
    public static String getOAuth2Token() {
        return token;
    }
}
