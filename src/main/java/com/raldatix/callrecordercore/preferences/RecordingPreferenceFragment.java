/*
 * Manages recording storage settings: the inbox recording limit, internal or external storage, and
 * the recording folder. A change to the limit or to storage may open a confirmation dialog instead
 * of taking effect at once. The dialog's Yes and Cancel handlers then apply or undo that choice.
 * The chosen folder comes back from a directory picker through onActivityResult under request code
 * 2432. applyStorageChoice and resetToInternalStorage keep the path item, the storage list summary
 * and the stored "recording_sd" flag in step, where "0" means internal and "1" external.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.DirectoryPicker;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

public class RecordingPreferenceFragment extends BasePreferenceFragment {

    /**
     * The two limit values that onSettingChanged and validateInboxLimit treat as gated behind
     * AppSettings.isProPromoDue.
     */
    private final String[] inboxLimits = {"500", "1000"};

    private ListPreference inboxLimitPref = null;
    private ListPreference recordingSdPref = null;
    private Preference recordingPathPref = null;
    private Preference resetPathPref = null;
    private DeviceInfo deviceInfo = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        inboxLimitPref = (ListPreference)prefScreen.findPreference("inbox_max_rec_limit");
        inboxLimitPref.setOnPreferenceChangeListener(RecordingPreferenceFragment.this);
        // Runs the summary rule once for the current value, so the screen opens with the right
        // summary.
        onSettingChanged("inbox_max_rec_limit", inboxLimitPref.getValue());

        recordingSdPref = (ListPreference) prefManager.findPreference("recording_sd");
        recordingPathPref = prefManager.findPreference("recording_path");
        resetPathPref = prefManager.findPreference("reset_recording_path");
        recordingPathPref.setOnPreferenceClickListener(this);
        recordingPathPref.setSummary(sharedPreferences.getString("recording_path", ServiceUtil.recordingsDir));
        resetPathPref.setOnPreferenceClickListener(this);

        setupPreferences();
    }

    private void setupPreferences() {
        // Stored as a string; a missing value defaults to "0" (internal), and a non-numeric one
        // would make parseInt throw.
        int mode = Integer.parseInt(sharedPreferences.getString("recording_sd", String.valueOf(0)));

        // With external storage, the list is filled with internal/external labels mapped to
        // "0"/"1", and the saved mode is applied. Without it, a saved external choice is forced
        // back to internal and the list is removed from the storage screen.
        if (ServiceUtil.hasExternalStorage(context)) {
            CharSequence[] entries = {res.getString(R.string.internal), res.getString(R.string.external)};
            CharSequence[] entryValues = {String.valueOf(0), String.valueOf(1)};
            if (recordingSdPref != null) {
                recordingSdPref.setOnPreferenceChangeListener(this);
                recordingSdPref.setEntries(entries);
                recordingSdPref.setEntryValues(entryValues);

                applyStorageChoice(mode);
            }
        }
        else {
            if (mode == 1) {
                recordingPathPref.setSummary(ServiceUtil.getStringPref(context, "recording_path", ServiceUtil.recordingsDir));
                resetToInternalStorage();
            }

            PreferenceScreen storageScreen = (PreferenceScreen) findPreference("storage_screen");
            storageScreen.removePreference(recordingSdPref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);
        boolean result = true;
        if (lastKey.equals("inbox_max_rec_limit")) {
            result = validateInboxLimit(newValue);
        }
        else if (lastKey.equals("recording_sd")){
            int flag = Integer.parseInt(newValue.toString());
            if (flag == 0) {
                applyStorageChoice(flag);
            }
            else {
                showConfirmDialog(ConfirmAction.external_sd_warning);
            }
        }

        return result;
    }

    /**
     * Flag 0 enables the custom path item and shows the saved path. Any other flag disables it and
     * shows the external recordings path. If that path is null, nothing on screen changes.
     */
    private void applyStorageChoice(int flag) {
        if (flag == 0) {
            if (recordingPathPref != null) {
                recordingPathPref.setEnabled(true);
                recordingPathPref.setSummary(ServiceUtil.getStringPref(context, "recording_path", ServiceUtil.recordingsDir));
            }
            if (recordingSdPref != null) {
                recordingSdPref.setSummary(res.getString(R.string.internal));
            }
        }
        else {
            String recordingsPath = ServiceUtil.getExternalRecordingsPath(context);
            if (recordingsPath != null) {
                if (recordingPathPref != null) {
                    recordingPathPref.setEnabled(false);
                    recordingPathPref.setSummary(recordingsPath);
                }
                if (recordingSdPref != null) {
                    recordingSdPref.setSummary(res.getString(R.string.external));
                }
            }
        }
    }

    /**
     * Writes "0" both through the list preference and directly into the stored settings, so the
     * summary, the list value and the stored flag agree.
     */
    private void resetToInternalStorage(){
        recordingPathPref.setEnabled(true);
        recordingSdPref.setSummary(res.getString(R.string.internal));
        recordingSdPref.setValue(String.valueOf(0));
        ServiceUtil.setStringPref(context, "recording_sd", String.valueOf(0));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (lastKey.equals("recording_path")) {
            // 2432 must match the request code checked in onActivityResult, or the picked folder
            // is ignored.
            startActivityForResult(new Intent(getActivity(), DirectoryPicker.class), 2432);
        }
        else if (lastKey.equals("reset_recording_path")) {
            showConfirmDialog(ConfirmAction.resetrecordingspath);
        }

        return false;
    }

    @Override
    protected void onSettingChanged(String key, String value) {
        boolean availableInFreeVersion = false;

        if (key.equals("inbox_max_rec_limit")) {
            if (value.equals(inboxLimits[0]) || value.equals(inboxLimits[1])) {
                availableInFreeVersion = true;
            }
            if(AppSettings.isProPromoDue(getActivity()) || !availableInFreeVersion) {
                prefManager.findPreference("inbox_max_rec_limit").setSummary(value);
            }
        }
    }

    @Override
    protected void showConfirmDialog(ConfirmAction action) {
        showConfirmDialog(action, null);
    }

    private void showConfirmDialog(final ConfirmAction action, final Object data) {
        // The builder and dialogMessage are inherited fields, overwritten on each call.
        // previousLimit is read when the dialog is built, before the pending change is stored, so
        // it still holds the old limit that Cancel restores.
        builder = new AlertDialog.Builder(getActivity());
        final String previousLimit = sharedPreferences.getString("inbox_max_rec_limit", "100");

        switch(action) {
            case resetrecordingspath:
                dialogMessage = res.getString(R.string.are_you_sure_reset_recordings_path);
                break;
            case decrease_inbox_size_warning:
                dialogMessage = res.getString(R.string.decrease_inbox_size_warning);
                break;
            case external_sd_warning:
                dialogMessage = res.getString(R.string.external_sd_warning);
                break;
            default:
                break;
        }

        // setCancelable(false) means the dialog can only close through Yes or Cancel, so one of
        // the apply or rollback branches always runs.
        builder.setMessage(dialogMessage).setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch(action){
                            case resetrecordingspath:
                                // Resetting restores the default recordings folder both in the
                                // summary and in the stored setting, then forces internal storage.
                                recordingPathPref.setSummary(ServiceUtil.recordingsDir);
                                ServiceUtil.setStringPref(context, "recording_path", ServiceUtil.recordingsDir);
                                resetToInternalStorage();
                                break;
                            case decrease_inbox_size_warning:
                                saveInboxLimit(data);
                                break;
                            case external_sd_warning:
                                applyStorageChoice(1);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch(action) {
                            case decrease_inbox_size_warning:
                                // Rollback writes the old limit back to the stored settings,
                                // refreshes the summary from it and resets the list's selected
                                // value.
                                ServiceUtil.setStringPref(getActivity(), "inbox_max_rec_limit", previousLimit);
                                onSettingChanged(lastKey.toString(), sharedPreferences.getString("inbox_max_rec_limit", "100"));
                                if (inboxLimitPref != null) {
                                    inboxLimitPref.setValue(previousLimit);
                                }
                                break;
                            case external_sd_warning:
                                recordingSdPref.setValue(String.valueOf(0));
                                break;
                            default:
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Order of checks matters. A decrease always goes to the warning dialog, even to a gated
     * value: previous 1000 to 500 warns. Otherwise a gated value without the promo is rejected,
     * and both result and the inherited changed flag become false, so the list keeps its old value
     * and the store dialog opens: previous 100 to 500 is rejected. Any other choice is accepted. A
     * null value is accepted unchanged, and a non-numeric one throws NumberFormatException.
     */
    private boolean validateInboxLimit(Object newValue){
        boolean result = true;

        if (newValue != null) {
            int previousValue = Integer.valueOf(sharedPreferences.getString("inbox_max_rec_limit", "100"));
            String selectedValue = newValue.toString();
            int newLimit = Integer.valueOf(newValue.toString());
            if (newLimit < previousValue) {
                showConfirmDialog(ConfirmAction.decrease_inbox_size_warning, newValue);
            }
            else if ((selectedValue.equals(inboxLimits[0]) || selectedValue.equals(inboxLimits[1])) && !AppSettings.isProPromoDue(getActivity())) {
                result = changed = false;
                AppSettings.showLinkDialogById(getActivity(), R.string.redirect_to_google_play, "market://details?id=com.raldatix.callrecorderpro");
            }
            else {
                saveInboxLimit(newValue);
            }
        }

        return result;
    }

    /**
     * Only refreshes the summary; a null value counts as "100". The value is stored because
     * onPreferenceChange returned true, not by this method.
     */
    private void saveInboxLimit(Object newValue) {
        String limit = newValue != null ? newValue.toString() : "100";
        onSettingChanged(lastKey.toString(), limit);
    }

    /**
     * This local recordingPathPref hides the field of the same name. commit() writes the setting
     * at once, before the method returns.
     */
    private void saveRecordingPath(String filePath) {
        SharedPreferences sp = prefManager.getSharedPreferences();
        Preference recordingPathPref = prefManager.findPreference("recording_path");
        recordingPathPref.setSummary(filePath);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("recording_path", filePath);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2432) {
            if (resultCode == Activity.RESULT_OK) {
                // Appends a fixed "CallRecordings" folder to the picked directory; for example
                // "/sdcard/Music" becomes "/sdcard/Music/CallRecordings". A cancelled pick leaves
                // the path unchanged.
                saveRecordingPath(String.format("%s/%s", data.getExtras().get("chosenDir"), "CallRecordings"));
            }
        }
    }
}
