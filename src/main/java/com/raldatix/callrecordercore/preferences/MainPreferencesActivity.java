/*
 * Hosts the settings: it shows the main preference fragment in one container and swaps in a
 * sub-screen fragment when a nested preference screen is opened. It keeps one cached fragment per
 * screen and adds each swap to the back stack. An ad banner control follows the lifecycle: shown
 * at creation, refreshed on resume, reset on pause and hidden on destroy. A static instance
 * reference lets other code close the activity through finishIfRunning.
 */
package com.raldatix.callrecordercore.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.RecordingNotificationManager;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;

public class MainPreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	
    /**
     * Cached sub-screen fragments, created on first use in onPreferenceStartScreen and reused
     * after that.
     */
    private RecorderPreferenceFragment recordingFragment = null;
    private FiltersPreferenceFragment filtersFragment = null;
    private LanguagePreferenceFragment viewFragment = null;
    private NotificationsPreferenceFragment notificationsFragment = null;
    private ShakePreferenceFragment shakeFragment = null;
    private RecordingPreferenceFragment storageFragment = null;
    private BackgroundPreferenceFragment runningFragment = null;
    private PlayerPreferenceFragment playerFragment = null;

    private RecorderControls adBanner = null;

    /**
     * Set in onCreate and cleared in onDestroy; null means no instance is alive.
     */
    protected static MainPreferencesActivity instance = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home/up behaves like back, and every menu item is reported as handled.
        if(id == android.R.id.home) {
            this.onBackPressed();
        }
        return true;
    }

    public static void finishIfRunning() {
        if(MainPreferencesActivity.instance != null) {
            MainPreferencesActivity.instance.finish();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before the layout is set, so the views are built with
        // the chosen theme.
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        MainPreferencesActivity.instance = this;

        setContentView(R.layout.prefs_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setTitle(R.string.settings);
        ServiceUtil.applyToolbarStyle(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        Fragment mainFragment = null;
        FragmentTransaction ft = null;
        // Runs only on first creation; after recreation the fragment manager restores the
        // fragments it already had.
        if(savedInstanceState == null) {
            mainFragment = getSupportFragmentManager().findFragmentByTag("main-preference-fragment");
            if(mainFragment == null) {
            	mainFragment = new MainPreferenceFragment();
            }

            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentContainer, mainFragment, "main-preference-fragment");
            ft.commit();
        }

        // An "action" extra of "running" opens straight on the running sub-screen and replaces the
        // main fragment without a back-stack entry, so back leaves the activity.
        String mainPrefsAction = this.getIntent().getStringExtra("action");
        if(mainPrefsAction != null) {
            if(mainPrefsAction.equals("running")) {
                BasePreferenceFragment runningFragment = new BackgroundPreferenceFragment();
                ft = getSupportFragmentManager().beginTransaction();
                Bundle bgArgs = new Bundle();
                bgArgs.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "running_screen");
                runningFragment.setArguments(bgArgs);
                ft.replace(R.id.fragmentContainer, runningFragment, "running_screen");
                ft.commit();

                this.setTitle(R.string.running);
            }
        }

        // Created after the layout exists because it needs the ad container view; onResume,
        // onPause and onDestroy assume it is non-null.
        this.adBanner = ControlsFactory.createForContext(this, pref, (ViewGroup) findViewById(R.id.adContainer));
        this.adBanner.show();
	}

    @Override
    protected void onDestroy() {
        this.adBanner.hide();

        MainPreferencesActivity.instance = null;
        super.onDestroy();
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // Any call notification is cleared each time settings come to the front.
        RecordingNotificationManager.getInstance(this).clearCallNotification();
        this.adBanner.refresh();
	}

    @Override
    protected void onPause() {
        this.adBanner.reset();
        super.onPause();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        BasePreferenceFragment preferencesFragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (pref.getKey()) {
            case "recording_screen":
                if (this.recordingFragment == null) {
                    this.recordingFragment = new RecorderPreferenceFragment();
                }

                preferencesFragment = this.recordingFragment;
                this.setTitle(R.string.recording_section_name);

			    break;
		    case "filters_screen":
                if (this.filtersFragment == null) {
                    this.filtersFragment = new FiltersPreferenceFragment();
                }

                preferencesFragment = this.filtersFragment;
                this.setTitle(R.string.filters);

                break;
		    case "view_screen":
                if (this.viewFragment == null) {
                    this.viewFragment = new LanguagePreferenceFragment();
                }

                preferencesFragment = this.viewFragment;
                this.setTitle(R.string.view);

                break;
		    case "notifications_screen":
                if (this.notificationsFragment == null) {
                    this.notificationsFragment = new NotificationsPreferenceFragment();
                }

                preferencesFragment = this.notificationsFragment;
                this.setTitle(R.string.notifications);

                break;
		    case "shake_screen":
                if (this.shakeFragment == null) {
                    this.shakeFragment = new ShakePreferenceFragment();
                }

                preferencesFragment = this.shakeFragment;
                this.setTitle(R.string.shake);

                break;
            case "storage_screen":
                if(this.storageFragment == null) {
                    this.storageFragment = new RecordingPreferenceFragment();
                }

                preferencesFragment = this.storageFragment;
                this.setTitle(R.string.storage);

                break;
		    case "running_screen":
                if (this.runningFragment == null) {
                    this.runningFragment = new BackgroundPreferenceFragment();
                }

                preferencesFragment = this.runningFragment;
                this.setTitle(R.string.running);

                break;
		    case "player_screen":
                if (this.playerFragment == null) {
                    this.playerFragment = new PlayerPreferenceFragment();
                }

                preferencesFragment = this.playerFragment;
                this.setTitle(R.string.player);

                break;
		    default:
		        return false;
        }

        // ARG_PREFERENCE_ROOT makes the fragment inflate only the sub-screen with this key, for
        // example filters_screen.
        Bundle bgArgs = new Bundle();
        bgArgs.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        preferencesFragment.setArguments(bgArgs);

        ft.replace(R.id.fragmentContainer, preferencesFragment, pref.getKey());
        // The back-stack entry lets back return to the main list, and onBackPressed then resets
        // the title.
        ft.addToBackStack(pref.getKey());
        ft.commit();

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Restores the top-level title after a sub-screen is popped, since each sub-screen set its
        // own title.
        this.setTitle(R.string.settings);
    }
}
