/*
 * Groups the app's runtime permission checks and requests into three sets: call recording (audio,
 * phone state, outgoing calls, storage and contacts), cloud (storage and accounts) and storage
 * alone. Each has-method returns true outright below Android M, where permissions are granted at
 * install, and otherwise requires every permission in its set. The ensure-methods do nothing when
 * all are held; otherwise they collect rationale text for permissions the system says need
 * explaining and either show PermissionRationaleDialog or request at once. Request codes 43, 44,
 * 45 and 46 tie a dialog back to the matching request call when its OK button is pressed.
 */
package com.raldatix.callrecordercore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

public class PermissionChecker {

    /**
     * Same as hasAllPermissions except that READ_CONTACTS is not required.
     */
    public static boolean hasCallRecordingPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }


    /**
     * Checks exactly the six permissions that requestCallPermissions asks for, so
     * ensureCallPermissions stops only once all of them are granted.
     */
    public static boolean hasAllPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gates contact import in AbsContactListActivity.tryImportContact.
     */
    public static boolean hasContactsPermission(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 45 matches the rationale dialog branch that calls this after OK; results arrive
     * in the activity's permission callback.
     */
    private static void requestCallPermissions(Activity activity) {
        ActivityCompat.requestPermissions
                (
                        activity,
                        new String[]
                                {
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_CONTACTS
                                },
                        45
                );
    }

    public static void ensureCallPermissions(AppCompatActivity activity) {
        // Returns at once when nothing is missing, so no dialog or request occurs.
        if (hasAllPermissions(activity)) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // True only if at least one missing permission should be explained, according to
        // shouldShowRequestPermissionRationale.
        boolean shouldJustify = appendCallRationale(activity, builder);

        // When there is rationale text, the request waits until the user presses OK in the
        // non-cancelable dialog; otherwise the system prompt appears directly.
        if (shouldJustify) {
            PermissionRationaleDialog.newInstance(45, builder.toString()).show(activity.getSupportFragmentManager(), "initial-permisions");
        } else {
            requestCallPermissions(activity);
        }
    }

    public static boolean hasCloudPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

    }


    /**
     * Appends one paragraph per permission group that needs explaining, each followed by a blank
     * line, and returns whether anything was appended. Granted permissions, and those for which
     * the system asks no rationale, add nothing. Below Android M the builder is left untouched and
     * the result is false.
     */
    private static boolean appendRationale(Activity activity, StringBuilder builder, String... permissions) {
        boolean result = false;
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            boolean hasStorageRationale = false;
            boolean hasPhoneRationale = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        switch (permission) {
                            case Manifest.permission.READ_PHONE_STATE:
                            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                                // Phone state and outgoing calls share one text, and the flag
                                // keeps it from appearing twice: when both are missing, only one
                                // paragraph is added.
                                if (!hasPhoneRationale) {
                                    builder.append(activity.getString(R.string.rationale_permission_phone)).append("\n").append("\n");
                                    result = true;
                                    hasPhoneRationale = true;
                                }
                                break;
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                // Read and write storage likewise share a single paragraph.
                                if (!hasStorageRationale) {
                                    builder.append(activity.getString(R.string.rationale_permission_storage)).append("\n").append("\n");
                                    hasStorageRationale = true;
                                    result = true;
                                }
                                break;
                            // Accounts, contacts and audio each appear at most once in any
                            // caller's list, so they need no flag.
                            case Manifest.permission.GET_ACCOUNTS:
                                builder.append(activity.getString(R.string.rationale_permission_get_accounts)).append("\n").append("\n");
                                result = true;
                                break;
                            case Manifest.permission.READ_CONTACTS:
                                builder.append(activity.getString(R.string.rationale_permission_contacts)).append("\n").append("\n");
                                result = true;
                                break;
                            case Manifest.permission.RECORD_AUDIO:
                                builder.append(activity.getString(R.string.rationale_permission_record_audio)).append("\n").append("\n");
                                result = true;
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Lists the same permissions as requestCallPermissions so the explanation covers what will be
     * asked.
     */
    private static boolean appendCallRationale(Activity activity, StringBuilder builder) {
        return appendRationale
                (
                        activity,
                        builder,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS
                );
    }

    /**
     * Matches the set that requestCloudPermissions requests and hasCloudPermissions checks.
     */
    private static boolean appendCloudRationale(Activity activity, StringBuilder builder) {
        return appendRationale
                (
                        activity,
                        builder,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS
                );
    }

    private static boolean appendStorageRationale(Activity activity, StringBuilder builder) {
        return appendRationale
                (
                        activity,
                        builder,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
    }

    /**
     * Request code 43; the rationale dialog also calls this after OK.
     */
    public static void requestCloudPermissions(Activity activity) {
        ActivityCompat.requestPermissions
                (
                        activity,
                        new String[]
                                {
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.GET_ACCOUNTS
                                },
                        43
                );
    }

    /**
     * Gives the same result as hasStoragePermissions.
     */
    public static boolean hasStorageAccess(Context context) {
        return hasStoragePermissions(context);
    }

    /**
     * Type 1 selects the cloud set; any other value falls back to storage only.
     */
    public static boolean hasPermissionsForType(Context context, int type) {
        switch (type) {
            case 1:
                return hasCloudPermissions(context);
            default:
                return hasStorageAccess(context);
        }
    }

    public static void requestStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions
                (
                        activity,
                        new String[]
                                {
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        44
                );
    }

    public static void ensureCloudPermissions(AppCompatActivity activity) {
        if (hasCloudPermissions(activity)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        boolean shouldJustify = appendCloudRationale(activity, builder);
        if (shouldJustify) {
            PermissionRationaleDialog.newInstance(43, builder.toString()).show(activity.getSupportFragmentManager(), "cloud-permisions");
        } else {
            requestCloudPermissions(activity);
        }
    }


    /**
     * Uses the same type mapping as hasPermissionsForType.
     */
    public static void ensurePermissionsForType(AppCompatActivity activity, int type) {
        switch (type) {
            case 1:
                ensureCloudPermissions(activity);
                break;
            default:
                ensureStoragePermissions(activity);
        }
    }

    public static void ensureStoragePermissions(AppCompatActivity activity) {
        if (hasStorageAccess(activity)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        boolean shouldJustify = appendStorageRationale(activity, builder);
        if (shouldJustify) {
            // Uses the same fragment tag as the cloud dialog.
            PermissionRationaleDialog.newInstance(44, builder.toString()).show(activity.getSupportFragmentManager(), "cloud-permisions");
        } else {
            requestStoragePermissions(activity);
        }
    }

    /**
     * When storage is missing, it always shows the rationale with a fixed message rather than
     * asking the system first; code 46 leads to the storage request once OK is pressed.
     */
    public static void ensurePlayStoragePermission(AppCompatActivity activity) {
        if (hasStoragePermissions(activity)) {
            return;
        }
        String message = activity.getString(R.string.rationale_permission_for_play);
        PermissionRationaleDialog.newInstance(46, message).show(activity.getSupportFragmentManager(), "storage-permisions");
    }

    /**
     * Carries the request code and message in its arguments so both survive fragment recreation;
     * it cannot be cancelled, so OK is the only way out.
     */
    public static class PermissionRationaleDialog extends DialogFragment {
        private int requestType;
        private String message;

        public static PermissionRationaleDialog newInstance(int requestType, String message) {
            Bundle args = new Bundle();
            args.putInt("type", requestType);
            args.putString("msg", message);
            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.setCancelable(false);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments here rather than kept from newInstance, so a recreated
            // fragment still has them.
            requestType = getArguments().getInt("type");
            message = getArguments().getString("msg");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permission_request_rationale)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Maps the stored code back to its request: 46 and 44 both ask for
                            // storage permissions, and an unknown code requests nothing.
                            switch (requestType) {
                                case 45:
                                    requestCallPermissions(getActivity());
                                    break;
                                case 43:
                                    requestCloudPermissions(getActivity());
                                    break;
                                case 46:
                                case 44:
                                    requestStoragePermissions(getActivity());
                                    break;
                            }
                        }
                    })
                    .create();
        }
    }
}
