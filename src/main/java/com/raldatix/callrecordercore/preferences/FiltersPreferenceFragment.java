/*
 * Filters screen where the default_mode list decides which contact-list entries can be opened, and
 * clicking an entry opens the matching contacts activity. At creation the stored mode is applied
 * once to set the enabled states and the summary. Each later change sends a local default-mode
 * broadcast and applies the new value the same way.
 */
package com.raldatix.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.raldatix.callrecordercore.Contacts2AutoSaveActivity;
import com.raldatix.callrecordercore.Contacts2IgnoreActivity;
import com.raldatix.callrecordercore.Contacts2RecordActivity;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecorder.R;

public class FiltersPreferenceFragment extends BasePreferenceFragment {
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {		
		super.onCreatePreferences(savedInstanceState, rootKey);
		
		this.listPreference = (ListPreference) this.prefScreen.findPreference("default_mode");
        this.listPreference.setOnPreferenceChangeListener(this);
		
		// Applies the stored mode so the enabled states and summary are correct before any change
		// is made.
		this.onSettingChanged("default_mode", this.listPreference.getValue());

		// Set listener
		this.prefManager.findPreference("contacts_to_record").setOnPreferenceClickListener(this);
		this.prefManager.findPreference("contacts_to_ignore").setOnPreferenceClickListener(this);
		// The autosave entry is wired only under the same condition that makes the base class
		// inflate preferences_pro.
		if(AppSettings.isProPromoDue(this.getActivity())) {
			this.prefManager.findPreference("contacts_to_autosave").setOnPreferenceClickListener(this);
		}
	}
			
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		super.onPreferenceChange(preference, newValue);
		
		// List mode
		if(this.lastKey.equals("default_mode")) {
			Intent defaultModeChangedIntent = new Intent();
			defaultModeChangedIntent.setAction("appstar.callrecorder.custom.intent.DEFAULT.MODE");
			ServiceUtil.sendLocalBroadcast(this.getActivity().getBaseContext(), defaultModeChangedIntent);
			
			// Uses newValue rather than the stored value, because the list has not saved the new
			// value yet while this listener runs.
			this.onSettingChanged(this.lastKey.toString(), newValue.toString());
		}
		
		return true;
	}


	@Override
	public boolean onPreferenceClick(Preference pref) {
		super.onPreferenceClick(pref);

		if(this.lastKey.equals("contacts_to_record")) {
			this.lastIntent = new Intent(this.getActivity(), Contacts2RecordActivity.class);
			ServiceUtil.startActivitySafely(this.context, this.lastIntent, "FiltersPreferenceFragment");
		} else if(this.lastKey.equals("contacts_to_ignore")) {
			this.lastIntent = new Intent(this.getActivity(), Contacts2IgnoreActivity.class);
			ServiceUtil.startActivitySafely(this.context, this.lastIntent, "FiltersPreferenceFragment");
		} else if(this.lastKey.equals("contacts_to_autosave")) {
			this.lastIntent = new Intent(this.getActivity(), Contacts2AutoSaveActivity.class);
			ServiceUtil.startActivitySafely(this.context, this.lastIntent, "FiltersPreferenceFragment");
		}

		// Returning false leaves the click unconsumed, so the preference's default click handling
		// still runs after the activity is started.
		return false;
	}

	@Override
	protected void onSettingChanged(String key, String value) {
		// The value is a list entry value: "0" enables only the ignore list, while "1" and "2"
		// enable only the record list. The summary shows the entry at the same index of
		// default_mode_entries, so "1" sets it to list[1]. Any other value changes nothing.
		if(key.equals("default_mode")) {
			String[] list = this.getResources().getStringArray(R.array.default_mode_entries);
	    	if(value.equals("0")) {
	    		this.prefManager.findPreference("contacts_to_record").setEnabled(false);
				this.prefManager.findPreference("contacts_to_ignore").setEnabled(true);
				this.prefManager.findPreference("default_mode").setSummary(list[0]);
	    	} else if (value.equals("1")) {
	    		this.prefManager.findPreference("contacts_to_record").setEnabled(true);
				this.prefManager.findPreference("contacts_to_ignore").setEnabled(false);
				this.prefManager.findPreference("default_mode").setSummary(list[1]);
	    	} else if (value.equals("2")) {
	    		this.prefManager.findPreference("contacts_to_record").setEnabled(true);
				this.prefManager.findPreference("contacts_to_ignore").setEnabled(false);
				this.prefManager.findPreference("default_mode").setSummary(list[2]);
	    	}
		}
	}

	/**
	 * This screen has no confirmation dialogs.
	 */
	@Override
	protected void showConfirmDialog(ConfirmAction action) {

	}
}
