/*
 * Player settings where the external_player switch and the player_low_level option are linked, so
 * low-level enhancements are disabled while an external player is on. Turning the external player
 * on waits until a confirmation dialog is accepted. Turning it off re-enables low-level at once.
 * Below Jelly Bean the low-level option is removed from the screen.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;

public class PlayerPreferenceFragment extends BasePreferenceFragment {
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String s) {
		super.onCreatePreferences(savedInstanceState, s);
				
		// Listen for changes
		this.prefManager.findPreference("external_player").setOnPreferenceChangeListener(this);
		// Below Jelly Bean the option is removed rather than disabled, so setLowLevelEnabled later
		// finds nothing and does nothing.
		if(ServiceUtil.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
			Preference lowLevelEnhancementsPref = this.prefManager.findPreference("player_low_level");
			this.getPreferenceScreen().removePreference(lowLevelEnhancementsPref);
		} else {
			this.prefManager.findPreference("player_low_level").setOnPreferenceChangeListener(this);
		}

		// Is external player enabled?
		if(ServiceUtil.getBoolPref(this.context, "external_player", false)) {
			this.setLowLevelEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        super.onPreferenceChange(pref, newValue);

        this.changed = true;

        if(this.lastKey.equals("external_player")) {
			// The stored value is still the old one here. false means the switch is being turned
			// on, so the change is rejected and the dialog sets it on yes. true means it is being
			// turned off, which is accepted and re-enables low-level.
			if(!this.sharedPreferences.getBoolean("external_player", false)) {
				this.changed = false;
				this.showConfirmDialog(ConfirmAction.external_player);
			} else {
				this.setLowLevelEnabled(true);
			}
		} else if(this.lastKey.equals("player_low_level")) {
        	// The Boolean's string form is parsed: "true" selects the custom player implementation
        	// and asks for the loudness warning again, and anything else selects the simple one.
        	if(Boolean.valueOf(newValue.toString())) {
				ServiceUtil.setStringPref(this.getActivity(), "audio-player-impl", "player-custom");
				ServiceUtil.setBoolPref(this.getActivity(), "show_loudness_warning_dialog", true);
			} else {
				ServiceUtil.setStringPref(this.getActivity(), "audio-player-impl", "player-simple");
			}
		}

        return this.changed;
    }

	@Override
	public boolean onPreferenceClick(Preference pref) {
		super.onPreferenceClick(pref);

        return false;
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onSettingChanged(String key, String value) {}

    @Override
	protected void showConfirmDialog(ConfirmAction action) {
		this.builder = new AlertDialog.Builder(this.getActivity());

		// Get message
        switch (action) {
            case external_player:
                this.dialogMessage = this.res.getString(R.string.are_you_sure_external_player);
                break;

        }

		// Yes checks the switch in code and disables low-level; cancel returns without change, so
		// the switch stays off.
		this.builder.setMessage(this.dialogMessage)
				.setCancelable(false)
				.setPositiveButton(this.res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (action) {
                            case external_player:
                                ((TwoStatePreference) PlayerPreferenceFragment.this.prefManager.findPreference("external_player")).setChecked(true);
                                PlayerPreferenceFragment.this.setLowLevelEnabled(false);
                                break;
                        }
                    }
                })
				.setNegativeButton(this.res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						switch(action) {
							default:
							    return;
						}
						
					}
				});
		
		AlertDialog alert = this.builder.create();
		alert.show();
	}

	/**
	 * Looks the preference up each time and skips it when absent, as happens on older SDKs where
	 * it was removed.
	 */
	private void setLowLevelEnabled(boolean state) {
		Preference preferenceCategory = this.prefManager.findPreference("player_low_level");
		if(preferenceCategory != null) {
			preferenceCategory.setEnabled(state);
		}
	}
}
