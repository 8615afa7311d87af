/*
 * Top-level settings screen. Creation wires the click and change listeners and shows the app
 * version. When the pro promo is not due, it also sets up the service_run switch depending on
 * whether syncProState reports true. Clicks are dispatched on lastKey to store, share, cloud,
 * restart, about, policy or device-info actions. Turning service_run off goes through a
 * confirmation dialog: the change is rejected first, and pressing yes unchecks the switch and
 * clears the service-run setting.
 */
package com.raldatix.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AboutActivity;
import com.raldatix.callrecordercore.MainActivity;
import com.raldatix.callrecordercore.RecordingNotificationManager;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.cloud.CloudUtils;

public class MainPreferenceFragment extends BasePreferenceFragment{
	
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        // The change is accepted unless the service_run branch below defers it.
        this.changed = true;

        this.onSettingChanged(this.lastKey.toString(), newValue.toString());

        if(this.lastKey.equals("service_run")) {
            // The stored flag still holds the old value here, so true means the user is switching
            // the service off. That change is rejected and handed to the dialog, while switching
            // on is saved at once and accepted.
            if(AppSettings.getServiceRun(this.getActivity().getBaseContext())) {
                this.changed = false;
                this.showConfirmDialog(ConfirmAction.servicerun);
            } else {
                AppSettings.setServiceRun(this.getActivity().getBaseContext(), true);
                // If there is new call notification, clear it
                RecordingNotificationManager.getInstance(this.getActivity().getBaseContext()).cancelNewCallNotification();
            }
        }

        return this.changed;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        super.onPreferenceClick(pref);

        // Uses contains rather than equals, so it also matches the get_auto_call_recorder_pro_2
        // key registered in onCreatePreferences.
        if(this.lastKey.contains("get_auto_call_recorder_pro")) {
            // Open Google Play link
            AppSettings.showLinkDialogById(this.getActivity(),
                    R.string.redirect_to_google_play,
                    "market://details?id=com.raldatix.callrecorderpro");
        } else if(this.lastKey.equals("share_auto_call_recorder")) {
            // Share app
            shareApp(getActivity());
        } else if(this.lastKey.equals("cloud_dropbox")) {
            // Dropbox cloud
            CloudUtils.openCloudSettings(this.getActivity());
        } else if(this.lastKey.equals(new String(AppSettings.outcallFlagKey))) {
            // Relaunches the main screen: a fresh main activity is started before the running
            // MainActivity and this host activity are finished.
            try {
                Intent mainLaunch = ServiceUtil.createMainActivityIntent(this.getActivity());
                ServiceUtil.startActivitySafely(this.context, mainLaunch, "MainPreferenceFragment");
                MainActivity.finishMainActivity();
                getActivity().finish();
            } catch (Exception ex) {
            }
        } else if(this.lastKey.equals("about")) {
            Intent aboutActivity = new Intent(this.getActivity(), AboutActivity.class);
            ServiceUtil.startActivitySafely(this.context, aboutActivity, "MainPreferenceFragment");
        } else if(this.lastKey.equals("privacy_policy")) {
            String policyLink = "https://free.vendor.example/privacy-policy";
            // The pro variant uses its own policy page.
            if(AppSettings.isProVariant) {
                policyLink = "https://pro.vendor.example/privacy-policy";
            }
            Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(policyLink));
            ServiceUtil.startActivitySafely(this.context, internet, "MainPreferenceFragment");
        } else if(this.lastKey.equals("copy_device_info")) {
            ServiceUtil.copyDeviceInfo(this.getActivity());
        }

        // false leaves the click unconsumed so the default preference handling still runs.
        return false;
    }
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String s) {
		super.onCreatePreferences(savedInstanceState, s);

        boolean showPro = AppSettings.isProPromoDue(this.getActivity());

		// Free version
        if(!showPro) {
            // When syncProState reports true, the switch is forced off, disabled and given an
            // explanatory summary. Otherwise it is checked if the stored service-run flag is set,
            // and it stays enabled.
            if(AppSettings.syncProState(this.getActivity().getBaseContext())) {
                ((TwoStatePreference) this.prefManager.findPreference("service_run")).setChecked(false);
                this.prefManager.findPreference("service_run").setEnabled(false);
                this.prefManager.findPreference("service_run").setSummary(this.getResources().getString(R.string.disabled_because_pro_is_also_installed));
            } else {
                if(AppSettings.getServiceRun(this.getActivity().getBaseContext())) {
                    ((TwoStatePreference) this.prefManager.findPreference("service_run")).setChecked(true);
                }

                this.prefManager.findPreference("service_run").setEnabled(true);
            }

            this.prefManager.findPreference("get_auto_call_recorder_pro_2").setOnPreferenceClickListener(this);
        }
			
		// Register our stuff in OnPrefChangeListener
		this.prefManager.findPreference("share_auto_call_recorder").setOnPreferenceClickListener(this);
		// Only service_run uses the change listener; the other entries use click listeners.
		this.prefManager.findPreference("service_run").setOnPreferenceChangeListener(this);
		this.prefManager.findPreference("about").setOnPreferenceClickListener(this);
		this.prefManager.findPreference("privacy_policy").setOnPreferenceClickListener(this);
		this.prefManager.findPreference("cloud_dropbox").setOnPreferenceClickListener(this);
		this.prefManager.findPreference("copy_device_info").setOnPreferenceClickListener(this);
		
		// Get current version
		String versionName = "";
		// If the package lookup fails, the summary falls back to an empty version string.
		try {
			versionName = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException nnfe){}
		
		this.prefManager.findPreference("app_version").setSummary(versionName);
	}


    @Override
    protected void onSettingChanged(String key, String value) {
    }

	/**
	 * Builds a plain-text send intent whose subject and body are picked by isProVariant, with the
	 * body formatted around a store link built from the package name, and opens a chooser. If
	 * starting the chooser throws, a long toast is shown instead. It is static and works with any
	 * Context.
	 */
	public static void shareApp(Context context) {
		Resources r = context.getResources();
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
		
		// intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		String mailSubject = r.getString(AppSettings.isProVariant ? R.string.share_app_msg_subject_pro : R.string.share_app_msg_subject);
		String mailBody = String.format(r.getString(AppSettings.isProVariant ? R.string.share_app_msg_body_pro : R.string.share_app_msg_body), "http://market.android.com/details?id=" + AppSettings.getPackageName(context));
		
		// Setup
		intent.setType(mimetype);
		// An empty string adds no extra, so the receiving app gets only the parts that have text.
		if(mailSubject != null && !mailSubject.equals("")) {
			intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		}
		if(mailBody != null && !mailBody.equals("")) {
			intent.putExtra(Intent.EXTRA_TEXT, mailBody);
		}
		
		try {
			context.startActivity(Intent.createChooser(intent, r.getString(R.string.share_recording)));
		} catch(Exception ex) {
			Toast.makeText(context, r.getString(R.string.failed_to_share) + "!\n" + r.getString(R.string.please_use_external_program), Toast.LENGTH_LONG).show();
		}
	}
		
	@Override
	protected void showConfirmDialog(final ConfirmAction action) {
		// The message is chosen per action; only servicerun has one on this screen.
		this.builder = new AlertDialog.Builder(this.getActivity());
		
		// Get message
		switch(action) {
			case servicerun:
				this.dialogMessage = this.res.getString(R.string.are_you_sure_turn_off_automatic_recording);
				break;
			default:
				break;
		}
		
		// The dialog is not cancelable, so one of the two buttons must be pressed. Both buttons
		// clear any new-call notification. Only yes unchecks the switch and clears the service-run
		// flag, completing the change that onPreferenceChange rejected.
		this.builder.setMessage(this.dialogMessage).setCancelable(false).setPositiveButton(this.res.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				switch(action) {
					case servicerun:
						((TwoStatePreference) MainPreferenceFragment.this.prefManager.findPreference("service_run")).setChecked(false);
						AppSettings.setServiceRun(MainPreferenceFragment.this.getActivity().getBaseContext(), false);
						// If there is new call notification, clear it
						RecordingNotificationManager.getInstance(MainPreferenceFragment.this.getActivity().getBaseContext()).cancelNewCallNotification();
						break;
					default:
						break;
				}
				
			}
		}).setNegativeButton(this.res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				switch(action) {
					case servicerun:
						// If there is new call notification, clear it
						RecordingNotificationManager.getInstance(MainPreferenceFragment.this.getActivity().getBaseContext()).cancelNewCallNotification();
						break;
					default:
						break;
				}
			}
		});
		
		AlertDialog alert = this.builder.create();
		alert.show();
	}
}
