/*
 * Reacts to connectivity broadcasts by checking the Wi-Fi and mobile network state. It starts
 * SyncService with action 1 only when exactly one of the two is connected.
 */
package com.raldatix.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldatix.callrecordercore.cloud.SyncService;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean wifiConnected = false;
        boolean mobileConnected = false;

        if (wifi != null) {
            wifiConnected = wifi.isConnected();
        }

        if (mobile != null) {
            mobileConnected = mobile.isConnected();
        }

        // Exactly one network must be connected to start the sync; with both or neither connected
        // nothing starts. A missing NetworkInfo counts as not connected.
        if ((wifiConnected == true && mobileConnected == false)
                || (mobileConnected == true && wifiConnected == false)) {

            Intent i = new Intent(context, SyncService.class);
            i.putExtra("action", 1);
            context.startService(i);

        }

    }
}
