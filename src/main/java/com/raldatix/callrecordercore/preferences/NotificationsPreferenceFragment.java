/*
 * Notification settings: toggling the new-call status notification sends a local broadcast and
 * enables or disables the caller-image option to match.
 */
package com.raldatix.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.raldatix.callrecordercore.ServiceUtil;

public class NotificationsPreferenceFragment extends BasePreferenceFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		
		super.onCreatePreferences(savedInstanceState, rootKey);
		
		this.prefManager.findPreference("newcall_status_notification").setOnPreferenceClickListener(this);
		this.prefManager.findPreference("newcall_notification_caller_image").setOnPreferenceClickListener(this);
		// The status entry has both listeners: the change updates the dependent option, and the
		// click sends the broadcast.
		this.prefManager.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
	}

	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);
        
        if(this.lastKey.equals("newcall_status_notification")) {
        	// The caller-image option is enabled only while the new value of the status
        	// notification is true.
        	this.prefManager.findPreference("newcall_notification_caller_image").setEnabled(newValue == (Object)true);
        }
        
        return true;
    }

	@Override
	public boolean onPreferenceClick(Preference pref) {
		super.onPreferenceClick(pref);
        
        if(this.lastKey.equals("newcall_status_notification")) {
			this.lastIntent = new Intent();
			this.lastIntent.setAction("appstar.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
			ServiceUtil.sendLocalBroadcast(this.getActivity().getBaseContext(), this.lastIntent);
        } else if(this.lastKey.equals("newcall_notification_caller_image")) {
        	// Writes back the currently stored value, which defaults to true, through ServiceUtil.
        	ServiceUtil.setBoolPref(this.getActivity(), "newcall_notification_caller_image",
				this.sharedPreferences.getBoolean("newcall_notification_caller_image", true));
        }
        
        // false leaves the click unconsumed.
        return false;
	}

	@Override
	protected void onSettingChanged(String key, String value) {}
	
	@Override
	protected void showConfirmDialog(ConfirmAction action) {}
}
