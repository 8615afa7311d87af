/*
 * Routes the user to the cloud-settings screen that matches the configured storage service, or
 * lets them pick one. Both public entry points build a new CloudService through
 * CloudServiceFactory on each call and branch on its type number and its sign-in or connection
 * state; nothing is kept between calls. When no branch applies, openCloudSettings shows a
 * selection dialog. That dialog's click handler launches the Dropbox screen directly, but checks
 * the SDK level and Google Play services before it launches the Google Drive screen. Every launch
 * goes through ServiceUtil.startActivitySafely with the "Utils" tag.
 */
package com.raldatix.callrecordercore.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.ListAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.CloudServiceAdapter;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

public class CloudUtils {

    /**
     * Returns an empty string when no service is created or the active one reports isSignedIn()
     * false; type 0 maps to "Dropbox" and type 1 to "Google drive".
     */
    public static String getActiveServiceName(Context context) {
        String result = "";

        // A new factory and service are built on every call. A null service fails both checks and
        // leaves the empty result.
        CloudServiceFactory factory = new CloudServiceFactory(context);
        CloudService cloudService = factory.createCloudService();
        if(cloudService != null && cloudService.getServiceType() == 0 && cloudService.isSignedIn())
            result = "Dropbox";
        else if(cloudService != null && cloudService.getServiceType() == 1 && cloudService.isSignedIn())
            result = "Google drive";

        return result;
    }

    public static void openCloudSettings(Context context) {
        // Because the action is null, both login branches are skipped, so only the service-state
        // checks or the selection dialog can apply.
        openCloudSettings(context, null);
    }

    /**
     * Branch order decides the screen: an active service with isSignedIn() wins over a requested
     * login action, which wins over a connected type-0 service; with none of these, the user picks
     * from a dialog.
     */
    public static void openCloudSettings(Context context, String action) {
        // A null context returns before anything else, because both the intent and the fallback
        // dialog need it.
        if(context == null) return;

        // Every branch uses this one intent aimed at CloudSettingsActivity. Only its action and
        // the "auto-login" extra change from branch to branch.
        Intent intent = new Intent(context, CloudSettingsActivity.class);
        CloudService cloudService = new CloudServiceFactory(context).createCloudService();
        if(cloudService != null && cloudService.getServiceType() == 0 && cloudService.isSignedIn()) {
            intent.setAction("com.raldatix.audiorecorder.cloud.DROPBOX");
            ServiceUtil.startActivitySafely(context, intent, "Utils");
        } else if(cloudService != null && cloudService.getServiceType() == 1 && cloudService.isSignedIn()) {
            intent.setAction("com.raldatix.audiorecorder.cloud.GDRIVE");
            ServiceUtil.startActivitySafely(context, intent, "Utils");
        } else if(action != null && action.equals("cloud.dropbox.login")) {
            intent.setAction("com.raldatix.audiorecorder.cloud.DROPBOX");
            intent.putExtra("auto-login", true);
            ServiceUtil.startActivitySafely(context, intent, "Utils");
        } else if(action != null && action.equals("cloud.gdrive.login")) {
            intent.setAction("com.raldatix.audiorecorder.cloud.GDRIVE");
            intent.putExtra("auto-login", true);
            ServiceUtil.startActivitySafely(context, intent, "Utils");
        } else if(cloudService != null && (cloudService.getServiceType() == 0) && cloudService.isConnected()) {
            intent.setAction("com.raldatix.audiorecorder.cloud.DROPBOX");
            intent.putExtra("auto-login", true);
            ServiceUtil.startActivitySafely(context, intent, "Utils");
        } else {
            Dialog dialog = createCloudSelectionDialog(context);
            dialog.show();
        }
    }

    private static Dialog createCloudSelectionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The order of this array must match the icon array and the `which` cases below: position
        // 0 is Dropbox and position 1 is Google Drive.
        final String[] cloudServices = new String[]{
                context.getResources().getString(R.string.dropbox),
                context.getResources().getString(R.string.gdrive)
        };

        builder.setTitle(R.string.select_cloud_service);
        ListAdapter adapter = new CloudServiceAdapter(context,
                R.id.text1,
                cloudServices,
                new Integer[] {R.drawable.dropbox, R.drawable.gdrive32});
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, CloudSettingsActivity.class);
                // A `which` value other than 0 or 1 matches no case, so the click does nothing.
                switch(which) {
                    case 0:
                        intent.setAction("com.raldatix.audiorecorder.cloud.DROPBOX");
                        ServiceUtil.startActivitySafely(context, intent, "Utils");
                        break;
                    case 1:
                        // The availability code is fetched before the SDK check, but it is only
                        // used when the SDK level is 11 or higher.
                        int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                        if(DeviceInfo.getSdkVersion() < 11) {
                            Dialog errorDialog = showGdriveUnsupportedDialog();
                            errorDialog.show();
                        } else if(avail != ConnectionResult.SUCCESS) {
                            // A non-recoverable Play services error shows no dialog and starts no
                            // activity.
                            if(GooglePlayServicesUtil.isUserRecoverableError(avail)) {
                                try {
                                    // The cast to Activity throws when the context is not an
                                    // Activity. The catch block below then logs the error and
                                    // shows the app's own Play services message instead. The
                                    // request code passed here is 0.
                                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(avail, (Activity) context, 0);
                                    errorDialog.show();
                                } catch (Exception e) {
                                    Log.e("Utils", "Failed to display google services error dialog", e);
                                    Dialog errorDialog = showPlayServicesErrorDialog();
                                    errorDialog.show();
                                }
                            }
                        } else {
                            intent.setAction("com.raldatix.audiorecorder.cloud.GDRIVE");
                            ServiceUtil.startActivitySafely(context, intent, "Utils");
                        }
                        break;
                }
            }

            // Both helper dialogs have only an OK button whose listener is empty; tapping an
            // AlertDialog button dismisses the dialog.
            private Dialog showPlayServicesErrorDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.google_play_services_error);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                return builder.create();
            }

            private Dialog showGdriveUnsupportedDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.gdrive_unsupported_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                return builder.create();
            }
        });

        // The dialog is returned without being shown; openCloudSettings shows it.
        return builder.create();
    }
}
