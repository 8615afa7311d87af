/*
 * Static helpers shared across the recorder: they read and write the default SharedPreferences,
 * launch share, playback and restart intents, pass audio parameter strings to AudioManager, and
 * pick storage paths and a recorder profile by SDK level. Many settings exist twice, under a
 * manual key and a "_presets" key, and the boolean "automatic_configuration_switch" decides which
 * one each getter and setter uses, so reads and writes made while the switch is in different
 * positions touch different keys. Mutable state lives in static fields: serviceState, pendingFlag,
 * cachedWidthDp and storageRoot, which is computed once when the class loads. Getters that store
 * numbers as strings parse them, so a non-numeric stored value throws NumberFormatException.
 */
package com.raldatix.callrecordercore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.devicefilter.DeviceRules;
import com.raldatix.callrecordercore.presets.BaseRecorderProfile;
import com.raldatix.callrecordercore.presets.ConditionalRecorderProfile;
import com.raldatix.callrecordercore.presets.DefaultRecorderProfile;
import com.raldatix.callrecordercore.presets.ExtendedRecorderProfile;
import com.raldatix.callrecordercore.presets.GainRecorderProfile;
import com.raldatix.callrecordercore.presets.PresetStore;
import com.raldatix.callrecordercore.preferences.MainPreferencesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServiceUtil {
	// static fields
	public static final String recordingsDir = String.format("/%s/CallRecordings", "sdcard");
	/**
	 * Computed once at class initialisation, so a storage card mounted or unmounted later does not
	 * change it; toStoragePath relies on this value.
	 */
	private static final String storageRoot = detectStorageRoot();

	/**
	 * Read and written only through the synchronized accessors below, which lock on
	 * ServiceUtil.class, so threads see a consistent value.
	 */
	private static int serviceState = 0;
	/**
	 * One-shot signal: setPendingFlag raises it and consumePendingFlag reports it once and clears
	 * it; the two are not synchronized.
	 */
	private static boolean pendingFlag = false; 

	public synchronized static int getServiceState() {
		return serviceState;
	}

	public synchronized static void setServiceState(int state) {
		serviceState = state;
	}

	// -------------------------------------
	public static boolean isServiceRunning(
			Context context, String classname) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) 
			context.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service entry the system will return, so no
		// limit cuts the search short.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(
				Integer.MAX_VALUE);

		for (int i = 0; i < runningServices.size(); ++i) {
			// Matches the fully qualified class name exactly; a simple class name never matches.
			if (classname.equals(runningServices.get(i).service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static Intent createMainActivityIntent(Context context) {
		// Explicit intent whose target class comes from AppSettings.resolver, so every caller
		// opens the same main screen.
		return new Intent(context, AppSettings.resolver.resolve()); 
	}
	
	public static void restartApp(final Activity activity) {
		try {
			// execute restart
			PreferenceManager.getDefaultSharedPreferences(activity);

			// The new main intent is built before any activity is finished, because finishing the
			// caller first could leave no context to start from.
			Intent restart = createMainActivityIntent(activity);
			// Order matters: the old main activity and the preferences activity are closed around
			// starting the fresh one, then the caller finishes last so the task is left with only
			// the restarted screen.
			MainActivity.finishMainActivity();
			startActivitySafely(activity, restart, "ServiceUtil");
			MainPreferencesActivity.finishIfRunning();
			activity.finish();
		} catch (Exception e) {
			// Any failure during the restart sequence is only logged, so the caller keeps running.
			DebugLog.debug(TAG, "Failed to restart app");
		}
	};
	
	private static final String TAG = "ServiceUtil";
	
	public static void enableVoiceCallPlayback(final Context context) {
		// Both the service name and the parameter string are the leading characters of each
		// literal passed through rot13; characters after the count are dropped.
		AudioManager audioManager = (AudioManager)context.getSystemService(decodeRot13Prefix("nhqvbes_voice_info", 5));
		audioManager.setParameters(decodeRot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));
	}
	
	public static void disableVoiceCallPlayback(final Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(decodeRot13Prefix("nhqvbes_voice_info", 5));
		audioManager.setParameters(decodeRot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));
	}
	
	/**
	 * Splits on underscore: "en_US" becomes Locale("en","US") and "en" becomes Locale("en"); a
	 * third part such as a variant is ignored, and a value ending in "_" has no country part and
	 * fails on tl[1].
	 */
	public static Locale getLocaleFromString(final String fullLocale) {
		Locale locale;
		if (fullLocale.contains("_")) {
			String[] tl = fullLocale.split("_");
			locale = new Locale(tl[0], tl[1]);
		} else {
			locale = new Locale(fullLocale);
		}
		return locale;
	}
	
	public static String decodeRot13Prefix(String data, int count) {
		// substring throws StringIndexOutOfBoundsException when count exceeds the string length.
		// Example: ("Abc", 2) keeps "Ab" and returns "No".
		return rot13(data.substring(0, count));
	}
	
	/**
	 * Letters a–m and A–M move forward 13 places and n–z and N–Z move back 13, so applying it
	 * twice returns the input; digits, '_', '=' and other characters pass through unchanged.
	 */
	public static String rot13(String data) {
		String result = "";
		char[] p = data.toCharArray();
		for (char c : p) {
			if (c >= 'a' && c <= 'z')
				if (c > 'm')
					c -= 13;
				else
					c += 13;
			else if (c >= 'A' && c <= 'Z')
				if (c > 'M')
					c -= 13;
				else
					c += 13;
			result += c;
		}
		return result;
	}
	
	public static void setLocale(final Context context, final String fullLocale) {
		// An empty string means "no user choice" and falls back to AppSettings.locale.
		String backup = fullLocale.equals("") ?
				AppSettings.locale.toString() : fullLocale;
		Locale locale = getLocaleFromString(backup);
		Locale.setDefault(locale);
		// A fresh Configuration carrying only the locale is applied to this context's resources,
		// and the JVM default locale is changed as well, so String.format and similar calls follow
		// it too.
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, 
				context.getResources().getDisplayMetrics());
	}
	
	public static void enableVoiceCallRecording(final Context context) {
		// Same mechanism as the playback pair above: the service name and parameter are taken from
		// rot13 of each literal's prefix.
		AudioManager audioManager = (AudioManager)context.getSystemService(decodeRot13Prefix("nhqvbes_manual_number", 5));
		audioManager.setParameters(decodeRot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
	}
	
	public static void disableVoiceCallRecording(final Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(decodeRot13Prefix("nhqvbes_manual_number", 5));
		audioManager.setParameters(decodeRot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));
	}

	// -----------------------------------------------------------------
	public static void applyTheme(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// The theme preference is a string; "0" selects the light style, "1" the dark one, any
		// other number leaves the activity's theme unchanged, and non-numeric text throws. Like
		// any setTheme call, this has to run before the activity inflates its layout.
		String stringValue = pref.getString("app-theme", "0");
		int value = Integer.parseInt(stringValue);

		switch (value) {
		case 0:
			activity.setTheme(R.style.Theme_CallRecorder_Light);
			break;
		case 1:
			activity.setTheme(R.style.Theme_CallRecorder);
			break;
		}

		// set status bar colour
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// On Lollipop and later the window is told to draw the system bar backgrounds
				// itself; a failure here is logged and does not stop the activity.
				Window window = activity.getWindow();   

				// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			} catch (Exception e) {
				Log.e(TAG, "Unable to set status bar colour", e);
			}
		}
	}

	public static void applyToolbarStyle(Activity activity) {
		styleToolbar(activity, true);
	}

	// more generic method
	public static void styleToolbar(Activity activity, boolean backArrow) {
		// Only pre-Lollipop devices are styled here; newer ones return at once.
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			return;

		// The activity's layout must contain R.id.toolbar, otherwise the calls below throw
		// NullPointerException.
		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

		if (backArrow) {
			int textColour = ContextCompat.getColor(activity, 
					android.support.design.R.color.abc_primary_text_material_dark);
			toolbar.setTitleTextColor(textColour);

			Drawable drawable = ContextCompat.getDrawable(activity, 
					R.drawable.ic_arrow_left_white_24dp);
			// SRC_IN replaces the arrow's pixels with the text colour while keeping its shape, so
			// icon and title share one colour.
			drawable.setColorFilter(ContextCompat.getColor(activity, 
					android.support.design.R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);

			toolbar.setNavigationIcon(drawable);
		}
	}

	// -----------------------------------------------------------------
	public static int getDefaultAudioSource() { return MediaRecorder.AudioSource.VOICE_CALL; }
	/**
	 * String forms of the defaults exist because the audio source, method and file type are stored
	 * as string preferences; loudness is stored as an int.
	 */
	public static String getDefaultAudioSourceString() { return ""+getDefaultAudioSource(); }
	public static int getDefaultAudioMethod() { return 1; }
	public static int getDefaultFileType() { return 1; }
	public static String getDefaultFileTypeString() { return ""+getDefaultFileType(); }
	public static int getDefaultLoudnessLevel() { return 0; }
	

	public static int getAudioMethod(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// The switch chooses between the preset-driven key and the manual key; both default to
		// method 1.
		boolean flag = pref.getBoolean("automatic_configuration_switch", false);
		return getAudioMethodFor(context, flag);
	}

	public static int getAudioMethodFor(final Context context, boolean flag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Passing flag directly lets callers read either key set without changing the stored
		// switch.
		if (flag) {
			String stringValue = pref.getString("audio_method_presets", ""+getDefaultAudioMethod());
			return  Integer.parseInt(stringValue);
		} else {
			String stringValue = pref.getString("audio_method", ""+getDefaultAudioMethod());
			return Integer.parseInt(stringValue);
		}
	}

	public static int getAudioSource(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean flag = pref.getBoolean("automatic_configuration_switch", false);

		if (flag) {
			// Default is the VOICE_CALL source number as a string, so an empty store yields
			// MediaRecorder.AudioSource.VOICE_CALL.
			String stringValue = pref.getString("audio_source_presets", getDefaultAudioSourceString());
			return Integer.valueOf(stringValue);
		} else {
			String stringValue = pref.getString("audio_source", getDefaultAudioSourceString());
			return Integer.valueOf(stringValue);
		}
	}

	public static String getLoudnessLevelKey(final Context context) {
		// Returns the key that getLoudnessLevel and setLoudnessLevel use right now, so a UI can
		// bind to the same key.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean flag = pref.getBoolean("automatic_configuration_switch", false);

		if (flag) {
			return "loudness_level_presets";
		} else {
			return "loudness_level";
		}
	}

	public static int getLoudnessLevel(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean flag = pref.getBoolean("automatic_configuration_switch", false);

		if (flag) {
			return pref.getInt("loudness_level_presets", getDefaultLoudnessLevel());
		} else {
			return pref.getInt("loudness_level", getDefaultLoudnessLevel());
		}
	}

	public static void setLoudnessLevel(final Context context, int value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean flag = pref.getBoolean("automatic_configuration_switch", false);

		if (flag) {
			// commit writes synchronously; the value lands under the key chosen by the switch at
			// call time, and flipping the switch later makes the other key active.
			pref.edit().putInt("loudness_level_presets", value).commit();
		} else {
			pref.edit().putInt("loudness_level", value).commit();
		}
	}

	public static int getFileType(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Missing value falls back to file type 1.
		String stringValue = pref.getString("file_type", getDefaultFileTypeString());
		return  Integer.valueOf(stringValue);
	}

	// ---------------------------------------------------------------
	public static void updateAudioManager(Activity activity, AudioManager audioManager, boolean isChecked) {
	}

	// ---------------------------------------------------------------
	public static String formatDuration(long duration) {
		// -1 is the "unknown" result of getMediaDuration and is shown as zero.
		if(duration == -1)
			duration = 0;
		// Hours appear only when non-zero. Example: 3,725,000 ms is 1 hour, remainder 125,000
		// gives 2 minutes and 5 seconds, so "1:02:05"; 65,000 ms gives "1:05".
		return (duration/(60*60*1000) != 0)?
				String.format("%d:%02d:%02d",
						duration/(60*60*1000),
						(duration%(60*60*1000))/(60*1000),
						((duration%(60*60*1000))%(60*1000))/1000)
						:
				String.format("%d:%02d", 
						(duration%(60*60*1000))/(60*1000),
						((duration%(60*60*1000))%(60*1000))/1000);
	}

	// --------------------------------------------
	public static int parseDuration(String duration) {
		// Returns -1 when the text has no colon; non-numeric parts throw NumberFormatException.
		int result = -1;
		String[] tokens = duration.split(":");
		// The first token is always read as hours and the second as minutes: "2:30" gives
		// 9,000,000 ms, "1:02:05" gives 3,725,000 ms. The int result overflows past roughly 596
		// hours.
		if(tokens.length > 1) {
			result = Integer.valueOf(tokens[0])*60*60*1000
					+ (Integer.valueOf(tokens[1])*60*1000);
			if(tokens.length == 3)
				result += (Integer.valueOf(tokens[2])*1000);
		}
		return result;
	}

	// ---------------------------------------------
	public static int getMediaDuration(Context context, String file) {
		// -1 signals an empty path or any failure, which formatDuration shows as zero.
		int count = -1;

		if(!file.isEmpty()) {
			try {
				try {
					// The path is parsed as a Uri, so plain file paths and content Uris both work.
					// If the player cannot be created, create returns null and the resulting
					// exception is swallowed by the outer catch.
					MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file));
					count = mp.getDuration();
					// The player is reset and released right after reading the duration so the
					// native media resources are freed.
					mp.reset();
					mp.release();
				} catch (IllegalArgumentException 
						| IllegalStateException e) {
					DebugLog.error(TAG, "Faild to  get duration from file", e);
				}
			} catch (Throwable e) {
			}
		}
		return count;
	}

	// ---------------------------------------------
	public static boolean consumePendingFlag() {
		// Returns true only for the first call after the flag is raised; later calls return false
		// until setPendingFlag(true) runs again.
		boolean result = false;
		if(pendingFlag) {
			pendingFlag = false;
			result = true;
		}
		return result;
	}

	public static void setPendingFlag(boolean flag) {
		pendingFlag = flag;
	}

	public static String toStoragePath(String result) {
		if(isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN) && 
				result != null && !result.isEmpty()) {
			// Only paths starting with "/sdcard/" are rewritten. Example with storageRoot
			// "/mnt/x": "/sdcard/CallRecordings/a.amr" keeps everything from index 7,
			// "/CallRecordings/a.amr", giving "/mnt/x/CallRecordings/a.amr". Null, empty and other
			// paths are returned unchanged, as is everything below Jelly Bean.
			if(result.indexOf(String.format("/%s/", "sdcard")) == 0)
				result = String.format("%s%s", storageRoot,
						result.substring("sdcard".length()+1));
		}
		return result;
	}

	private static String detectStorageRoot() {
		String result = null;
		String state = Environment.getExternalStorageState();
		// The external directory is used only when storage is mounted and writable.
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			if(Environment.getExternalStorageDirectory().canWrite())
				result = String.format("%s", 
						Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		// Any other storage state falls back to "/sdcard".
		if(result == null)
			result = String.format("/%s", "sdcard");
		return result;
	}

	public static boolean isSdkAtLeast(int sdk) {
		return (DeviceInfo.getSdkVersion() >= sdk);
	}

	public static boolean isSdkBelow(int sdk) {
		return (DeviceInfo.getSdkVersion() < sdk);
	}

	/* --------------------------------------------------------------------
	 * Share recordings
	 * ------------------------------------------------------------------
	 */
	public static void shareRecordings(Context context, String subject, String body, List<String> filenames) {
		final Intent createIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		createIntent.setType("audio/*");
		if (!subject.isEmpty())
			createIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!body.isEmpty())
			createIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		ArrayList<Uri> files = new ArrayList<Uri>();
		for (String filename : filenames) {
			String ext = getFileExtension(filename);
			// An all-uppercase extension such as "a.AMR" becomes "a.amr" in the Uri; no file is
			// renamed, so the Uri names the lowercase path. A name without a dot is treated as all
			// extension.
			if (ext.equals(ext.toUpperCase())) {
				// replace extension
				filename = replaceExtension(filename, ext.toLowerCase());
			}
			File formatted = new File(filename);
			Uri uri = null;
			if (DeviceInfo.getSdkVersion() 
					>= android.os.Build.VERSION_CODES.N ) {
				// From Nougat on, content Uris come from the FileProvider whose authority is
				// "<package>.fileprovider"; older releases share plain file Uris.
				uri = FileProvider.getUriForFile(context, String.format("%s.%s",
						context.getApplicationContext().getPackageName(),
						"fileprovider"), formatted);
			} else {
				uri = Uri.fromFile(formatted);
			}

			files.add(uri);
		}

		if (DeviceInfo.getSdkVersion() 
				>= android.os.Build.VERSION_CODES.N ) {
			// The read grant lets the receiving app open the content Uris; older releases need no
			// grant for file Uris.
			createIntent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		createIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		// The chooser is started through startActivitySafely, so a device with no handler only
		// logs the error.
		startActivitySafely(context, Intent.createChooser(createIntent, context.getResources()
				.getString(R.string.share_recording)), "ServiceUtil");
	}

	private static String getFileExtension(final String file) {
		// Takes the text after the last dot: "a.b.wav" gives "wav".
		return file.substring(file.lastIndexOf(".") + 1, file.length());
	}

	private static String replaceExtension(final String file, final String newExt) {
		// Keeps everything up to and including the last dot and appends the new extension.
		return String.format("%s%s", file.substring(0, file.lastIndexOf(".") + 1), newExt);
	}
	
	public static boolean isVoiceCallEnabled(final Context context) {
		int method = getAudioMethod(context);
		int type = getFileType(context);
		
		return isVoiceCallAudio(context, method, type);
	}

	public static boolean isVoiceCallAudio(Context context, int method, int type) {
		// Below Jelly Bean only file type 2 counts; from Jelly Bean on, method 2 or 3 or file type
		// 2 makes the result true. Example: method 1, type 1 on Jelly Bean gives false.
		boolean result = true;
		
		new DeviceInfo(context);
		if (isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
			result = (type == 2);
		} else if ( method == 2 || 
				method == 3 ||
				type == 2 )
			result = true;
		else
			result = false;
		return result;
	}

	public static void copyDeviceInfo(Context context) {
		// retrieve data
		DeviceInfo info = new DeviceInfo(context);
		// The report comes from DeviceInfo and is copied as plain text.
		String summary = info.buildReport();

		// Below Honeycomb only the older text clipboard service exists, so the legacy path is
		// used.
		if (isSdkBelow(Build.VERSION_CODES.HONEYCOMB)) {
			copyToClipboardLegacy(context, summary);
		} else {
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Device info", summary);
			clipboard.setPrimaryClip(clip);			
		}

		Toast.makeText(context, context.getResources()
				.getString(R.string.copied_to_clipboard), 
				Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("deprecation")
	private static void copyToClipboardLegacy(Context context, String text) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
				context.getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(text);
	}

	public static String lookupArrayValue(Context context, String key, int keysId, int valuesId) {
		String[] keys = context.getResources().getStringArray(keysId);
		String[] values = context.getResources().getStringArray(valuesId);

		int index = 0;
		// Searches the values array for key and returns the entry at the same index in the keys
		// array. Example: keys {"Light","Dark"}, values {"0","1"}, key "1" gives "Dark". The keys
		// array must be at least as long as values.
		for (String value : values) {
			if (value.equals(key))
				return keys[index];
			index += 1;
		}

		// Not found yields an empty string, not null.
		return "";
	}
	
	
	public static void sendLocalBroadcast(final Context context, final Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static String resolveThemeAttribute(Activity activity, int attribute) {
	    String result = null;
	    
	    Resources.Theme theme = activity.getTheme();
	    TypedValue value = new TypedValue();

	    // Returns null when the attribute does not resolve; a resolved attribute must hold a
	    // string value for toString to succeed.
	    if (theme.resolveAttribute(attribute, value, true)) {
	        result = value.string.toString();
	    }
	    
	    return result;
	}
	
	/**
	 * 0 means "not yet computed"; once set the width is never recomputed, even if the screen size
	 * changes.
	 */
	private static int cachedWidthDp = 0;
	
	public static int getScreenWidthDp(Context context) {
		if (cachedWidthDp != 0)
			return cachedWidthDp;
		
		else {
			final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			
			// Pixels divided by density gives dp, e.g. 1080 px at density 2.625 is 411 dp; results
			// above 1200 are capped at 1200.
			cachedWidthDp = (int)((float)displayMetrics.widthPixels / displayMetrics.density);
			
			if ( cachedWidthDp > 1200 )
				cachedWidthDp = 1200;
			
			return cachedWidthDp;
		}
	}
	
	public static PresetStore getRecorderStorage(final Context context) {
		return getRecorderImpl(context).getPresets();
	}
	
	private static BaseRecorderProfile getRecorderImpl(final Context context) {
		BaseRecorderProfile recorderImpl;
		new DeviceInfo(context);
		
		// Profiles by SDK: below Honeycomb the default one, below M the extended one, below API 25
		// the conditional one, and 25 or higher the gain one.
		if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
			recorderImpl = DefaultRecorderProfile.getInstance(context);
		else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M)
			recorderImpl = ExtendedRecorderProfile.getInstance(context);
		else if (DeviceInfo.getSdkVersion() < 25)
			recorderImpl = ConditionalRecorderProfile.getInstance(context);
		else
			recorderImpl = GainRecorderProfile.getInstance(context);
		
		return recorderImpl;
	}
	
	// --------------------------------------------------------
	public static void resetVoiceCallSettings(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		DebugLog.debug(TAG, "VoiceCall checker is enabled");
		
		boolean flag = preferences.getBoolean("automatic_configuration_switch", false);
		DebugLog.debug("AudioRecorder", "Preset flag: " + String.valueOf(flag));
		
		// These three keys hold the voice-call test state; they are cleared so the check can start
		// over.
		final String AUDIO_SOURCE_VOICE_CALL_ENABLED = "audio-source-voice-call-enabled";
		final String AUDIO_SOURCE_VOICE_CALL_TEST_DONE = "audio-source-voice-call-test-done";
		final String AUDIO_SOURCE_VOICE_CALL_TEST_COUNTER = "audio-source-voice-call-test-counter";
		
		// The source and method defaults go to whichever key set the switch currently selects; the
		// other set is left as it is.
		final String keyAudioSource = flag ? "audio_source_presets" : "audio_source";
		final String keyAudioMethod = flag ? "audio_method_presets" : "audio_method";
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(AUDIO_SOURCE_VOICE_CALL_ENABLED, false);
		editor.putBoolean(AUDIO_SOURCE_VOICE_CALL_TEST_DONE, false);
		editor.putInt(AUDIO_SOURCE_VOICE_CALL_TEST_COUNTER, 0);
		editor.putString(keyAudioSource, String.valueOf(getDefaultAudioSource()));
		editor.putString(keyAudioMethod, String.valueOf(getDefaultAudioMethod()));
		// All five writes are committed together in one synchronous call.
		editor.commit();
	}
	
	// ----------------------------------------------------
	// ----------------------------------------------------
	private static String readStringPref(Context context, String key, String def) {
		// Private read helpers share one pattern with their public wrappers below: read from the
		// default preferences with the caller's default.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, def);
	}
	
	public static String getStringPref(final Context context, String key, String def) {
		return readStringPref(context, key, def);
	}
	
	/**
	 * Every setter in this group uses commit, so the write finishes on the calling thread before
	 * it returns.
	 */
	public static void setStringPref(final Context context, String key, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	// ----------------------------------------------------
	private static int readIntPref(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(key, def);
	}
	
	public static int getIntPref(final Context context, String key, int def) {
		return readIntPref(context, key, def);
	}
	
	public static void setIntPref(final Context context, String key, int value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt(key, value);
		editor.commit();
	}
	
	// ----------------------------------------------------
	private static boolean readBoolPref(Context context, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, def);
	}
	
	public static void setBoolPref(final Context context, String key, boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getBoolPref(final Context context, String key, boolean value) {
		return readBoolPref(context, key, value);
	}
	
	// ----------------------------------------------------
	private static Long readLongPref(Context context, String key, Long def) {
		// The boxed default is unboxed for getLong, so passing a null default throws
		// NullPointerException.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(key, def);
	}
	
	public static void setLongPref(final Context context, String key, Long value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static Long getLongPref(final Context context, String key, Long value) {
		return readLongPref(context, key, value);
	}
	
	private static File[] getExternalRecordingDirs(Context context) {
		File[] result = null;
		new DeviceInfo(context);
		// Below KitKat the result stays null, so no external directory is reported.
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT)
			result = ContextCompat.getExternalFilesDirs(context, null);
		
		if (result != null) {
			// Only an array of exactly two entries with a non-null second one is kept; the second
			// entry is taken as the removable volume's files directory.
			if (result.length != 2)
				result = null;
			else if (result[1] == null)
				result = null;
		}
		
		return result;
	}
	
	public static boolean hasExternalStorage(final Context context) {
		File[] recordingsDirs = getExternalRecordingDirs(context);
		return (recordingsDirs != null);
	}
	
	public static String getExternalRecordingsPath(final Context context) {
		String result = null;
		File[] recordingsDirs = getExternalRecordingDirs(context);
		// Result is "<second files dir>/CallRecordings", or null when getExternalRecordingDirs
		// found no such volume.
		if (recordingsDirs != null)
			result = String.format("%s/%s", 
					recordingsDirs[1].getAbsolutePath(),
					"CallRecordings");
		
		return result;
	}
	
	public static void startActivitySafely(Context context, Intent intent, String tag) {
		// Only ActivityNotFoundException is caught and logged under the caller's tag; other
		// exceptions reach the caller.
		try {
			context.startActivity(intent);
		} catch ( ActivityNotFoundException e ) {
			DebugLog.error(tag, "Failed to start activity", e);
		}
	}
	
	public static void openRecordingInPlayer(final Activity activity, final String filename) {
		final Context activityContext = activity;
		
		File grantedFile = new File(filename);
		if (grantedFile != null) {
			Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW);
			// From Nougat on, the file is shared through the FileProvider with a read grant and a
			// MIME type from MimeTypeMap; older releases use a file Uri and the extension table in
			// getAudioMimeType.
			if (DeviceInfo.getSdkVersion() 
					>= android.os.Build.VERSION_CODES.N) {
				DebugLog.debug(TAG, "Playing external player: SDK >= 24");
				Uri uri = FileProvider.getUriForFile(activity, String.format("%s.%s",
						activity.getApplicationContext().getPackageName(),
						"fileprovider"), grantedFile);
				openIntent.setDataAndType( uri, getMimeTypeFromUri(uri) ); 
				openIntent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				DebugLog.debug(TAG, "Playing external player: SDK <= 23");
				Uri uri = Uri.fromFile(grantedFile);
				openIntent.setDataAndType(uri, getAudioMimeType(uri));
			}

			// Any launch failure, not only a missing handler, ends in a toast asking the user to
			// use an external player.
			try {
				activity.startActivity(openIntent);
			} catch (Exception e) {
				// The toast is posted to the UI thread so this method can also be called from
				// other threads.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = activityContext.getResources().getString(
								R.string.failed_to_play) + "!\n" + 
								activityContext.getResources().getString(
										R.string.please_use_external_player);
						Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show();
					}
				}); 
			}
		} 
	}

	// for API >= 24
	private static String getMimeTypeFromUri(Uri result) {
		// MimeTypeMap returns null for an extension it does not know, and the intent then carries
		// a null type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(result.toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	private static String getAudioMimeType(final Uri result) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(result.getEncodedPath());
		// Checks run in order with contains on the uppercased extension: "call.m4a" gives
		// "audio/mp4", "call.3gp" gives "video/3gpp", and anything unmatched stays "audio/amr".
		String type = "audio/amr";
		// defaults to  AMR file type
		if (extension.toUpperCase().contains("3GP"))
			type = "video/3gpp";
		else if (extension.toUpperCase().contains("AMR"))
			type = "audio/amr";
		else if (extension.toUpperCase().contains("WAV"))
			type = "audio/wav";
		else if (extension.toUpperCase().contains("AAC"))
			type = "audio/aac";
		else if (extension.toUpperCase().contains("M4A") ||
				extension.toUpperCase().contains("MP4"))
			type = "audio/mp4";
		return type;
	}
	
	// ----------------------------------------------------
	public static Intent getAutoStartIntent() {
		// Explicit intent for a vendor security app's autostart screen; whether that app is
		// installed is not checked, so it should be started through startActivitySafely.
		final String MIUI_AUTOSTART_COMPONENT_NAME = 
				"com.miui.securitycenter";
		final String MIUI_AUTOSTART_ACTIVITY_CLASS_NAME = 
				"com.miui.permcenter.autostart.AutoStartManagementActivity";
		
		Intent activityIntent = new Intent();
		activityIntent.setComponent(new ComponentName(MIUI_AUTOSTART_COMPONENT_NAME, 
				MIUI_AUTOSTART_ACTIVITY_CLASS_NAME));
		return activityIntent;
	}
	
	public static Intent getRunningActivityIntent(Context context) {
		// The "action" extra set to "running" is what the preferences screen receives from this
		// intent.
		Intent activityIntent = new Intent(context, MainPreferencesActivity.class);
		activityIntent.putExtra("action", "running");
		return activityIntent;
	}
	
	public static boolean isAutoStartRequired(Context context) {
		DeviceInfo info = new DeviceInfo(context);
		DeviceRules rules = new DeviceRules(info);
		
		// True only on API 23 and only when at least one of the four device rules matches.
		return (DeviceInfo.getSdkVersion() == 23) && 
				(rules.isAutoStartVendor() || rules.isAutoStartBrand()
				|| rules.isAutoStartModel() || rules.isAutoStartDevice());
	}
	
	// ---------------------------------------------------
	public static void applyLowLevelPlayerFix(Context context) {
		DeviceInfo info = new DeviceInfo(context);
		DeviceRules rules = new DeviceRules(info);
		
		// On API 24 and above, devices matched by the rule get the custom low-level player
		// switched on through two stored preferences.
		if ((DeviceInfo.getSdkVersion() >= 24) && rules.needsLowLevelPlayer()) {
			enableCustomPlayer(context);
		}
	}
	
	private static void enableCustomPlayer(Context context) {
		// Both keys are written so the boolean switch and the chosen player implementation agree.
		ServiceUtil.setBoolPref(context, "player_low_level", true);
		ServiceUtil.setStringPref(context, "audio-player-impl", "player-custom");
	}
	
	// -----------------------------------------
	// delay call API
	public static int getDefaultDelayCall(final Context context, int type) {
		int result = 0;
		// Type 0 reads the "_in" keys with 500 ms as fallback, type 1 the "_out" keys with 1000
		// ms; any other type returns 0.
		if (getBoolPref(context, "automatic_configuration_switch", false)) {
			switch (type) {
			case 0:
				result = ServiceUtil.getIntPref(context, "delay_call_in_default_presets", 500);
				break;
			case 1:
				result = ServiceUtil.getIntPref(context, "delay_call_out_default_presets", 1000);
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case 0:
				result = ServiceUtil.getIntPref(context, "delay_call_in_default", 500);
				break;
			case 1:
				result = ServiceUtil.getIntPref(context, "delay_call_out_default", 1000);
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	public static int getDelayCall(final Context context, int type) {
		int result = 0;
		// Lookup falls back in two steps. Example: switch off, nothing stored, type 1:
		// "delay_call_out" is missing, "delay_call_out_default" is missing, so 1000 is returned.
		// The default chain is evaluated on every call, even when the main key exists.
		if (getBoolPref(context, "automatic_configuration_switch", false)) {
			switch (type) {
			case 0:
				result = ServiceUtil.getIntPref(context, "delay_call_in_presets", getDefaultDelayCall(context, 0));
				break;
			case 1:
				result = ServiceUtil.getIntPref(context, "delay_call_out_presets", getDefaultDelayCall(context, 1));
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case 0:
				result = ServiceUtil.getIntPref(context, "delay_call_in", getDefaultDelayCall(context, 0));
				break;
			case 1:
				result = ServiceUtil.getIntPref(context, "delay_call_out", getDefaultDelayCall(context, 1));
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	public static void setDelayCall(final Context context, int type, int value) {
		// Only types 0 and 1 are stored; any other type writes nothing.
		if (getBoolPref(context, "automatic_configuration_switch", false)) {
			switch (type) {
			case 0:
				ServiceUtil.setIntPref(context, "delay_call_in_presets", value);
				break;
			case 1:
				ServiceUtil.setIntPref(context, "delay_call_out_presets", value);
				break;
			}
		} else {
			switch (type) {
			case 0:
				ServiceUtil.setIntPref(context, "delay_call_in", value);
				break;
			case 1:
				ServiceUtil.setIntPref(context, "delay_call_out", value);
				break;
			}
		}
	}
}
