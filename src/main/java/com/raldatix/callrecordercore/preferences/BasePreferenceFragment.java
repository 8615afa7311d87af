/*
 * Shared base for the settings screens. It inflates either the full or the reduced preference XML
 * and keeps common handles such as the preference manager, shared preferences and resources. It
 * also records the key of the last clicked or changed preference in lastKey. Subclasses call the
 * base click and change handlers first and then branch on lastKey. They use changed, builder and
 * dialogMessage to hold back a toggle until a confirmation dialog is answered.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
										 	 implements Preference.OnPreferenceChangeListener, 
										 	 			Preference.OnPreferenceClickListener  {
	
	
	protected Context context;
	protected SharedPreferences sharedPreferences = null;
	protected ListPreference listPreference = null;
	protected PreferenceScreen prefScreen = null;
	protected PreferenceManager prefManager = null;
	/**
	 * Overwritten by each click and change callback; subclasses read it right after calling super,
	 * so it names the preference being handled.
	 */
	protected String lastKey = "";
	protected Intent lastIntent = null;
	/**
	 * Value that subclasses return from onPreferenceChange; false makes the library discard the
	 * new value, which is how a toggle waits for a confirmation dialog.
	 */
	protected boolean changed = false;
	protected Resources res = null;
	protected AlertDialog.Builder builder = null;
	protected String dialogMessage = "";

	/**
	 * Must run before subclass setup, because subclasses look up preferences through prefManager
	 * and prefScreen, which are set only here.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		this.context = getActivity();
		this.prefManager = getPreferenceManager();
		this.res = getResources();
		this.sharedPreferences = this.prefManager.getSharedPreferences();

		// PRO shows all preferences, otherwise the reduced set is used
		if(AppSettings.isProPromoDue(getActivity())) {
			this.setPreferencesFromResource(R.xml.preferences_pro, rootKey);
		} else {
			this.setPreferencesFromResource(R.xml.preferences, rootKey);
		}

		// Read after inflation so it refers to the screen built from the chosen XML and rootKey.
		this.prefScreen = this.getPreferenceScreen();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// For Honeycomb and below, hide dividers
		// To hide divider, change height to 0
		if(DeviceInfo.getSdkVersion() <= 11 ) {
			// A divider height of 0 hides the list dividers on SDK 11 and below.
			this.setDividerHeight(0);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only below Jelly Bean is the background painted here; the theme pref is stored as a
		// string, 0 gives the light material background, 1 the dark one, and any other number
		// leaves the view unchanged.
		if(ServiceUtil.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
			switch(Integer.parseInt(ServiceUtil.getStringPref(this.getActivity(), "app-theme", "0"))) {
				case 0:
					view.setBackgroundColor(ContextCompat.getColor(this.getContext(), android.support.design.R.color.background_material_light));
					break;
				case 1:
					view.setBackgroundColor(ContextCompat.getColor(this.getContext(), android.support.design.R.color.background_material_dark));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		this.lastKey = pref.getKey();
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		this.lastKey = pref.getKey();
		return true;
	}

	/**
	 * Subclasses that have no dialogs or dependent settings implement these as empty methods.
	 */
	protected abstract void showConfirmDialog(ConfirmAction action);
	protected abstract void onSettingChanged(String key, String value);
	
	protected static enum ConfirmAction {
		resetrecordingspath,
		recordingnotification,
		servicerun,
		bluetoothdisable,
		voice_call_warning,
		external_player,
		decrease_inbox_size_warning,
		external_sd_warning,
	}
}
