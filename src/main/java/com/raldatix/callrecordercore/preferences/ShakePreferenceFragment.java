/*
 * Provides the shake-gesture settings: a switch, a sensitivity item and, where the promo condition
 * is not met, a store link. The sensitivity item opens a dialog with a seek bar that maps the
 * stored "shake_value" integer onto an inverted 0–100 scale. onResume builds the sensor manager,
 * accelerometer and ShakeDetector. The detector is registered only while the sensitivity dialog is
 * open, and is removed on dismiss and again in onPause, so the fragment must be resumed before the
 * dialog is shown.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.ShakeDetector;

public class ShakePreferenceFragment extends BasePreferenceFragment {

    private Sensor m_sensor;
    private SensorManager m_sensorManager;
    private ShakeDetector m_shakeDetector;
    private Dialog m_sensitivityDialog;

    /**
     * Static, so it is shared by every instance of this fragment; it holds the seek bar's latest
     * position for onStopTrackingTouch.
     */
    private static int sensitivityProgress = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        prefManager.findPreference("shake_enable").setOnPreferenceChangeListener(this);
        prefManager.findPreference("shake_sensitivity").setOnPreferenceClickListener(this);

        // When the promo is due, the sensitivity item starts enabled only if "shake_enable" is
        // stored as true, default false. Otherwise only the store item gets a click listener.
        if (AppSettings.isProPromoDue(getActivity())) {
            prefManager.findPreference("shake_sensitivity")
                    .setEnabled(sharedPreferences.getBoolean("shake_enable",false));
        }
        else {
            prefManager.findPreference("get_auto_call_recorder_pro").setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        if (lastKey.equals("shake_enable")){
            // Keeps the sensitivity item enabled only while the switch's new value is true.
            prefManager.findPreference("shake_sensitivity")
                    .setEnabled(newValue == Boolean.valueOf(true));
        }

        return true;
    }

    @Override
    protected void onSettingChanged(String key, String value) {

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (lastKey.equals("shake_sensitivity")) {
            showSensitivityDialog(getActivity());
        }
        else if(lastKey.equals("get_auto_call_recorder_pro")) {
            AppSettings.showLinkDialogById(getActivity(), R.string.redirect_to_google_play, "market://details?id=com.raldatix.callrecorderpro");
        }

        return false;
    }

    @Override
    protected void showConfirmDialog(ConfirmAction action) {

    }

    @Override
    public void onResume() {
        // A new detector with an empty onShake handler is built on every resume.
        // showSensitivityDialog and onPause both use these fields, so they are valid only after
        // this has run.
        m_sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        m_sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        m_shakeDetector = new ShakeDetector(getActivity());

        // ShakeDetector initialization
        m_shakeDetector.setListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake() {
            }
        });

        super.onResume();
    }

    @Override
    public void onPause() {
        m_sensorManager.unregisterListener(m_shakeDetector);
        super.onPause();
    }

    // Show sensitivity dialog to adjust shake sensitivity
    private void showSensitivityDialog(Context context) {
        final SharedPreferences sharedPreferences = prefManager.getSharedPreferences();

        // Registration happens here, not in onResume, so the accelerometer is only listened to
        // while the dialog is open.
        m_sensorManager.registerListener(m_shakeDetector, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shake_sensitivity);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        SeekBar sensitivitySeekBar = new SeekBar(context);
        int actualProgressR = sharedPreferences.getInt("shake_value", AppSettings.shakeThreshold);
        // Maps the stored value onto the seek bar and inverts it, so a higher bar means a smaller
        // stored value. Example: 22 gives round(19/37*100) = 51, shown as progress 49. A stored 3
        // gives progress 100, and 40 gives progress 0.
        int actualProgressS = Math.round(((actualProgressR - 3.0f)/37.0f)*100.0f);
        sensitivitySeekBar.setProgress(100 - actualProgressS);
        sensitivityProgress = 100 - actualProgressS;
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // When Progress value changed.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                sensitivityProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // When Progress value stops.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Inverse of the mapping above: progress 49 gives s = 51 and r = 0.51*37+3 =
                // 21.87, stored as 22. The value is written only when the drag ends, not on every
                // progress step.
                float s = (100 - sensitivityProgress);
                float r =(s / 100.0f) * 37.0f + 3.0f;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("shake_value", Math.round(r));
                editor.commit();
            }
        });
        rootLayout.addView(sensitivitySeekBar);

        // An empty spacer line below the seek bar, giving the dialog some bottom space.
        TextView textViewSpacer = new TextView(context);
        textViewSpacer.setText("\n");
        textViewSpacer.setWidth(240);
        textViewSpacer.setPadding(4, 0, 4, 5);
        rootLayout.addView(textViewSpacer);

        builder.setView(rootLayout);
        m_sensitivityDialog = builder.create();
        m_sensitivityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the accelerometer listener however the dialog closes, matching the
                // registration made when it opened.
                m_sensorManager.unregisterListener(m_shakeDetector);
            }
        });

        m_sensitivityDialog.show();
    }
}
