/*
 * Holds process-wide static settings shared by the free and pro app variants. initForCurrentApp
 * picks a variant from the package name and fills the identity fields once. The preference
 * accessors lazily cache values from the default SharedPreferences in nullable fields: each setter
 * commits synchronously and then updates its cache, while each private read method always goes to
 * preferences. syncProState ties several of these flags together. In the free package it checks
 * whether the pro package is installed and its service has run, then toggles the block-recording
 * flag while saving or restoring the service-run choice. Helpers also open links, show a link
 * dialog, and update a recording's comments before asking SyncService to push them to the cloud.
 */
package com.raldatix.callrecordercore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import com.raldatix.callrecorder.CallRecorderService;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecorder.widget.CallRecorderWidgetProvider;
import com.raldatix.callrecordercore.cloud.CloudService;
import com.raldatix.callrecordercore.cloud.CloudServiceFactory;
import com.raldatix.callrecordercore.cloud.SyncService;
import com.raldatix.variant.ProCallRecorderService;
import com.raldatix.variant.widget.ProWidgetProvider;

import java.util.Date;
import java.util.Locale;

/**
 * Process-wide static state shared by both app variants; initForCurrentApp must run before
 * mainActivityClass, appName, widgetClass or isPro are read.
 */
public class AppSettings {
	/**
	 * Becomes true only through initCallRecorderPro; isProPromoDue returns false while it is
	 * false.
	 */
	public static boolean isPro = false;
	public static Class<?> mainActivityClass = null;
	public static String appName = "";
	private static String packageName = "";
	public static boolean isProVariant = false;
	public static int notificationIcon = 0;
	public static boolean pendingFlag = false;
	private static boolean lastActionSucceeded = false;
	public static final ClassResolver resolver = new ClassResolver();
	/**
	 * These Boolean caches use null to mean not read yet. Once a getter fills one, a value written
	 * to the same key other than through the matching setter is not seen by that getter.
	 */
	private static Boolean whatsNew = null;
	private static Boolean autoSaveToCloud = null;
	private static Boolean proServiceWasRunning = null;
	private static Boolean blockRecordingFlag = null;
	private static Boolean serviceRun = null;
	private static Boolean serviceRunLastState = null;
	/**
	 * Zero means unknown: readProVersionInstallTime goes to preferences only while this is zero.
	 */
	private static long proVersionInstallTime = 0;
    /**
     * -1 marks the counter as not loaded; the stored counter itself defaults to 3.
     */
    private static int checkboxCounter = -1;

	private static Boolean syncCloudWifiOnly = null;
    private static Date lastSyncTime = null;

	public static String defaultTag = "";
    
    public static int shakeThreshold = 20;
    public static RecordingNotificationManager.NotificationState syncState = RecordingNotificationManager.NotificationState.EMPTY;
    public static int widgetLayout = 0;						
    public static Class widgetClass;

	/**
	 * These preference keys are turned into strings with new String(byte[]) in isProPromoDue,
	 * which uses the platform default charset.
	 */
	public static final byte[] timingFlagsKey = {116, 105, 109, 105, 110, 103, 95, 102, 108, 97, 103, 115};
	public static final byte[] recentCallsKey = {114, 101, 99, 101, 110, 116, 95, 99, 97, 108, 108, 115};
	public static final byte[] outcallFlagKey = {111, 117, 116, 99, 97, 108, 108, 97, 100, 95, 102, 108, 97, 103};

	public static final String[] supportedLanguages = new String[] { "en", "fr", "es_ES", "es", "pt_BR", "pt_PT", "ja",
			"ko", "de", "ru", "ar", "zh_CN", "zh_TW", "nl", "it", "sv", "pl", "tr", "hi", "vi", "th", "sk", "no", "lt",
			"lv", "in", "hu", "el", "fi", "et", "da", "cs", "ca", "ro", "bg", "hr", "iw", "fil", "sr", "uk", "fa",
			"az", "bn", "kn", "mk", "ml", "ms", "my", "sl", "ta", "te", "af", "am", "be", "eu", "or" };
	public static Locale locale = null;

	public static final Object lock = new Object();
	
	private static boolean active = false;
	
	private static int reserved = 0;

	/**
	 * The pro package gets the pro setup; every other package name, including an unexpected one,
	 * gets the free setup.
	 */
	public static void initForCurrentApp(Context context) {
		if (context.getPackageName().equals("com.raldatix.callrecorderpro")) {
			AppSettings.initCallRecorderPro();
		} else {
			AppSettings.initCallRecorder();
		}
	}
	
	public static boolean getActive() {
		return active;
	}
	
	public static void setActive(boolean isActive) {
		active = isActive;
	}
	
	/**
	 * Returns the name set by the init methods or setPackageName; otherwise it takes the package
	 * of the first context passed in and keeps it.
	 */
	public static String getPackageName(Context context) {
		if (packageName == "") packageName = context.getPackageName();
		return packageName;
	}
	
	public static void setPackageName(String name) {
		packageName = name;
	}
	
	/**
	 * Returns null for any package other than the two known variants, so callers must handle null.
	 */
	public static Class resolveServiceClass(Context context) {
		Class cls = null;
		if (getPackageName(context).equals("com.raldatix.callrecorder")) {
			cls = CallRecorderService.class;
		}
		else if (getPackageName(context).equals("com.raldatix.callrecorderpro")) {
			cls = ProCallRecorderService.class;
		}
		return cls;
	}
	
	/**
	 * Gives fully qualified service class names for a package passed by name.
	 * computeProEligibility uses this to ask ServiceUtil whether the pro service is running, and
	 * it returns null for unknown packages.
	 */
	public static String resolveServiceClassName(String pack) {
		String cls = null;
		if (pack.equals("com.raldatix.callrecorder")) {
			cls = "com.raldatix.callrecorder.CallRecorderService";
		}
		else if (pack.equals("com.raldatix.callrecorderpro")) {
			cls = "com.raldatix.variant.ProCallRecorderService";
		}
		return cls;
	}

	private static boolean readWhatsNew(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true makes getWhatsNew report true until setWhatsNew stores false.
        return prefs.getBoolean("whats_new", true);
	}
	
	public static void setWhatsNew(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("whats_new", value);
		editor.commit();
		whatsNew = value;
	}
	
	public static boolean getWhatsNew(Context context) {
		if (whatsNew == null)
			whatsNew = readWhatsNew(context);
		return whatsNew;
	}
	
	private static boolean readAutoSaveToCloud(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never stored.
        return prefs.getBoolean("auto_save_to_cloud_pro", true);
	}
	
	public static void setAutoSaveToCloud(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("auto_save_to_cloud_pro", value);
		editor.commit();
		autoSaveToCloud = value;
	}
	
	public static boolean getAutoSaveToCloud(Context context) {
		if (autoSaveToCloud == null)
			autoSaveToCloud = readAutoSaveToCloud(context);
		return autoSaveToCloud;
	}
	
	private static boolean readProServiceWasRunning(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a fresh install has never seen the pro service running.
        return prefs.getBoolean("pro_service_was_running", false);
	}
	
	public static void setProServiceWasRunning(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pro_service_was_running", value);
		editor.commit();
		proServiceWasRunning = value;
	}
	
	public static boolean getProServiceWasRunning(Context context) {
		if (proServiceWasRunning == null) {
			proServiceWasRunning = readProServiceWasRunning(context);
		}
		return proServiceWasRunning;
	}
	
	private static boolean readBlockRecordingFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("block_recording_flag", false);
	}
	
	public static void setBlockRecordingFlag(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("block_recording_flag", value);
		editor.commit();
		blockRecordingFlag = value;
	}
	
	public static boolean getBlockRecordingFlag(Context context) {
		if (blockRecordingFlag == null)
			blockRecordingFlag = readBlockRecordingFlag(context);
		return blockRecordingFlag;
	}
	
	private static boolean readServiceRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key was never written.
        return prefs.getBoolean("service_run", true);
	}
	
	public static void setServiceRun(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("service_run", value);
		editor.commit();
		serviceRun = value;
	}
	
	public static boolean getServiceRun(Context context) {
		if (serviceRun == null) {
			serviceRun = readServiceRun(context);
		}
		return serviceRun;
	}
	
	private static boolean readServiceRunLastState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("service_run_last_state", false);
	}
	
	public static void setServiceRunLastState(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("service_run_last_state", value);
		editor.commit();
		serviceRunLastState = value;
	}
	
	public static boolean getServiceRunLastState(Context context) {
		if (serviceRunLastState == null) {
			serviceRunLastState = readServiceRunLastState(context);
		}
		return serviceRunLastState;
	}
	
	/**
	 * Returns the cached time when it is nonzero; otherwise it returns the stored value (0 if
	 * absent) without filling the cache.
	 */
	private static long readProVersionInstallTime(Context context) {
		if (proVersionInstallTime == 0) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        return prefs.getLong("pro_version_install_time", 0);
		} else {
			return proVersionInstallTime;
		}
	}
	
	public static void setProVersionInstallTime(Context context, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("pro_version_install_time", value);
		editor.commit();
		proVersionInstallTime = value;
	}

    private static int readCheckboxCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 3 makes isAutoSaveHintDue false when nothing was ever stored.
        return prefs.getInt("checkbox_counter_auto_save_to_cloud", 3);
    }

    public static void setCheckboxCounter(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("checkbox_counter_auto_save_to_cloud", value);
        editor.commit();
        checkboxCounter = value;
    }

    /**
     * Example: a stored 1 gives 1 < 3, so the hint is due; after two increments the counter
     * reaches 3 and it stops being due.
     */
    public static boolean isAutoSaveHintDue(Context context) {
        if (checkboxCounter == -1) checkboxCounter = readCheckboxCounter(context);
        return (checkboxCounter < 3);
    }

    /**
     * Call this after isAutoSaveHintDue has loaded the counter, because ++ works on the cached
     * value; starting from -1 it would store 0.
     */
    public static void incrementCheckboxCounter(Context context) {
        setCheckboxCounter(context, ++checkboxCounter);
    }
	
	private static boolean readSyncCloudWifiOnly(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sync_cloud_wifi_only", true);
	}
	
	public static void setSyncCloudWifiOnly(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sync_cloud_wifi_only", value);
		editor.commit();
		syncCloudWifiOnly = value;
	}
	
	public static boolean getSyncCloudWifiOnly(Context context) {
		if (syncCloudWifiOnly == null)
			syncCloudWifiOnly = readSyncCloudWifiOnly(context);
		return syncCloudWifiOnly;
	}
	
	private static Date readLastSyncTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long value = prefs.getLong("last_sync_time", -1);
        // A stored -1 (the absent or cleared value) or 0 is read as no sync time.
        return (value > 0) ? new Date(value) : null;
	}
	
	public static void setLastSyncTime(Context context, Date value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_sync_time", (value != null) ? value.getTime() : -1);
		editor.commit();
		lastSyncTime = value;
	}
	
	/**
	 * A null result is not cached, so every call rereads preferences until a sync time has been
	 * set.
	 */
	public static Date getLastSyncTime(Context context) {
		if (lastSyncTime == null)
			lastSyncTime = readLastSyncTime(context);
		return lastSyncTime;
	}

    private static Boolean boostVolumeCache = null;

    private static boolean readBoostVolume(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("boostvolume", true);
    }

    public static void setBoostVolume(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("boostvolume", value);
        editor.commit();
        boostVolumeCache = value;
    }

    public static boolean getBoostVolume(Context context) {
        if (boostVolumeCache == null) boostVolumeCache = readBoostVolume(context);
        return boostVolumeCache;
    }

    private static Boolean initialSettings = null;

    private static boolean readInitialSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("initial_settings", true);
    }

    public static void setInitialSettings(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("initial_settings", value);
        editor.commit();
        initialSettings = value;
    }

    public static boolean getInitialSettings(Context context) {
        if (initialSettings == null) initialSettings = readInitialSettings(context);
        return initialSettings;
    }

    /**
     * Write-only, with no cache; nothing shown here reads this key.
     */
    public static void setBluetoothMessageFlag(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bluetooth_message_flag", value);
        editor.commit();
    }
	
	/**
	 * Returns -1 when the package is not installed, which computeProEligibility treats as pro
	 * being absent.
	 */
	public static long getFirstInstallTime(Context context, String packName) {
        PackageManager pm = context.getPackageManager();
        long time = -1;

        try {
            time = pm.getPackageInfo(packName, PackageManager.GET_ACTIVITIES).firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException nfe) {
        }

        return time;
	}

	/**
	 * Example: in the free app the pro service is found running, so pro is true while the block
	 * flag is false. The current service_run choice is saved into service_run_last_state and the
	 * flag becomes true. When pro later disappears, service_run is restored from that saved value
	 * and the flag is cleared. When pro already equals the flag, nothing is written.
	 */
	public static boolean syncProState(Context context) {
		boolean pro = computeProEligibility(context);

		if (pro != getBlockRecordingFlag(context)) {
			if (pro == true) {
				setServiceRunLastState(context, getServiceRun(context));
			} else {
				setServiceRun(context, getServiceRunLastState(context));
			}
			setBlockRecordingFlag(context, pro);
		}
		
		return pro;
	}
	
	/**
	 * Only the free package can yield true; the pro package and unknown packages always get false.
	 */
	private static boolean computeProEligibility(Context context) {
		boolean pro = false;

		if (getPackageName(context).equals("com.raldatix.callrecorder")) {
			long time = getFirstInstallTime(context, "com.raldatix.callrecorderpro");
			// Pro is not installed, so the remembered running state is cleared and pro stays
			// false.
			if (time == -1) {
				if (getProServiceWasRunning(context)) {
					setProServiceWasRunning(context, false);
				}
			} else {
				// A changed first-install time means pro was installed again. The new time is
				// recorded and the running flag is cleared, so the new install must be seen
				// running before it counts.
				if (readProVersionInstallTime(context) != time) {
					setProVersionInstallTime(context, time);
					if (getProServiceWasRunning(context)) {
						setProServiceWasRunning(context, false);
					}
				}
				// Reads preferences directly rather than the cache; the setters above write both,
				// so the two agree here.
				if (readProServiceWasRunning(context)) {
					pro = true;
				} else {
					// The first time the pro service is seen running, this is remembered, so later
					// checks return true even when the service is not running.
					if (ServiceUtil.isServiceRunning(context, resolveServiceClassName("com.raldatix.callrecorderpro"))) {
						setProServiceWasRunning(context, true);
						pro = true;
					}
				}
			}
		}

		return pro;
	}

	/**
	 * Any exception from startActivity, such as having no app to handle the URI, gives false.
	 */
	public static boolean openUri(Context context, String address) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
    	boolean result = false;
    	
    	try {
    		context.startActivity(browserIntent);
    		result = true;
        } catch (Exception e) {
        	result = false;
        }
    	
    	return result;
	}
	
	public static boolean showLinkDialogById(final Context context, int resourceId, final String url) {
		return showLinkDialog(context, context.getResources().getString(resourceId), url);
	}

	public static boolean showLinkDialog(final Context context, String message, final String url) {
    	Resources res = context.getResources();
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(message)
    	    		.setCancelable(false)
    	    		.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    				// The OK button stores openUri's outcome in the shared
    	    				// lastActionSucceeded field.
    	    				lastActionSucceeded = openUri(context, url);
    	    			}
    	    		})
    	    		.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    			}
    	    		});

    	builder.create().show();

    	// show() does not wait for a button, so this returns whatever lastActionSucceeded held
    	// when the dialog appeared.
    	return lastActionSucceeded;
	}

	public static void updateRecordStatus(final Context context, RecordingsManager database, int recordId, String status) {
		// With a null subject, only the trimmed status is written, through updateCommentSubject.
		updateRecordStatusAndSync(context, database, recordId, status, null);
	}

	public static void updateRecordStatusAndSync(final Context context, RecordingsManager db, int recordId, String title, String subject) {
	    RecordingsManager database = db;

    	try {
    		// The database is opened here and closed in finally, so it is closed even if an update
    		// or the cloud setup throws.
    		database.openWritableDatabase();
    		
    		if (subject != null) {
    			database.updateCommentsWithContext(context, recordId, title.trim(), subject.trim());
    		} else {
    			database.updateCommentSubject(recordId, title.trim());
    		}
    		
    		// Read after the comment update; only locations 1 and 2 lead to a cloud update.
    		int location = database.getCloudLocation(recordId); 

			CloudServiceFactory factory = new CloudServiceFactory(context);
			CloudService cloudSession = factory.createCloudService();
			if (cloudSession != null) {
	    		cloudSession.initialize();
	    		
				// test cloud connection
				if ((cloudSession.isSignedIn() || cloudSession.isConnected())
					&& ((location == 1) || (location == 2))) { 

					// update comments in the cloud
		    		if (location == 1) {
		    			database.setCloudLocation(recordId, 4);
		    		} else {
		    			database.setCloudLocation(recordId, 5);
		    		}
		    		
					// start service to update comments
					Intent i = new Intent(context, SyncService.class);
					// Action 2 is what this method sends to SyncService after moving the location.
					i.putExtra("action", 2);
			    	context.startService(i);
				}
			}
		} finally {
			database.closeDatabase();
		}			
	}
	
	/**
	 * True only in the pro variant when the flag under outcallFlagKey is false and the count under
	 * recentCallsKey is at most 6. A missing count reads as 0, so it returns true.
	 */
	public static boolean isProPromoDue(Context context) {
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if ((isPro) && (!(prefs.getBoolean(new String(outcallFlagKey), false)))) {
			if (prefs.getInt(new String(recentCallsKey), 0) <= 6) result = true;
		}
		
		return result;
	}

	/**
	 * Runs once per process: a non-null mainActivityClass skips it, so a later call for the other
	 * variant changes nothing.
	 */
	private static void initCallRecorder() {
		if (mainActivityClass == null) {
			isPro = false;
			mainActivityClass = resolver.resolve();
			appName = "Auto Call Recorder";
			AppSettings.setPackageName("com.raldatix.callrecorder");
			notificationIcon = R.drawable.icon_notification;
			widgetLayout = R.layout.widget_layout;
			widgetClass = CallRecorderWidgetProvider.class;
			isProVariant = false;
			// Clearing these caches makes the next getters reread preferences.
			whatsNew = null;
			autoSaveToCloud = null;
		}
	}

	private static void initCallRecorderPro() {
		// Uses the same once-per-process guard as initCallRecorder, but sets isPro and
		// isProVariant to true and uses the pro widget layout and provider.
		if (mainActivityClass == null) {
			isPro = true;
			mainActivityClass = resolver.resolve();
			appName = "Auto Call Recorder Pro";
			AppSettings.setPackageName("com.raldatix.callrecorderpro");
			notificationIcon = R.drawable.icon_notification;
			widgetLayout = R.layout.widget_layout_pro;
			widgetClass = ProWidgetProvider.class;
			isProVariant = true;
			whatsNew = null;
			autoSaveToCloud = null;
		}
	}

}
