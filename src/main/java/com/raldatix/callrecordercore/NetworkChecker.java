/*
 * Decides whether a network action may run now. runIfAllowed reads the "cloud_mobile_net_warn"
 * preference and the connection state, then either runs the given Runnable directly or shows a
 * warning dialog whose Yes button runs it. The dialog is built once and cached, so the latest
 * Runnable is kept in a field that the Yes handler reads when clicked. Toggling the dialog's mute
 * box writes the inverse value back to the same preference.
 */
package com.raldatix.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.raldatix.callrecorder.R;

public class NetworkChecker {
    private ConnectivityManager connectivity;
    private Context context;
    private MutableDialog warningDialog;
    private Resources resources = null;
    private SharedPreferences prefs;
    private Runnable onContinue;

    /**
     * Constructor takes reference to a context as an argument to
     * access resources, preferences and system services.
     *
     * @param context Context
     */
    public NetworkChecker(Context context) {
        this.context = context;
        resources = context.getResources();
        connectivity = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Check if WiFi is connected or not
     *
     * @return Returns TRUE if device is connected to WiFi and FALSE if device
     * is not connected to WiFi.
     */
    public boolean isWifiConnected() {
        // A missing network of this type counts as not connected.
        final NetworkInfo activeNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return activeNetwork != null ? activeNetwork.isConnected() : false;
    }

    /**
     * Check if mobile network is connected or not
     *
     * @return Returns TRUE if device is connected to mobile network and FALSE
     * if device is not connected to mobile network.
     */
    public boolean isMobileConnected() {
        final NetworkInfo activeNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return activeNetwork != null ? activeNetwork.isConnected() : false;
    }

    /**
     * Build Warning Dialog.
     *
     * @return Returns a dialog with Yes/No buttons which could be shown
     * by calling show() at any time. It asks user if we want to continue
     * action over cellular network.
     */
    private Dialog buildWarningDialog() {
        // Built lazily once per checker and reused later, so its buttons always act on the current
        // onContinue field.
        if (warningDialog == null) {
            warningDialog = new MutableDialog(this.context);
            warningDialog.setMuteLabel(resources.getString(R.string.dont_show_again));
            warningDialog.setMessage(resources
                    .getString(R.string.you_seem_connected_mobile_continue));
            warningDialog.setTitle(resources.getString(R.string.warnning));
            warningDialog.setOkButton(resources.getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs whatever Runnable the most recent runIfAllowed stored, not the one
                    // present when the dialog was built.
                    onContinue.run();
                }
            });
            warningDialog.setCancelButton(resources.getString(R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing
                }
            });
            warningDialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor editor = prefs.edit();
                    // Stored inverted: ticking the "don't show again" box writes false, which
                    // stops the mobile warning in runIfAllowed.
                    editor.putBoolean("cloud_mobile_net_warn",!isChecked);
                    editor.commit();
                }
            });
        }
        return warningDialog;
    }

    /**
     * Checks if action is allowed with current network type.
     *
     * @param onContinue A Runnable object with an action which have to be executed if conditions allow to do that.
     */
    public void runIfAllowed(Runnable onContinue) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean warnOnMobile = prefs.getBoolean("cloud_mobile_net_warn", true);
        // Stored before any branch so the cached dialog's Yes button sees this call's action.
        this.onContinue = onContinue;
        // With warnings on and mobile connected, the dialog is shown. Otherwise any mobile or WiFi
        // connection runs the action directly. With neither connected the dialog is shown as well,
        // and Yes still runs the action.
        if (warnOnMobile && isMobileConnected()) {
            buildWarningDialog().show();
        } else {
            if (isMobileConnected() || isWifiConnected()) {
                onContinue.run();
            } else {
                buildWarningDialog().show();
            }
        }
    }
}
