/*
 * Tests the settings screens and checks that their values reach the code that reads them: the next
 * recording's file and recorder, the app's locale, the service switch and the Inbox limit. setUp
 * builds MainPreferencesActivity with the service turned on. open taps a row as the list would and
 * returns the sub-screen fragment, which is found by the same key as its tag. choose stores a list
 * value only when the change listener accepts it, the way the list dialog does, so a refused value
 * leaves the old one in place. Two helpers start and stop a short recording to read back its path
 * or its recorder.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.ListView;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.preferences.MainPreferencesActivity;
import com.raldatix.callrecordercore.preferences.RecordingPreferenceFragment;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens and what the parts that read them make of them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a new temporary folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    MainPreferencesActivity settings;
    Locale systemLocale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // The language test changes the JVM default locale, so it is restored after each test.
        systemLocale = Locale.getDefault();
        // The service starts out running, which the service test needs before it turns it off.
        AppSettings.setServiceRun(app, true);
        settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        // Lets the main preference fragment commit before any test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    PreferenceFragmentCompat fragment(String tag) {
        // Each sub-screen fragment is added with its screen key as its tag, so one lookup serves
        // all screens.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of a sub-screen in the main settings, as the list does. */
    PreferenceFragmentCompat open(String key) {
        PreferenceFragmentCompat main = fragment("main-preference-fragment");
        settings.onPreferenceStartScreen(main, (PreferenceScreen) main.findPreference(key));
        // Runs the fragment transaction so the sub-screen exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(key);
    }

    /** Chooses a value in a list, as its dialog does. */
    static void choose(ListPreference list, String value) {
        // A listener that refuses the value, for instance until a dialog is answered, leaves the
        // value unchanged.
        if (list.callChangeListener(value)) list.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records and stops at once through AudioRecorder, then reads the stored path back from the
     * database.
     */
    String nextRecordingPath() throws Exception {
        RecordingsManager db = new RecordingsManager(app, 1);
        AudioRecorder recorder = new AudioRecorder(app, db, "5553001", 0);
        int id = recorder.startRecording(0);
        recorder.stopRecording();
        String path = db.getRecordingById(id).getFilePath();
        db.closeDatabase();
        return path;
    }

    @Test
    public void eachSubScreenOpensWithItsTitleAndBackReturns() {
        // Each pair is a sub-screen key and the activity title it should show.
        String[][] screens = {{"recording_screen", "Recording"}, {"filters_screen", "Filters"}, {"view_screen", "View"},
                {"notifications_screen", "Notifications"}, {"shake_screen", "Shake"}, {"storage_screen", "Storage"},
                {"running_screen", "Background running"}, {"player_screen", "Player"}};
        for (String[] screen : screens) {
            PreferenceFragmentCompat sub = open(screen[0]);
            assertEquals(screen[0], sub.getPreferenceScreen().getKey());
            assertEquals(screen[1], settings.getTitle().toString());
            // Back pops the sub-screen and the title goes back to "Settings".
            settings.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Settings", settings.getTitle().toString());
        }
        // The battery banner opens the background screen directly.
        settings = Robolectric.buildActivity(MainPreferencesActivity.class, ServiceUtil.getRunningActivityIntent(app)).setup().get();
        // The intent alone puts the running screen in front, with no row tapped.
        assertEquals("running_screen", fragment("running_screen").getPreferenceScreen().getKey());
        assertEquals("Background running", settings.getTitle().toString());
    }

    @Test
    public void fileTypeAndPickedFolderReachTheNextRecording() throws Exception {
        // Sets the method first, so the file type chosen next matches it.
        ServiceUtil.setStringPref(app, "audio_method", "2");
        // With method "2" and file type "2" the next file ends in ".wav", as the end of this test
        // checks.
        choose((ListPreference) open("recording_screen").findPreference("file_type"), "2");
        settings.onBackPressed();

        RecordingPreferenceFragment storage = (RecordingPreferenceFragment) open("storage_screen");
        // The folder row starts the folder picker for a result, and the test reads that intent.
        storage.findPreference("recording_path").performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the picker's first row, which returns the folder it is showing, the external
        // storage root.
        root.getChildAt(0).performClick();
        Intent chosen = shadowOf(picker).getResultIntent();
        String folder = chosen.getStringExtra("chosenDir");
        assertEquals(android.os.Environment.getExternalStorageDirectory().getPath(), folder);
        // Hands the picker's result to the fragment the way the activity would.
        storage.onActivityResult(2432, Activity.RESULT_OK, chosen);
        // The fragment adds "/CallRecordings" under the folder that was picked.
        assertEquals(folder + "/CallRecordings", ServiceUtil.getStringPref(app, "recording_path", ""));

        String path = nextRecordingPath();
        // The path is the failure message, so a wrong folder or extension shows what was made.
        assertTrue(path, path.startsWith(folder + "/CallRecordings/") && path.endsWith(".wav"));
    }

    @Test
    public void theChosenMethodAndPresetAreKeptAndUsedByTheNextRecording() throws Exception {
        // Registers the encoders so the recorders can start under Robolectric.
        CallRecordingTest.registerEncoders();
        // Set to true here so that its reset to false further down can be seen.
        ServiceUtil.setBoolPref(app, "audio-source-voice-call-test-done", true);
        PreferenceFragmentCompat recording = open("recording_screen");
        // Method "2" is chosen in the visible list and ends up stored under "audio_method".
        choose((ListPreference) recording.findPreference("file_type"), "1");
        choose((ListPreference) recording.findPreference("audio_method_view"), "2");
        assertEquals("2", ServiceUtil.getStringPref(app, "audio_method", ""));
        assertTrue(nextRecorder() instanceof com.raldatix.audio.recorder.RawAudioRecorder);

        ((android.support.v7.preference.SwitchPreferenceCompat) recording.findPreference("automatic_configuration_switch")).performClick();
        // Turning on automatic configuration and picking preset "1" stores method "2" for presets
        // and clears the voice-call test flag.
        choose((ListPreference) recording.findPreference("presets_list"), "1");
        assertEquals("2", ServiceUtil.getStringPref(app, "audio_method_presets", ""));
        assertTrue(nextRecorder() instanceof com.raldatix.audio.recorder.RawAudioRecorder);
        assertFalse(ServiceUtil.getBoolPref(app, "audio-source-voice-call-test-done", true));
    }

    /**
     * Returns the recorder that AudioRecorder picked for a short recording with the current
     * settings.
     */
    com.raldatix.audio.recorder.SoundRecorder nextRecorder() throws Exception {
        RecordingsManager db = new RecordingsManager(app, 1);
        AudioRecorder recorder = new AudioRecorder(app, db, "5553002", 0);
        recorder.startRecording(0);
        recorder.stopRecording();
        db.closeDatabase();
        return recorder.getSoundRecorder();
    }

    @Test
    public void chosenLanguageIsStoredAppliedAndShownByName() {
        Activity picker = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        ListView languages = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The list position is the language's index in supportedLanguages plus one; the extra row
        // comes before the languages.
        shadowOf(languages).performItemClick(1 + java.util.Arrays.asList(AppSettings.supportedLanguages).indexOf("fr"));
        // The choice is stored, set as the JVM default and put into the resources' configuration.
        assertEquals("fr", ServiceUtil.getStringPref(app, "language_selected", ""));
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());

        ServiceUtil.setStringPref(app, "language_selected", "pt_BR");
        // getDisplayLanguage uses the current default locale, which the click above set to French,
        // so both sides name Portuguese the same way.
        assertEquals(new Locale("pt", "BR").getDisplayLanguage(),
                open("view_screen").findPreference("language_change").getSummary().toString());
    }

    @Test
    public void turningTheServiceOffAsksFirstThenStoresIt() {
        Preference service = fragment("main-preference-fragment").findPreference("service_run");
        // The listener refuses the change, so the switch stays on until the dialog is answered.
        assertFalse(service.callChangeListener(false));
        assertTrue(AppSettings.getServiceRun(app));
        // Only the positive button turns the service off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getServiceRun(app));
    }

    @Test
    public void aboutPageLoadsItsAsset() {
        fragment("main-preference-fragment").findPreference("about").performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen loads its page from the app's assets.
        assertEquals("file:///android_asset/www/about.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.aboutwebview)).getLastLoadedUrl());
    }

    @Test
    public void inboxLimitAsksBeforeLoweringAndRefusesProValuesInTheFreeApp() {
        ListPreference limit = (ListPreference) open("storage_screen").findPreference("inbox_max_rec_limit");
        // The free app refuses 1000, so the value stays at the earlier "100".
        choose(limit, "1000");
        assertEquals("100", limit.getValue());
        // Raising the limit to 300 is accepted without a question.
        choose(limit, "300");
        assertEquals("300", limit.getValue());
        choose(limit, "200");
        // Lowering to 200 shows a confirmation dialog before anything is stored.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button keeps the stored limit at 300.
        assertEquals("300", ServiceUtil.getStringPref(app, "inbox_max_rec_limit", ""));
    }
}
