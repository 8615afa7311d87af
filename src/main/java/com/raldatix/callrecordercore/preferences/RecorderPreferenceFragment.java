/*
 * Settings screen for call recording: file format, audio source, recording method, predefined
 * configurations (presets), loudness, Bluetooth, speaker and delayed start. onCreatePreferences
 * looks up the list preferences, registers this fragment as change and click listener, fills the
 * method and preset lists and writes initial summaries; onResume then reapplies the
 * automatic-configuration state. Each change arrives in onPreferenceChange, which dispatches on
 * the inherited lastKey to an apply method that writes related values through ServiceUtil,
 * consults the PresetStore and refreshes summaries via onSettingChanged. Below API 16 the file
 * type is tied to the method, and the offered file types shrink as method and automatic mode
 * change. Confirmation dialogs gate leaving automatic mode, switching disable_bt off and choosing
 * a delay shorter than the default.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.presets.FlaggedPreset;
import com.raldatix.callrecordercore.presets.Preset;
import com.raldatix.callrecordercore.presets.PresetStore;

import java.util.ArrayList;
import java.util.Arrays;

public class RecorderPreferenceFragment extends BasePreferenceFragment {
   
    /**
     * Static so the static nested LoudnessDialogFragment can refresh this row's summary; it holds
     * the preference found by the most recently created fragment.
     */
    private static Preference loudnessPreference = null;
    private static Preference automaticSwitchPreference = null;

    private ListPreference audioSourceViewPreference = null;
    private ListPreference fileTypePreference = null;
    private ListPreference audioMethodPreference = null;

    /**
     * Supplies the preset list, the saved preset index and the voice call test reset. Some methods
     * check it for null; others use it directly.
     */
    private PresetStore presetManager = null;

    private PreferenceScreen prefScreen = null;

    /**
     * Lookups and listener registration come first, because the list population and summary calls
     * at the end need the fields set here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Read up front; the integer stored under this key becomes the loudness summary at the end
        // of setup.
        String key = ServiceUtil.getLoudnessLevelKey(context);
        presetManager = ServiceUtil.getRecorderStorage(getActivity());
        prefScreen = this.getPreferenceScreen();

        fileTypePreference = (ListPreference)prefScreen.findPreference("file_type");
        fileTypePreference.setOnPreferenceChangeListener(this);

        prefManager.findPreference("disable_bt").setOnPreferenceChangeListener(this);
        prefManager.findPreference("boostvolume").setOnPreferenceClickListener(this);


        audioSourceViewPreference = (ListPreference) prefScreen.findPreference("audio_source_view");
        audioSourceViewPreference.setOnPreferenceChangeListener(this);

        // Shows the readable name of the stored file type at once, e.g. a stored "3" appears as
        // AAC.
        onSettingChanged("file_type", fileTypePreference.getValue());

        audioMethodPreference = (ListPreference) this.findPreference("audio_method_view");
        audioMethodPreference.setOnPreferenceChangeListener(this);

        loudnessPreference = prefScreen.findPreference("loudness_level");
        loudnessPreference.setOnPreferenceClickListener(this);

        // Below API 16 the loudness and method rows do not apply, so both are removed from the
        // recording screen. The fields still hold their references, which later enable and disable
        // calls touch.
        if (ServiceUtil.isSdkBelow(16)) {
            PreferenceScreen recscreen = (PreferenceScreen) this.findPreference("recording_screen");
            if (recscreen != null) {
                recscreen.removePreference(loudnessPreference);
                recscreen.removePreference(audioMethodPreference);
            }
        }

        prefScreen.findPreference("presets_list").setOnPreferenceChangeListener(this);

        automaticSwitchPreference = prefManager.findPreference("automatic_configuration_switch");
        automaticSwitchPreference.setOnPreferenceChangeListener(this);

        prefManager.findPreference("auto_speaker").setOnPreferenceClickListener(this);
        prefManager.findPreference("delayed_recording").setOnPreferenceClickListener(this);

        // Below API 16 the method list is left unchanged; from 16 it is rebuilt before any summary
        // refers to its values.
        populateAudioMethodEntries();

        populatePresetEntries();

        // Loudness summary from the integer under the key read above, default 0, formatted with %d
        // so 7 shows as "7".
        onSettingChanged(key, String.format("%d", ServiceUtil.getIntPref(getActivity(), key, 0)));
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each return to the screen rebuilds the file type list and the enabled states from the
        // stored switch value, so both match it.
        refreshFileTypes(ServiceUtil.getBoolPref(getActivity(), "automatic_configuration_switch", false));

        setAutomaticEnabled(sharedPreferences.getBoolean("automatic_configuration_switch", false));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The dispatch below reads only lastKey and ignores the preference argument, so it relies
        // on the base call having set lastKey to the changed key.
        super.onPreferenceChange(preference, newValue);

        // Accept by default. applyAutomaticSwitch and checkBluetoothDisable may set this back to
        // false, and returning false vetoes the change while their confirmation dialog decides.
        changed = true;
        
        if (lastKey.equals("file_type")) {
            applyFileType(newValue);
        } else if (lastKey.equals("audio_source_view")) {
            applyAudioSource(newValue);
        } else if (lastKey.equals("automatic_configuration_switch")) {
            applyAutomaticSwitch(newValue);
        } else if (lastKey.equals("audio_method_view")) {
            applyAudioMethod(newValue);
        } else if (lastKey.equals("presets_list")) {
            applyPreset(newValue);
        } else if (lastKey.equals("disable_bt")) {
            checkBluetoothDisable();
        } else if (lastKey.equals("run_in_the_background")) {
            // Any change to run_in_the_background starts the service class chosen by AppSettings.
            Intent serviceIntent = new Intent(getContext(), AppSettings.resolveServiceClass(getContext()));
            this.getActivity().startService(serviceIntent);
        }

        return changed;
    }

    private void applyFileType(Object newValue) {
        // Below API 16 the method follows the file type: file type 2 (WAV) selects method 2,
        // anything else selects method 1.
        if (ServiceUtil.isSdkBelow(16)) {
            int val = Integer.valueOf(newValue.toString());

            if (val == 2) {
                ServiceUtil.setStringPref(context, "audio_method",String.valueOf(2));
            } else {
                ServiceUtil.setStringPref(context, "audio_method",String.valueOf(1));
            }
        }

        onSettingChanged(lastKey, newValue.toString());
    }

    private void applyAudioSource(Object newValue) {
        // Parsed and turned back into a string so the summary gets a plain number; a non-numeric
        // value throws NumberFormatException.
        int ivalue = Integer.valueOf(newValue.toString());
        String result = String.valueOf(ivalue);

        // Stored method view, where 0 means "use the preset's method", as handled at the end.
        int methodView = Integer.valueOf(ServiceUtil.getStringPref(getActivity(), "audio_method_view", String.valueOf(1)));

        // The built preset supplies the values used whenever the default (0) entry is chosen.
        FlaggedPreset preset = presetManager.buildPreset();

        // Source 4 is shown as Voice Call; choosing it resets the voice call test in the store.
        if (ivalue == 4) {
            presetManager.resetVoiceCallTest();
        }

        // 0 stands for default: the real source comes from the preset. For example, a preset with
        // source 4 stores audio_source "4" and also resets the test. Any other choice is stored as
        // is.
        if (ivalue == 0) {
            int audio_source = preset.getAudioSource();
            ServiceUtil.setStringPref(context, "audio_source",String.valueOf(audio_source));
            if (audio_source == 4) {
                presetManager.resetVoiceCallTest();
            }
        } else {
            ServiceUtil.setStringPref(context, "audio_source",result);
        }

        onSettingChanged(lastKey, result);

        // With the method view also on default, the preset's method is written too, so source and
        // method come from the same preset.
        if (methodView == 0) {
            int value = preset.getAudioMethod();
            ServiceUtil.setStringPref(context, "audio_method",String.valueOf(value));
        }
    }

    private void applyAutomaticSwitch(Object newValue) {
        boolean boolval = (Boolean) newValue;

        // Method of the active preset, default 1; it decides which file types remain valid.
        int ivalue = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));

        if (boolval) {
            // Below API 16 the manual file type is remembered for showResetConfirm, then WAV is
            // forced for method 2, or dropped for method 1. For example, an old type 2 with preset
            // method 1 becomes 1 (AMR).
            if (ServiceUtil.isSdkBelow(16)) {
                int old = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "file_type", ServiceUtil.getDefaultFileTypeString()));
                ServiceUtil.setIntPref(getActivity(), "old_sdk_manual_audio_foramt", old);

                if (ivalue == 2) {
                    setFileTypeValue(2);

                } else if (old == 2) {
                    setFileTypeValue(1);
                }
            } else {
                // From API 16 the file type is fitted to the preset method, and the preset
                // loudness is passed to onSettingChanged.
                applyPresetAudioMethod(ivalue);

                int value = ServiceUtil.getIntPref(getActivity(), "loudness_level_presets", ServiceUtil.getDefaultLoudnessLevel());
                onSettingChanged("loudness_level_presets", String.format("%d", value));
            }

            // Enabled states and summaries switch to automatic mode before the file type list is
            // rebuilt for the preset method.
            setAutomaticEnabled(boolval);

            populateFileTypes(boolval,ivalue);

            updatePresetSummary();

        } else {
            // Turning the switch off is vetoed here. It is unchecked only when the user confirms
            // in showResetConfirm; on cancel it stays on.
            changed = false;
            showResetConfirm();
        }
    }

    /**
     * Persists the file type through the ListPreference and refreshes its summary, keeping the two
     * in step.
     */
    private void setFileTypeValue(int format) {
        String sval = String.valueOf(format);
        fileTypePreference.setValue(sval);
        onSettingChanged("file_type", sval);
    }

    private void applyAudioMethod(Object newValue) {
        int ivalue = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_method", String.valueOf(1))); // old

        // newValue is the chosen method view: 0 for default, otherwise a method number.
        ivalue = Integer.parseInt(newValue.toString());

        // audio_method keeps the chosen view value, while ivalue becomes the method actually
        // stored.
        int audio_method = ivalue; // new

        // A change listener runs before the new value is saved, so this is the previous view value
        // compared below.
        int oldMethodView = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_method_view", String.valueOf(1)));

        int audio_source_view = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_source_view", "AMR"));

        FlaggedPreset savePreset = presetManager.buildPreset();

        // Default (0) resolves to the preset's method. For example, view 0 with preset method 2
        // stores audio_method "2" while the summary shows the default word.
        if (ivalue == 0) {
            ivalue = savePreset.getAudioMethod();
            ServiceUtil.setStringPref(context, "audio_method",String.valueOf(ivalue));
        } else {
            ServiceUtil.setStringPref(context, "audio_method",String.valueOf(ivalue));
        }

        updateAudioMethodSummary(audio_method);

        // The file type list is filtered for the resolved method in manual mode.
        populateFileTypes(false, ivalue);

        // A different method view resets manual loudness to 0, e.g. going from view 1 to view 2.
        if (audio_method != oldMethodView) {
            ServiceUtil.setIntPref(context, "loudness_level", 0);
            onSettingChanged("loudness_level", String.valueOf(0));
        }

        // With the source view on default, the source is taken again from the same preset so
        // source and method stay paired.
        if (audio_source_view == 0) {
            int value = savePreset.getAudioSource();

            ServiceUtil.setStringPref(context, "audio_source",String.valueOf(value));

            presetManager.resetVoiceCallTest();
        }
    }

    /**
     * Method row summary: 0 shows the default word; any other value shows the method string
     * followed by the number, e.g. "Method 2" style text for 2.
     */
    private void updateAudioMethodSummary(int value) {
        if (value == 0) {
            onSettingChanged("audio_method_view", String.format("%s", res.getString(R.string.default_word)));
        } else {
            onSettingChanged("audio_method_view", String.format("%s %d", res.getString(R.string.method), value));
        }
    }

    private void applyPreset(Object newValue) {
        if (presetManager != null) {
            // Entry values are preset indices as written by populatePresetEntries, with 0 for the
            // default preset.
            int page = Integer.parseInt(newValue.toString()); // new

            // Only a move to another preset resets the preset loudness to 0, while the summary
            // shows the new preset's own loudness.
            if (presetManager.getSavedPresetIndex() != page) {
                ServiceUtil.setIntPref(context, "loudness_level_presets", 0);

                Preset preset = presetManager.getPreset(page);

                onSettingChanged("loudness_level", String.valueOf(preset.getLoudness()));
            }

            if (page == 0) {
                presetManager.resetVoiceCallTest();
            }
            // The preset is selected and applied before its fields are read back below.
            presetManager.selectPreset(page);

            presetManager.applyPreset(presetManager.getCurrentPreset());

            Preset preset = presetManager.getPreset(page);

            ServiceUtil.setStringPref(getActivity(), "audio_source_presets", String.valueOf(preset.getAudioSource()));

            updatePresetSummary();

            // Read after the preset is applied; defaults to 1 when unset.
            int audio_method = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));

            // Same rule as applyPresetAudioMethod below API 16: method 1 restores the remembered
            // manual type, with WAV (2) replaced by AMR (1); any other method forces WAV.
            if (ServiceUtil.isSdkBelow(16)) {
                if (audio_method == 1) {
                    int value = ServiceUtil.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", ServiceUtil.getDefaultFileType());

                    if (value == 2) value = 1;

                    setFileTypeValue(value);
                } else {
                    setFileTypeValue(2);
                }
            } else {
                // From API 16 the file type is corrected first, then the list is rebuilt in
                // automatic mode.
                applyPresetAudioMethod(audio_method);

                populateFileTypes(true,audio_method);
            }
        }
    }

    /**
     * Fits the file type to preset method ivalue. It first resets the voice call test when the
     * current preset records Voice Call (4), and reselects the saved preset index.
     */
    private void applyPresetAudioMethod(int ivalue) {
        if (presetManager.getCurrentPreset().getAudioSource() == 4) {
            presetManager.resetVoiceCallTest();
        }

        presetManager.selectPreset(presetManager.getSavedPresetIndex());

        if (ServiceUtil.isSdkBelow(16)) {
            if (ivalue == 1) {
                int value = ServiceUtil.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", ServiceUtil.getDefaultFileType());

                if (value == 2) value = 1;

                setFileTypeValue(value);
            } else {
                setFileTypeValue(2);
            }
        } else {
            // From API 16: WAV with method 1 becomes AAC (3) below API 18 or MP4 (4) from 18, and
            // 3GP with method 2 becomes AMR (1). Other pairs keep their type, e.g. AMR with method
            // 2 is left alone.
            int fileType = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "file_type", ServiceUtil.getDefaultFileTypeString()));
            boolean old_wav_new_old = ivalue == 1 && fileType == 2; // WAV
            boolean old_old_new_old = fileType == 0 && ivalue == 2; // 3GP

            if (ServiceUtil.isSdkBelow(18)) {
                if (old_wav_new_old) {
                    setFileTypeValue(3);
                } else if (old_old_new_old) {
                    setFileTypeValue(1);
                }
            } else {
                if (old_wav_new_old) {
                    setFileTypeValue(4);
                } else if (old_old_new_old) {
                    setFileTypeValue(1);
                }
            }
        }
    }

    private void checkBluetoothDisable() {
        // The stored value is still the one from before this change, so true means the user is
        // switching the option off. That change is vetoed and passed to the confirmation dialog.
        boolean disable_bt = sharedPreferences.getBoolean("disable_bt", false);
        if (disable_bt) {
            changed = false;
            showConfirmDialog(BasePreferenceFragment.ConfirmAction.bluetoothdisable);
        }
    }

    /**
     * Asks ServiceUtil for the method in effect in manual or automatic mode and rebuilds the file
     * type list for it.
     */
    private void refreshFileTypes(boolean subVal) {
        boolean autoRecording = subVal;

        int audio_method = ServiceUtil.getAudioMethodFor(getActivity(), autoRecording);

        populateFileTypes(autoRecording, audio_method);
    }

    /**
     * Rebuilds the file type choices from the FileTypeModes labels and FileTypeModeValues values.
     * A label and its value are removed together so the two lists stay parallel; labels are
     * matched by the exact text WAV and 3GP.
     */
    private void populateFileTypes(boolean autoRecording, int audio_method) {
        ListPreference list = (ListPreference) prefManager.findPreference("file_type");

        ArrayList<CharSequence> entries = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.FileTypeModes)));
        ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.FileTypeModeValues)));

        if (audio_method == 1) {
            // Method 1 in automatic mode drops WAV. If WAV is still stored while the preset method
            // is 1, it becomes AAC (3) below API 18 or MP4 (4) from 18. In manual mode method 1
            // keeps all types.
            if (autoRecording) {
                removeFromList(entries, "WAV"); // WAV
                removeFromList(entryValues, String.valueOf(2));

                int format = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));

                if (ServiceUtil.isSdkBelow(18)) {
                    String file_type = ServiceUtil.getStringPref(getActivity(), "file_type", ServiceUtil.getDefaultFileTypeString());

                    if (format == 1 && Integer.parseInt(file_type) == 2) {
                        setFileTypeValue(3);
                    }
                } else {
                    String file_type = ServiceUtil.getStringPref(getActivity(), "file_type", ServiceUtil.getDefaultFileTypeString());

                    if (format == 1 && Integer.parseInt(file_type) == 2) {
                        setFileTypeValue(4);
                    }
                }
            }
        } else {
            // Any other method drops 3GP from API 16, and a stored 3GP (0) is replaced with the
            // default file type so the stored value is one the list still offers.
            int sdkversion = DeviceInfo.getSdkVersion();

            if (sdkversion >= 16) {
                removeFromList(entries, "3GP"); // 3GP

                removeFromList(entryValues, String.valueOf(0));

                String lpVal = list.getValue();

                if (Integer.parseInt(lpVal) == 0) {
                    setPreferenceValue("file_type",ServiceUtil.getDefaultFileTypeString());
                }
            }
        }

        int size = entries.size();

        // Both arrays are sized from entries; this matches only because each removal was made from
        // both lists.
        list.setEntries(entries.toArray(new CharSequence[size]));
        list.setEntryValues(entryValues.toArray(new CharSequence[size]));
    }

    /**
     * Switches the screen between automatic (preset) and manual mode by enabling either the preset
     * list or the manual source and method rows, and rewrites their summaries to match.
     */
    private void setAutomaticEnabled(boolean b) {
        if (b) {
            prefScreen.findPreference("presets_list").setEnabled(true);

            // Automatic mode locks the manual rows. Below API 16 it also locks file type, which
            // there follows the preset method.
            audioSourceViewPreference.setEnabled(false);
            if (audioMethodPreference != null)
                audioMethodPreference.setEnabled(false);

            if (ServiceUtil.isSdkBelow(16))
                prefScreen.findPreference("file_type").setEnabled(false);

            // -1 is the code onSettingChanged shows as the automatic string.
            onSettingChanged("audio_source_view", String.valueOf(-1));
            onSettingChanged("audio_method_view", res.getString(R.string.automatic));

            // The loudness shown is the preset one, default 0.
            int loudness_level = ServiceUtil.getIntPref(getActivity(), "loudness_level_presets", 0);

            onSettingChanged("loudness_level", String.format("%d", loudness_level));

            updatePresetSummary();
        }
        else {
            prefScreen.findPreference("presets_list").setEnabled(false);

            if (audioSourceViewPreference != null)
                audioSourceViewPreference.setEnabled(true);
            if (audioMethodPreference != null)
                audioMethodPreference.setEnabled(true);

            // Manual mode shows the default word for source view 0. Otherwise it shows the stored
            // audio_source number and selects it in the list, so list and summary agree.
            int value = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_source_view", String.valueOf(0)));

            if (value == 0) {
                onSettingChanged("audio_source_view", String.valueOf(0));
            } else {
                String source = ServiceUtil.getStringPref(context, "audio_source", ServiceUtil.getDefaultAudioSourceString());

                onSettingChanged("audio_source_view", source);

                if (audioSourceViewPreference != null)
                    audioSourceViewPreference.setValue(source);
            }

            String val = sharedPreferences.getString("audio_method_view", String.valueOf(1));

            value = Integer.parseInt(val);

            updateAudioMethodSummary(value);

            // While presets are off, the preset row shows the generic configurations text.
            onSettingChanged("presets_list", res.getString(R.string.configurations_summary));

            if (ServiceUtil.isSdkBelow(16))
                prefScreen.findPreference("file_type").setEnabled(true);
        }
    }

    /**
     * Preset row summary from the saved index: 0 shows the default word; index 3 shows the
     * configuration string followed by 3.
     */
    private void updatePresetSummary() {
        int index = presetManager.getSavedPresetIndex();

        if (index == 0) {
            onSettingChanged("presets_list", res.getString(R.string.default_word));
        } else {
            onSettingChanged("presets_list", String.format("%s %d", res.getString(R.string.configuration), index));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Relies on lastKey in the same way as onPreferenceChange.
        super.onPreferenceClick(preference);

        if (lastKey.equals("loudness_level")) {
            // The dialog uses the preference manager only as a sign that a summary may be
            // refreshed; it writes through the static loudnessPreference.
            LoudnessDialogFragment dialogFragment = new LoudnessDialogFragment();
            dialogFragment.setPreferenceManager(prefManager);
            dialogFragment.show(getFragmentManager(), lastKey);
        } else if (lastKey.equals("auto_speaker")) {
            // Kept in the inherited lastIntent and sent as a local broadcast with the custom
            // SPEAKER action.
            lastIntent = new Intent();
            lastIntent.setAction("appstar.callrecorder.custom.intent.SPEAKER");
            ServiceUtil.sendLocalBroadcast(getActivity().getBaseContext(), lastIntent);
        } else if (lastKey.equals("boostvolume")) {
            // Reads the stored flag, default true, and passes it to AppSettings.
            boolean enabled = sharedPreferences.getBoolean("boostvolume", true);
            AppSettings.setBoostVolume(getActivity(), enabled);
        } else if (lastKey.equals("delayed_recording")) {
            showSeekBarDialog(getActivity());
        }

        // Returns false, so the click is not reported as consumed.
        return false;
    }

    /**
     * Sets a list preference's value and summary together; key must name a ListPreference on
     * prefScreen.
     */
    private void setPreferenceValue(String key, String val) {
        ListPreference list = (ListPreference)prefScreen.findPreference(key);

        list.setValue(val);
        onSettingChanged(key,val);
    }

    @Override
    protected void onSettingChanged(String key, String val) {
        // Turns stored codes into readable summaries; keys with no row on this screen, or without
        // a case below, change nothing.
        Preference connectionPref = prefManager.findPreference(key);

        // Set summary to be the summary of the selected value
        if (connectionPref != null) {
            switch (key) {
                case "audio_source_view":
                {
                    // The summary starts as the raw number and is overwritten for known source
                    // codes, so an unlisted code such as 9 stays visible as "9". A non-numeric
                    // value throws.
                    int value = Integer.valueOf(val);
                    connectionPref.setSummary(val);
                    switch (value) {
                        case 3:
                            connectionPref.setSummary("Voice Downlink");
                            break;
                        case 2:
                            connectionPref.setSummary("Voice Uplink");
                            break;
                        case 1:
                            connectionPref.setSummary("Mic");
                            break;
                        case 0:
                            connectionPref.setSummary(res.getString(R.string.default_word));
                            break;
                        case -1:
                            connectionPref.setSummary(res.getString(R.string.automatic));
                            break;
                        case 4:
                            connectionPref.setSummary("Voice Call");
                            break;
                        case 5:
                            connectionPref.setSummary("Camcorder");
                            break;
                        case 7:
                            connectionPref.setSummary("Voice Communication");
                            break;
                        case 6:
                            connectionPref.setSummary("Voice Recognition");
                            break;
                    }

                }
                break;

                case "audio_method_view":
                case "loudness_level":
                case "presets_list":
                    // Callers pass text that is already formatted for these rows.
                    connectionPref.setSummary(val);
                    break;
                case "file_type":
                    // An unlisted file type code leaves the previous summary in place.
                    switch (Integer.valueOf(val)) {
                        case 1:
                            connectionPref.setSummary("AMR");
                            break;
                        case 0:
                            connectionPref.setSummary("3GP");
                            break;
                        case 3:
                            connectionPref.setSummary("AAC");
                            break;
                        case 2:
                            connectionPref.setSummary("WAV");
                            break;
                        case 4:
                            connectionPref.setSummary("MP4");
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the method list: a default entry (value 0) plus methods 1 to 3 from API 23, or 1 to 2
     * from API 16; below 16 the list is left unchanged. For example, API 21 gives values 0, 1 and
     * 2.
     */
    private void populateAudioMethodEntries() {
        int maxmethod;

        if (ServiceUtil.isSdkAtLeast(23))
            maxmethod = 3;
        else if (ServiceUtil.isSdkAtLeast(16))
            maxmethod = 2;
        else
            return;

        ListPreference list = (ListPreference)prefManager.findPreference("audio_method_view");

        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();

        for (int i = 0; i <= maxmethod; i++) {
            if (i == 0) {
                entries.add(String.format("%s", res.getString(R.string.default_word)));
            } else
                entries.add(String.format("%s %d", res.getString(R.string.method), i));
            entryValues.add(String.valueOf(i));
        }

        int size = entries.size();

        list.setEntries(entries.toArray(new CharSequence[size]));
        list.setEntryValues(entryValues.toArray(new CharSequence[size]));
    }

    /**
     * Removes entries equal to val, comparing each CharSequence with the String through equals.
     */
    private void removeFromList(ArrayList<CharSequence> list, String val ) {
        for(int i=0;i<list.size();i++){
            if(list.get(i).equals(val)){
                list.remove(i);
            }
        }
    }

    /**
     * One entry per preset in the store: index 0 shows the default word, and index i shows the
     * configuration string and i. Values are the indices as strings, which applyPreset parses
     * back.
     */
    private void populatePresetEntries() {
        if (presetManager != null) {
            ListPreference list = (ListPreference) prefManager.findPreference("presets_list");

            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();

            int size = presetManager.getPresetCount();

            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    entries.add(res.getString(R.string.default_word));
                    entryValues.add(String.format("%d", 0));
                } else {
                    entries.add(String.format("%s %s", res.getString(R.string.configuration), String.format("%d", i)));
                    entryValues.add(String.valueOf(i));
                }
            }

            list.setEntries(entries.toArray(new CharSequence[size]));
            list.setEntryValues(entryValues.toArray(new CharSequence[size]));
        }
    }

    /**
     * Dialog for the two start delays, indices 0 and 1. OK has no listener and only closes the
     * dialog, because each bar saves when the user releases it.
     */
    private void showSeekBarDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view;

        // From API 11 the normal inflater is used; otherwise the layout is inflated in the
        // activity wrapped with the AlertDialogGingerbread style.
        if (DeviceInfo.getSdkVersion() >= 11) {
            view = inflater.inflate(R.layout.my_seekbar,
                                     (ViewGroup)getActivity().findViewById(R.id.my_seekbar_id));
        } else {
            view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.AlertDialogGingerbread),
                    R.layout.my_seekbar, null);
        }

        int delay1 = ServiceUtil.getDelayCall(this.context, 0);
        int delay2 = ServiceUtil.getDelayCall(this.context, 1);

        bindSeekBar(view, delay1, 0);
        bindSeekBar(view, delay2, 1);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.reset, null)
                .create();

        // AlertDialog buttons exist only once the dialog is shown. Setting a listener on the
        // button directly replaces the handler that would dismiss it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The reset button restores the default delays without closing the dialog
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickedView) {
                        // Rebinds both bars to the defaults and stores them. For example, a 2000
                        // ms default shows progress 4 and "2.0 sec".
                        bindSeekBar(view, ServiceUtil.getDefaultDelayCall(RecorderPreferenceFragment.this.context, 0), 0);
                        bindSeekBar(view, ServiceUtil.getDefaultDelayCall(RecorderPreferenceFragment.this.context, 1), 1);

                        ServiceUtil.setDelayCall(RecorderPreferenceFragment.this.context,0,ServiceUtil.getDefaultDelayCall(RecorderPreferenceFragment.this.context, 0));
                        ServiceUtil.setDelayCall(RecorderPreferenceFragment.this.context,1,ServiceUtil.getDefaultDelayCall(RecorderPreferenceFragment.this.context, 1));
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Binds one delay bar. value is in milliseconds and one step is 500 ms, so 2500 ms gives
     * progress 5 and "2.5 sec"; integer division drops any remainder below 500.
     */
    private void bindSeekBar(final View view, final int value, final int index) {
        final int seekBarId = seekBarIdFor(index);
        final int textViewId = textViewIdFor(index);

        final int progress = value / 500;

        final SeekBar seekBar = (SeekBar)view.findViewById(seekBarId);
        seekBar.setProgress(progress);

        final TextView textView = (TextView) view.findViewById(textViewId);
        textView.setText(String.format("%s %s", String.format("%.1f", (float)value / 1000), getString(R.string.sec)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Delay in milliseconds from the latest progress callback; starts at 0 for each
            // binding.
            int lastProgress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // A delay shorter than the default needs confirmation, with the bound value as the
                // fallback. Otherwise the new delay is saved at once.
                int defaultDelay = ServiceUtil.getDefaultDelayCall(context, index);

                if (lastProgress < defaultDelay) {
                    showDelayedRecordingConfirm(view, index, lastProgress, value);
                } else {
                    ServiceUtil.setDelayCall(context,index,lastProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                lastProgress = progress * 500; // 0.5s step size

                // The label shows the same value in seconds; progress 3 gives 1.5.
                textView.setText(String.format("%.1f %s", ((float)progress/2), getString(R.string.sec)));
            }
        });
    }

    /**
     * Like bindSeekBar, but it also saves the value and installs no listener; used once a
     * confirmation dialog settles the delay.
     */
    private void restoreSeekBar(final View view, final int value, final int index) {
        final int seekBarId = seekBarIdFor(index);
        final int textViewId = textViewIdFor(index);

        final int progress = value / 500;

        final SeekBar seekBar = (SeekBar)view.findViewById(seekBarId);
        seekBar.setProgress(progress);

        final TextView textView = (TextView) view.findViewById(textViewId);
        textView.setText(String.format("%s %s", String.format("%.1f", (float)value / 1000), getString(R.string.sec)));
        ServiceUtil.setDelayCall(context,index,value);
    }

    /**
     * Index 0 maps to the first bar and label; any other index maps to the second.
     */
    private int seekBarIdFor(int index) {
        return index == 0 ? R.id.seekBar1 : R.id.seekBar2;
    }

    private int textViewIdFor(int index) {
        return index == 0 ? R.id.textSec1 : R.id.textSec2;
    }

    /**
     * Confirms leaving automatic mode. Yes restores manual settings: below API 16 the remembered
     * file type, from 16 the manual loudness summary. It then resets the voice call test, switches
     * the screen to manual, rebuilds the file type list and unchecks the switch left on by the
     * vetoed change.
     */
    protected void showResetConfirm() {
        builder = new AlertDialog.Builder(getActivity());

        dialogMessage = res.getString(R.string.are_you_sure_turn_off_predefined_configurations);

        builder.setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (ServiceUtil.isSdkBelow(16)) {
                            int audio_foramt = ServiceUtil.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", Integer.parseInt(ServiceUtil.getDefaultFileTypeString()));

                            fileTypePreference.setValue(String.valueOf(audio_foramt));

                            onSettingChanged("file_type", String.valueOf(audio_foramt));
                        } else {
                            int value = ServiceUtil.getIntPref(getActivity(), "loudness_level", ServiceUtil.getDefaultLoudnessLevel());

                            onSettingChanged("loudness_level", String.format("%d", value));
                        }

                        presetManager.resetVoiceCallTest();

                        setAutomaticEnabled(false);
                        refreshFileTypes(false);

                        TwoStatePreference autoconf_switch = (TwoStatePreference) prefManager.findPreference("automatic_configuration_switch");
                        autoconf_switch.setChecked(false);
                    }
                })
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // user clicked cancel
                    }
                });
        builder.create().show();
    }

    /**
     * Asks before keeping a delay below the default. Yes saves value. Cancel restores previous, or
     * the default if previous is also below it: with default 1000, previous 500 and new 0, cancel
     * restores 1000.
     */
    protected void showDelayedRecordingConfirm(final View view, final int index, final int value, final int previous) {
        builder = new AlertDialog.Builder(getActivity());

        dialogMessage = res.getString(R.string.are_you_sure_delayed_recording);

        builder.setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restoreSeekBar(view,value,index);
                    }
                })
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int defaultDelay = ServiceUtil.getDefaultDelayCall(context, index);

                        if (previous < defaultDelay) {
                            restoreSeekBar(view,defaultDelay,index);
                        } else {
                            restoreSeekBar(view,previous,index);
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    protected void showConfirmDialog(final BasePreferenceFragment.ConfirmAction action) {
        builder = new AlertDialog.Builder(getActivity());

        switch (action)
        {
            case bluetoothdisable:
                dialogMessage = res.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
                break;
        }

        builder.setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (action)
                        {
                            case bluetoothdisable:
                                ((TwoStatePreference)prefManager.findPreference("disable_bt")).setChecked(false);
                                break;
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // user clicked cancel
                    }
                });
        builder.create().show();
    }

    /**
     * Title-less dialog with one loudness bar. setPreferenceManager must be called before showing
     * it for the row summary to refresh after a change.
     */
    public static class LoudnessDialogFragment extends DialogFragment {

        private PreferenceManager preferenceManager = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public void setPreferenceManager(PreferenceManager preferenceManager) {
            this.preferenceManager = preferenceManager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.loudness_seekbar, container);

            // The bar is bound to the stored loudness level without scaling, so progress equals
            // the level.
            bindLoudnessSeekBar(rootView, R.id.seekBarLoudness, R.id.textLoudnessLevel, ServiceUtil.getLoudnessLevel(getActivity()));

            return rootView;
        }

        private void bindLoudnessSeekBar(final View view, final int seekBarId, final int textId, int loudness_level) {
            final int progress = loudness_level;

            final SeekBar seekBar = (SeekBar) view.findViewById(seekBarId);
            seekBar.setProgress(progress);

            final TextView textView = (TextView) view.findViewById(textId);
            textView.setText(String.format("%d", loudness_level));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                int lastProgress = 0;
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    // Saves only on release, while the label updates during the drag. The summary
                    // goes to the outer fragment's static loudnessPreference and is read back from
                    // ServiceUtil.
                    ServiceUtil.setLoudnessLevel(getActivity(), lastProgress);
                    if (preferenceManager != null) {
                        loudnessPreference.setSummary(String.format("%d", ServiceUtil.getLoudnessLevel(getActivity())));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    lastProgress = progress;
                    textView.setText(String.format("%d", progress));
                }
            });
        }
    }
}
