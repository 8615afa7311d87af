/*
 * Drives MainActivity and the screens next to it under Robolectric: the Inbox and Saved pages, the
 * home-screen widget, the first-start welcome, the enable-recording dialog, the permissions and
 * Bluetooth messages, the drawer, the pro-app conflict, the rate prompt and the ad banner. Each
 * test starts from reset singletons with the what's-new flag off and the recording service flag
 * on, so only the condition under test changes the screen. Recordings are stored through
 * RecordingsManager before the activity starts. Services the activity starts are run by hand with
 * runIntentService so their results can be checked. The lists and shows helpers walk the view tree
 * to find list views and visible text.
 */
package com.raldatix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.raldatix.callrecorder.widget.CallRecorderWidgetProvider;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.ManualRecordingDialog;
import com.raldatix.callrecordercore.RecordingNotificationManager;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.UtilsIntentService;
import com.raldatix.callrecordercore.wizardpager.welcome.WelcomeWizardActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric runs every test in one JVM, so static instances left by an earlier test
        // would otherwise carry over.
        com.raldatix.callrecordercore.Singletons.reset();
        // Kept off so MainActivity does not open the welcome screen in the tests that are not
        // about it.
        AppSettings.setWhatsNew(app, false);
        // Kept on so the enable-recording dialog appears only where a test turns the flag off.
        AppSettings.setServiceRun(app, true);
    }

    /** Two Inbox recordings and one saved one, as the recording service stores them. */
    private void storeRecordings() {
        RecordingsManager db = new RecordingsManager(app, 1);
        db.addRecording("5550001", "/sdcard/CallRecordings/2026-12-18/a.amr", "5550001", 0, "");
        // addRecording returns the new row's id, which setSavedStatus uses to move just that
        // recording to Saved, leaving two in Inbox.
        int saved = db.addRecording("5550002", "/sdcard/CallRecordings/2026-12-18/b.amr", "5550002", 1, "");
        db.addRecording("5550003", "/sdcard/CallRecordings/2026-12-18/c.amr", "5550003", 0, "");
        db.setSavedStatus(saved);
        db.closeDatabase();
    }

    /**
     * A depth-first walk that collects every ListView at or below root in child order, so index 0
     * is the first page the pager holds.
     */
    public static List<ListView> lists(View root, List<ListView> found) {
        if (root instanceof ListView) found.add((ListView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) lists(((ViewGroup) root).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void theManualRecordingDialogShownAgainOnResumeDismissesTheEarlierOne() {
        // This static flag makes MainActivity show the manual-recording dialog. The finally block
        // lowers it again so later tests begin with no recording.
        RecordingNotificationManager.isRecording = true; // a recording is in progress
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // The dialog is read from the singleton's private field by reflection.
            android.app.Dialog first = ReflectionHelpers.getField(ManualRecordingDialog.getInstance(), "dialog");
            assertTrue(first.isShowing());
            // Pausing and resuming shows the dialog again, and the earlier one must be dismissed
            // rather than left stacked beneath the new one.
            main.pause().resume();
            assertTrue(shadowOf(first).hasBeenDismissed());
            // getInstance is called again here, so this checks the dialog the singleton now holds,
            // not the first one.
            assertTrue(((android.app.Dialog) ReflectionHelpers.getField(ManualRecordingDialog.getInstance(), "dialog")).isShowing());
        } finally {
            RecordingNotificationManager.isRecording = false;
        }
    }

    @Test
    public void launcherListsStoredRecordingsUnderInboxAndSavedAndWidgetIntentPicksThePage() {
        storeRecordings();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs everything the activity posted to the main looper, so the lists are filled before
        // their counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ListView> pages = lists(activity.findViewById(R.id.viewPager), new ArrayList<ListView>());
        // Inbox comes first with the two unsaved recordings, then Saved with the one marked saved.
        assertEquals(2, pages.size());
        assertEquals(2, pages.get(0).getAdapter().getCount());
        assertEquals(1, pages.get(1).getAdapter().getCount());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // newIntent delivers the widget action as it would reach an activity that is already
        // running; the saved action selects page 1 and the inbox action page 0.
        controller.newIntent(new Intent("com.callrecorder.widget.saved"));
        assertEquals(1, pager.getCurrentItem());
        controller.newIntent(new Intent("com.callrecorder.widget.inbox"));
        assertEquals(0, pager.getCurrentItem());
    }

    /** Runs an IntentService's work for the intent as the system would, and waits for it. */
    public static void runIntentService(Class<? extends android.app.IntentService> type, Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1, but the actual work is only queued on
        // the service's own looper.
        android.app.IntentService service = Robolectric.buildIntentService(type, intent).create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's private worker looper. Idling it runs the queued
        // intent, and idling the main looper afterwards runs whatever that work posted back.
        Looper looper = org.robolectric.util.ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = WidgetHostShadow.class)
    public void widgetUpdateShowsTheStoredCountsAndOpensTheMainScreen() {
        storeRecordings();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creating the widget makes the provider request an update, which the next assertion
        // expects to go to UtilsIntentService rather than being drawn in place.
        int id = shadowOf(manager).createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UtilsIntentService.class.getName(), update.getComponent().getClassName());
        runIntentService(UtilsIntentService.class, update);

        View widget = shadowOf(manager).getViewFor(id);
        // Labels and counts come from the rows that storeRecordings wrote: two in Inbox and one
        // Saved.
        assertEquals("Inbox\n2", ((TextView) widget.findViewById(R.id.widgetInboxText)).getText().toString());
        assertEquals("Saved\n1", ((TextView) widget.findViewById(R.id.widgetSavedText)).getText().toString());
        // Clicking the Saved label must start MainActivity with the saved action, the same action
        // that selected page 1 in the launcher test.
        widget.findViewById(R.id.widgetSavedText).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.callrecorder.widget.saved", opened.getAction());
    }

    @Test
    public void anOldDatabaseGetsItsDurationsOnTheFirstStart() {
        // Builds by hand, at the path the app opens, a database with the recordings table and a
        // single row whose Duration keeps its empty default.
        java.io.File path = app.getDatabasePath("recordings.db");
        path.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table recordings(Id integer PRIMARY KEY, PhoneNumber char(20), ContactName NVARCHAR default '', Name char(20), "
                + "FilePath varchar, Date integer, Status integer default 0, CommentSubject NVARCHAR default '', Comment NVARCHAR default '', "
                + "CallType int default 0, Duration varchar default '', CloudLocation integer default 0, CloudPath NVARCHAR default '', "
                + "CloudMetaPath NVARCHAR default '')");
        old.execSQL("insert into recordings(PhoneNumber, Name, FilePath, Date) values('5550004', '5550004', ?, ?)",
                new Object[] {"/sdcard/CallRecordings/2026-12-18/d.amr", System.currentTimeMillis()});
        // Marks the file with an older schema version, so the app treats it as an existing
        // database that needs bringing up to date.
        old.setVersion(94);
        old.close();
        // Every data source the shadowed MediaPlayer prepares reports a duration of 4200 and no
        // preparation delay; that value is what the row should end up holding.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4200, 0));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start may launch several services, so the loop skips ahead to the first one
        // whose int extra "action" is 10, the request this test treats as the duration fill.
        Intent fill = shadowOf(app).getNextStartedService();
        while (fill != null && fill.getIntExtra("action", 0) != 10) fill = shadowOf(app).getNextStartedService();
        // Null would mean the first start asked for no fill at all.
        assertNotNull(fill);
        runIntentService(UtilsIntentService.class, fill);
        RecordingsManager db = new RecordingsManager(app, 2);
        // get(0) is the single row inserted above.
        assertEquals(4200, db.getRecordingsWithDuration().get(0).getDurationSeconds());
        db.closeDatabase();
    }

    @Test
    public void enableDialogTurnsRecordingOn() {
        // With recording turned off, the first start must offer a dialog to turn it on.
        AppSettings.setServiceRun(app, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button must store the flag; idling first runs any work the click
        // posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getServiceRun(app));
    }

    @Test
    public void welcomeShowsOnTheFirstStartOnly() {
        // Turned on so that this first start opens the welcome screen.
        AppSettings.setWhatsNew(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertNotNull(welcome);
        assertEquals(WelcomeWizardActivity.class.getName(), welcome.getComponent().getClassName());

        // The welcome is started from the very intent MainActivity sent, just as the system would
        // start it.
        Robolectric.buildActivity(WelcomeWizardActivity.class, welcome).setup();
        // Dismissing directly goes through the same dismiss listener as pressing OK.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getWhatsNew(app));

        // Forgets the launches recorded so far, so the loop below sees only what the second start
        // opens.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Other activities may still be started; only a welcome screen fails the test.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null
                    && WelcomeWizardActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /**
     * True when any TextView at or below root shows exactly this text. isShown also requires every
     * ancestor to be visible, so text inside hidden containers does not count.
     */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void permissionsHeaderOutranksTheBluetoothHintUntilPermissionsAreGranted() {
        AppSettings.setBluetoothMessageFlag(app, true);
        // The multiselect message and the rate prompt are turned off so that neither appears while
        // the permissions header and the Bluetooth hint are compared.
        com.raldatix.callrecordercore.ServiceUtil.setBoolPref(app, "multiselect-message-show", false);
        com.raldatix.callrecordercore.RateKeys.setPromptEnabled(app, com.raldatix.callrecordercore.RateKeys.promptKey, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String missing = app.getString(R.string.permission_missing_for_recording);
        String bluetooth = app.getString(R.string.welcome_list_header_bluetooth);
        // No permissions are granted at first, so the pager carries the missing-permission message
        // and the Bluetooth hint is held back.
        assertTrue(shows(activity.findViewById(R.id.viewPager), missing));
        assertFalse(shows(activity.findViewById(R.id.msgContainer), bluetooth));

        String[] permissions = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // is reported granted under request code 45.
        activity.onRequestPermissionsResult(45, permissions, new int[permissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(activity.findViewById(R.id.viewPager), missing));
        assertTrue(shows(activity.findViewById(R.id.msgContainer), bluetooth));
    }

    @Test
    public void drawerOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.support.design.widget.NavigationView drawer =
                (android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_view);
        // Drops the launches made during setup, so the next started activity is the one the menu
        // item opened.
        shadowOf(app).clearNextStartedActivities();
        // Runs the Settings item's action as a tap on the drawer would.
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(com.raldatix.callrecordercore.preferences.MainPreferencesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheProAppInstalledAndRunTheFreeAppStopsRecordingAndSaysSo() {
        // A package under the pro app's name is installed and its recording service reported as
        // running, both before the activity starts.
        android.content.pm.PackageInfo pro = new android.content.pm.PackageInfo();
        pro.packageName = "com.raldatix.callrecorderpro";
        pro.firstInstallTime = 1000;
        shadowOf(app.getPackageManager()).installPackage(pro);
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(pro.packageName, "com.raldatix.variant.ProCallRecorderService");
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.syncProState(app)); // the recording service records nothing while this holds
        // The message area must tell the user why recording stopped.
        assertTrue(shows(activity.findViewById(R.id.msgContainer), app.getString(R.string.disabled_because_pro_is_also_installed)));
    }

    @Test
    public void ratePromptShowsOnceTheCounterReachesItsThreshold() {
        // 399 is one below the threshold and 400 reaches it, so the prompt should appear only on
        // the second start.
        com.raldatix.callrecordercore.ServiceUtil.setIntPref(app, "rate_counter", 399);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ratePromptShown());
        com.raldatix.callrecordercore.ServiceUtil.setIntPref(app, "rate_counter", 400);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ratePromptShown());
    }

    private boolean ratePromptShown() {
        // Searches every dialog shown so far, because the rate prompt need not be the latest one.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), app.getString(R.string.if_you_enjoy_using))) return true;
        }
        return false;
    }

    @Test
    public void theBannerAdPlaceFollowsTheScreenAndLeavesItsWorkToTheCore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup ads = (ViewGroup) controller.get().findViewById(R.id.adContainer1);
        // The banner is one child view showing the text "Ad".
        assertEquals(1, ads.getChildCount());
        assertTrue(shows(ads, "Ad"));
        // the core screen still sets its layout and starts the recording service on resume
        assertNotNull(controller.get().findViewById(R.id.viewPager));
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After the full teardown the container must be empty again, so the banner takes its view
        // away by the end of destroy.
        controller.pause().stop().destroy();
        assertEquals(0, ads.getChildCount());
    }
}
