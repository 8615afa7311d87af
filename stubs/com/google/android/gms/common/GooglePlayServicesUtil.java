/*
 * Stand-in for Google Play services' availability check. Play services are a service of the
 * phone, not of this app; here they are reported available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int code) {
        return false;
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return null;
    }
}
