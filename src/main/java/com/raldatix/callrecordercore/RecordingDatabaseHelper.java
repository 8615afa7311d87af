/*
 * Creates and migrates the app's SQLite database and, alongside the schema, seeds and rewrites
 * shared preferences. onCreate builds the recordings, settings and contact-list tables in their
 * current shape and writes first-run preference values. onUpgrade runs a chain of independent
 * version-gated blocks, each firing when the stored version is below its threshold, so one upgrade
 * from an old version runs every later block in source order. Column additions tolerate failure,
 * and several blocks use DeviceInfo, DeviceRules, PresetStore and ServiceUtil to reset audio
 * settings on matching devices. The Context from the constructor is shared by every step that
 * touches preferences or system services.
 */
package com.raldatix.callrecordercore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.devicefilter.DeviceRules;
import com.raldatix.callrecordercore.presets.PresetStore;

import java.util.Date;
import java.util.Locale;

public class RecordingDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept because onCreate and onUpgrade receive only the database, yet need preferences,
	 * services and the package manager.
	 */
	Context context = null;
	private Resources resources = null;

	public RecordingDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

		super(context, name, factory, version);

		resources = context.getResources();
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs before AppSettings.isProVariant is read below.
		AppSettings.initForCurrentApp(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// With readAgain false, setDefaultValues fills in defaults only the first time it runs for
		// this app and does not replace values already stored.
		if (AppSettings.isProVariant) {
			// read all default settings from preferences_pro.xml file
			PreferenceManager.setDefaultValues(context, R.xml.preferences_pro, false);
		} else {

			PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		}


		// The fresh schema already holds every column that onUpgrade adds one by one, so new
		// databases never go through those ALTER TABLE steps.
		db.execSQL("create table recordings(" +
				"Id integer PRIMARY KEY, " +
				"PhoneNumber char(20), " +
				"ContactName NVARCHAR default '', " +
				"Name char(20), " +
				"FilePath varchar, " +
				"Date integer, " +
				"Status integer default 0, " +
				"CommentSubject NVARCHAR default ''," +
				"Comment NVARCHAR default ''," +
				"CallType int default 0, " +
				"Duration varchar default ''," +
				"CloudLocation integer default 0, " +
				"CloudPath NVARCHAR default '', " +
				"CloudMetaPath NVARCHAR default '', " +
				"RecordingDuration int default -1" +
				");");

		db.execSQL("create table settings(name char(20) PRIMARY KEY, value char(60));");

		db.execSQL("create table contacts_to_record(contact_id long default 0, contact_key varchar default '');");
		db.execSQL("create table contacts_to_ignore(contact_id long default 0, contact_key varchar default '');");
		// Shared with the version-4 upgrade block; its try/catch lets it run even if the table
		// already exists.
		createContactsToAutosave(db);

		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-ignore-flag", true);
		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-record-flag", true);
		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-auto-save-flag", true);

		// Writes rate_flag, rate_counter and rate_counter_threshold only when rate_flag is absent,
		// so earlier values survive.
		initRateDefaults();

		Editor edit = prefs.edit();
		if (AppSettings.isProVariant) {
			edit.putBoolean("recording_notification_alert_messagebox", true);
		} else {
			edit.putBoolean("recording_notification_alert_messagebox", false);
		}
		edit.putBoolean("whats_new", true);
		edit.commit();

		new DeviceInfo(context);

		// The editor is reused after commit; this second commit stores only call_subject_comments,
		// because the earlier changes were already written.
		edit.putBoolean("call_subject_comments", true);
		edit.commit();
        
        ServiceUtil.setBoolPref(context, "show-disclaimer", true);
        ServiceUtil.applyLowLevelPlayerFix(context);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {

		// deviceInfo and deviceRules are built once here and shared by the device-specific blocks
		// below.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final DeviceInfo deviceInfo = new DeviceInfo(this.context);
		DeviceRules deviceRules = new DeviceRules(deviceInfo);

        // Thresholds are checked independently, not as else-if: a database at version 50 skips
        // every block gated at 48 or lower and runs the blocks for 51, 53, 56 and upward in order.
        if(3 >= oldVersion){
            initRateDefaults();
        }
		
		if (4 >= oldVersion) {
            createContactsToAutosave(db);
			// Each ALTER TABLE has its own try/catch, so an error such as an already-present
			// column is dropped and the next column and later blocks still run.
			try{
				db.execSQL("alter table recordings ADD COLUMN CommentSubject NVARCHAR default '';");
			} catch (Exception e) {

			}

			try{
				db.execSQL("alter table recordings ADD COLUMN Comment NVARCHAR default '';");
			} catch (Exception e) {

			}
			
            try{
				db.execSQL("alter table recordings ADD COLUMN CallType int default 2;");
			} catch (Exception e) {

			}
		}

  if( 19 >= oldVersion ) {

			Editor edit = prefs.edit();
			edit.putBoolean("recording_notification_alert_messagebox", true);
			edit.putBoolean("recording_status_notification", true);
			edit.commit();
		}

		if (32 >= oldVersion) {
			try {
				db.execSQL("alter table recordings ADD COLUMN Duration varchar default '';");
			} catch (Exception e) {
			}
		}

		if( 36 >= oldVersion ) {
			
			try {
				db.execSQL("alter table recordings ADD COLUMN CloudPath NVARCHAR default '';");
			} catch (Exception e) { }
			try {
				db.execSQL("alter table recordings ADD COLUMN CloudLocation int default 0;");
			} catch (Exception e) { }
			
			try {
				db.execSQL("alter table recordings ADD COLUMN CloudMetaPath NVARCHAR default '';");
			} catch (Exception e) { }
			
			Editor edit = prefs.edit();
			edit.putBoolean("whats_new", true);
			edit.commit();

			// The same editor is reused after the previous commit, so this commit stores only this
			// key.
			edit.putBoolean(new String(AppSettings.outcallFlagKey), false);
			edit.commit();
		}

        // From here on the checks use < rather than >=, so a block runs only for versions strictly
        // below its number.
        if( oldVersion < 39 ) {
            setConnectivityReceiverEnabled(true);
            enableRecordingFlags();

        }


        if( oldVersion < 40 ) {
            enableRecordingFlags();
            
        }

        if( oldVersion < 43 ) {
            enableRecordingFlags();
            
        }

        
        if( oldVersion < 44 ) {
            enableRecordingFlags();
            
        }

		if( oldVersion < 48 ) {
            // add contact name field to recordings db table
            try{
                db.execSQL("alter table recordings ADD COLUMN ContactName NVARCHAR default '';");
            } catch (Exception e) {

            }

			AppSettings.setLastSyncTime(context, new Date());
			
			enableRecordingFlags();
			
			RateKeys.setFlag(this.context, RateKeys.PRIMARY, false);
			RateKeys.setFlag(this.context, RateKeys.SECONDARY, false);

		}

        // Example: counter 500 with rate_flag true becomes counter 350 and threshold 400; with
        // rate_flag false the threshold ends as 1400, because that put comes later on the same
        // editor and overrides 400.
        if( oldVersion < 51 ) {
            final String rc = "rate_counter";

            final int counter = prefs.getInt(rc, 0);
            final boolean shouldRate = prefs.getBoolean("rate_flag", true);
            final Editor editor = prefs.edit();

            if (counter > 410) {
                editor.putInt(rc, 350);
                editor.putInt("rate_counter_threshold", 400);
            }

            if (!shouldRate) {
                editor.putInt("rate_counter_threshold", 1400);
            }

            editor.commit();
        }

        if( oldVersion < 53 ) {
			enableRecordingFlags();
        
        }

        if( oldVersion < 56 ) {
            final String rc = "rate_counter_threshold";

            // Only a stored threshold of exactly 1000 is lowered to 400; an absent key reads as
            // 400 and nothing is written.
            final int counter = prefs.getInt(rc, 400);
            if( 1000 == counter) {

                final Editor editor = prefs.edit();
                editor.putInt(rc, 400);
                editor.commit();
            }
        }

        if (oldVersion < 57) {
            final Editor editor = prefs.edit();

            editor.putInt("checkbox_counter_auto_save_to_cloud", 0);
            // Non-pro builds force auto_save_to_cloud_pro off; pro builds keep their value.
            if (!AppSettings.isProVariant) {

                // disable pro settings
                editor.putBoolean("auto_save_to_cloud_pro", false);
            }
            editor.commit();
        }

        if (oldVersion < 63) {
            final Editor editor = prefs.edit();

            // just enable the whats new dialog
            editor.putBoolean("whats_new", true);
            editor.commit();

            editor.putString("app-theme", "1");
            editor.commit();
            
        }

        if (oldVersion < 64) {
            if (AppSettings.isPro) {
                final Editor editor = prefs.edit();

                editor.putInt("shake_value", AppSettings.shakeThreshold);
                editor.commit();
            }
        }
        
        if (oldVersion < 79) {

            // contact_key is added only when the column check finds it missing, since SQLite
            // rejects a second ADD COLUMN with the same name.
            if (!tableHasContactKey(db,"contacts_to_ignore")) {
                addContactKeyColumn(db, "contacts_to_ignore");
                                
            }

            if (!tableHasContactKey(db,"contacts_to_record")) {
                addContactKeyColumn(db, "contacts_to_record");
            }

            if (!tableHasContactKey(db,"contacts_to_autosave")) {
                addContactKeyColumn(db,"contacts_to_autosave");
            }
            
            
            // Starts UtilsIntentService with action 8; startService returns at once, so the
            // service's work is not finished when onUpgrade returns.
            final Intent convertIntent = new Intent(context, UtilsIntentService.class);
            convertIntent.putExtra("action", 8);
            context.startService(convertIntent);
        }

        if (oldVersion < 80) {

            // audio_source is stored as a string, so it is compared with String.valueOf of the
            // MediaRecorder constants; MIC or VOICE_COMMUNICATION triggers the reset only when
            // isSdkAtLeast14 holds.
            final String audioSource = prefs.getString("audio_source", ServiceUtil.getDefaultAudioSourceString());
            if (deviceRules.isSdkAtLeast14()) {

                if (audioSource.equals(String.valueOf(MediaRecorder.AudioSource.MIC)) || audioSource.equals(String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION))) {

                    ServiceUtil.resetVoiceCallSettings(context);
                }
            }

            // Only the exact value "40" is reset to "100"; any other stored limit is kept.
            final String maxRecLimit = prefs.getString("inbox_max_rec_limit", "100");
            if (maxRecLimit.equals("40")){
                resetInboxLimit(prefs);
            }
        }


        // clear stored contact names
        if (oldVersion < 84) {

            // Blanks ContactName on every row; a failure is logged and the upgrade goes on.
            try {
                db.execSQL("UPDATE recordings SET ContactName='';");

            }
            catch(Exception e) {
                Log.e("RecordingsManager", "Failed to update contact name", e);
            }
        }


        if (oldVersion < 85) {

            final Editor editor = prefs.edit();

            editor.putInt(new String(AppSettings.recentCallsKey), 0);
            editor.commit();
        }



        if (oldVersion < 86) {

            if (deviceRules.matchesRuleB()) {

                // The battery-optimization message is hidden and its measure timestamp zeroed only
                // when the rule matches and the counter is still 0.
                final int counter = ServiceUtil.getIntPref(context, "bat-optimization-message-counter", 0);
                if (0 == counter) {

                    ServiceUtil.setBoolPref(context, "bat-optimization-message-visible", false);
                    ServiceUtil.setLongPref(context, "start-measure-time-stamp", Long.valueOf(0));
                }
            }
        }



        if (oldVersion < 89) {

            if (deviceRules.matchesRuleC()) {

                ServiceUtil.resetVoiceCallSettings(context);
            }
        }


        // add column recordingduration
        if (oldVersion < 95) {

            try {
                // SQLite column names are case-insensitive, so this is the same column as
                // RecordingDuration in onCreate; setPendingFlag runs only if the ALTER succeeds.
                db.execSQL("alter table recordings ADD COLUMN recordingduration int default -1;");
                ServiceUtil.setPendingFlag(true);
            } catch (android.database.sqlite.SQLiteException e) {
                DebugLog.error("RecordingDatabaseHelper", "insert recordingduration to table recordings", e);
            }

            if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.M)) {

                // The stored string is parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException out of onUpgrade; an absent key defaults to VOICE_CALL and
                // leads straight to the reset.
                int source = Integer.valueOf(ServiceUtil.getStringPref(context,
                        "audio_source",
                        String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)));

                if (source == MediaRecorder.AudioSource.VOICE_CALL) {

                    ServiceUtil.resetVoiceCallSettings(context);
                }

            }
        }



        if( oldVersion < 107 ) {
            // If getRecorderStorage returns null the block does nothing; otherwise mode 3 on the
            // active config triggers the audio reset.
            final PresetStore presetStore = ServiceUtil.getRecorderStorage(context);
            if (presetStore != null) {

                if (presetStore.getActiveConfig().getMode() == 3) {
                    deviceInfo.resetAudioConfiguration();
                }
            }
        }


        if( oldVersion < 108 ) {

            if(null != deviceInfo && null != deviceRules) {

                // Only SDK M and N are handled, and other versions pass through untouched; on M,
                // since && binds tighter than ||, a vendor match together with a legacy build is
                // one more reset condition.
                switch (DeviceInfo.getSdkVersion()) {
                    case Build.VERSION_CODES.M:
                        if (deviceRules.needsVoiceCallReset()
                                || deviceRules.needsSourceReset()
                                || deviceRules.needsMethodReset()
                                || deviceRules.isVendorMatch() && deviceRules.isLegacyBuild()) {

                            deviceInfo.resetAudioConfiguration();
                            
                        }

                        break;

                    case Build.VERSION_CODES.N:
                        if (deviceRules.needsVoiceCallReset()
                                || deviceRules.needsSourceReset()
                                || deviceRules.needsMethodReset()) {

                            deviceInfo.resetAudioConfiguration();

                        }
                        
                        break;
                }
            }
        }


		if (oldVersion < 110) {

			// Gain above 20 is clamped: a stored 25 is rewritten as 20, while 20 or lower is kept.
			int loudnessLevel = ServiceUtil.getIntPref(context, "low-level-recording-gain-decibels", 0);
			if (loudnessLevel > 20) {

				loudnessLevel = 20;
				ServiceUtil.setIntPref(context, "low-level-recording-gain-decibels", loudnessLevel);
			}

			// get current settings
			int preset = Integer.parseInt(ServiceUtil.getStringPref(context, "presets_list",
				String.format("%d", 0)));

			// presets_list defaults to "0"; any value but -1 takes the preset path, -1 takes the
			// manual path.
			final String fallbackSource = ServiceUtil.getDefaultAudioSourceString();
			final int audioSource = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_source", fallbackSource));
			final int fileSource = Integer.parseInt(ServiceUtil.getStringPref(context, "file_type",
					ServiceUtil.getDefaultFileTypeString()));

			final PresetStore presets = ServiceUtil.getRecorderStorage(context);

			// The preset path turns automatic configuration on, applies the default preset, then
			// picks a new index from the old one and the audio source: old preset 3 with MIC on
			// Honeycomb or later becomes 4, another source 5, and before Honeycomb 3. An old value
			// outside 0 to 6 leaves only the default preset applied.
			if (preset != -1) {
				
				ServiceUtil.setIntPref(context, "loudness_level_presets", loudnessLevel);
				ServiceUtil.setBoolPref(context, "automatic_configuration_switch", true);

				// load default preset
				presets.applyDefaultPreset();

				// apply current preset
				switch (preset) {
					case 0: {

						presets.resetVoiceCallTest();
						presets.selectPreset(0);
					}
					break;

					case 1: {

						presets.selectPreset(1);
					}
					break;

					case 2: {
						if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {

							if (audioSource == MediaRecorder.AudioSource.MIC) {
								presets.selectPreset(2);
							} else {

								presets.selectPreset(3);
							}

						} else {

							presets.selectPreset(2);
						}
					}
					break;

					case 3: {
						if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {

							if (audioSource == MediaRecorder.AudioSource.MIC) {
								presets.selectPreset(4);
							} else {

								presets.selectPreset(5);
							}

						} else {

							presets.selectPreset(3);
						}
					}
					break;

					case 4: {
						if (audioSource == MediaRecorder.AudioSource.MIC) {
							presets.selectPreset(6);
						} else {

							presets.selectPreset(7);
						}
					}
					break;

					// Old presets 5 and 6 share one mapping: VOICE_COMMUNICATION selects 7, any
					// other source 6.
					case 5:
					case 6: {
						if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
							presets.selectPreset(7);
						} else {

							presets.selectPreset(6);
						}
					}
					break;
				}

			} else {

				// The manual path maps file_type to audio_method: 0, 1 and 3 give 1, 2 and 4 give
				// 2, any other value keeps the starting 1, and the result is mirrored into
				// audio_method_view.
				ServiceUtil.setBoolPref(context, "automatic_configuration_switch", false);
				ServiceUtil.setIntPref(context, "loudness_level", loudnessLevel);

				int audioMethod = 1;

				// init audio_method, audio_method_view with selected value
				switch (fileSource) {

					case 0:
					case 1:
					case 3:
						audioMethod = 1;
						break;

					case 2:
					case 4:
						audioMethod = 2;
						break;

					default:
						break;

				}

				ServiceUtil.setStringPref(context, "audio_method", String.valueOf(audioMethod));
				ServiceUtil.setStringPref(context, "audio_method_view", String.valueOf(audioMethod));
				ServiceUtil.setStringPref(context, "audio_source_view", String.valueOf(audioSource));

			}

			// Runs on both paths; on the manual path, file type 4 has already produced audio
			// method 2 before it is stored as 3.
			if (4 == fileSource) {

				ServiceUtil.setStringPref(context, "file_type", String.valueOf(3));
			}
		}
		
		// hide battery optimization warning on update
		if (oldVersion < 112) {
			ServiceUtil.setBoolPref(context, "bat-optimization-message-visible", false);
			
			ServiceUtil.applyLowLevelPlayerFix(context);
			
			// On Android 7.1 with hadAudioWorkaround and either vendor rule matching, audio
			// settings are reset and automatic configuration is turned on; any other device copies
			// its call delays (defaults 500 and 1000) into the preset-specific keys.
			final boolean isAndroidSeven = DeviceInfo.getSdkVersion() == Build.VERSION_CODES.N_MR1;
			if(isAndroidSeven && deviceRules.hadAudioWorkaround()
					&& (deviceRules.isVendorMatch() || deviceRules.isSecondaryVendorMatch())) {

				deviceInfo.resetAudioConfiguration();
				ServiceUtil.setBoolPref(context, "automatic_configuration_switch", true);
			} else {

				// update new fields with current settings
				ServiceUtil.setIntPref(
						context,
						"delay_call_in_presets",
						ServiceUtil.getIntPref(context, "delay_call_in", 500));

				ServiceUtil.setIntPref(
						context,
						"delay_call_out_presets",
						ServiceUtil.getIntPref(context, "delay_call_out", 1000));
			}
		}
						
    }

    /**
     * Called from several upgrade blocks; repeated calls just set the what's-new flag to true
     * again.
     */
    private void enableRecordingFlags() {

        AppSettings.setWhatsNew(context, true);
    }


    private void setConnectivityReceiverEnabled(final boolean enabled) {

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context, com.raldatix.callrecordercore.ConnectivityBroadcastReceiver.class);
        // DONT_KILL_APP keeps the app process running while the component state changes, and the
        // state persists across restarts.
        pm.setComponentEnabledSetting(componentName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void createContactsToAutosave(SQLiteDatabase db) {
        try {
            // Errors such as the table already existing are dropped, so both onCreate and the
            // version-4 upgrade can call this.
            db.execSQL("create table contacts_to_autosave(contact_id long default 0,contact_key varchar default '');");
        } catch(Exception e) {
        }

    }


    private void initRateDefaults() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Only rate_flag is checked, so if it exists the other rate keys are left as they are,
        // present or not.
        if(!prefs.contains("rate_flag")){

            final Editor e = prefs.edit();

            e.putBoolean("rate_flag", true);
            e.putInt("rate_counter", 0);
            e.putInt("rate_counter_threshold", 400);

            e.commit();
        }


    }

    private boolean tableHasContactKey(final SQLiteDatabase db, final String name) {

        return columnExists(db, name, "contact_key");
    }

    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {

        boolean res = false;
        Cursor cursor = null;

        try {

            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs; the table name is concatenated into the SQL, so
            // callers pass fixed names.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null) {

                final int index = cursor.getColumnIndex(columnName);
                if (index != -1) {
                    // Column exists
                    res = true;
                }
            }

        } catch (Exception e) {
            // Any failure, a missing table for example, reports the column as absent.
            Log.e("RecordingDatabaseHelper", "column check", e);
            res = false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    private void addContactKeyColumn(SQLiteDatabase db, String table) {

        addColumn(db, table, "contact_key");
    }

    private void addColumn(SQLiteDatabase db, String table, String columnName) {
        try {

            // Locale.US keeps the formatting independent of the device locale; a SQLException is
            // logged with the table name and not rethrown, so the upgrade continues.
            db.execSQL(String.format(Locale.US, "alter table %s ADD COLUMN %s varchar deafult '';", table, columnName));

        } catch(SQLException e) {

            Log.e("RecordingDatabaseHelper", table + " table name", e);
        }
    }

    private static void resetInboxLimit(final SharedPreferences prefs) {

        Editor edit = prefs.edit();
        // Used by the version-80 block only when the stored limit is exactly "40".
        edit.putString("inbox_max_rec_limit", "100");
        edit.commit();
    }

}
