/*
 * Tests the pro app, which runs the core code with a pro flag and its own recording service. Most
 * tests drive a simulated call through the harness: the phone rings with a number, goes off hook,
 * and then the talk and hang-up step runs; after that they check the database, a notification, a
 * widget or the screens. Intent services that Robolectric only records are run by hand through
 * MainScreenTest.runIntentService. The shake test sends accelerometer events to the service's
 * sensor listeners and then waits for a recorder. The settings test checks which preferences the
 * pro app shows and that the shake sensitivity slider keeps its stored value.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.raldatix.callrecorder.MainScreenTest;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecorder.WidgetHostShadow;
import com.raldatix.variant.ProCallRecorderService;
import com.raldatix.variant.widget.ProWidgetProvider;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The pro app (run with the profile "pro"): the same code as package com.raldatix.callrecorderpro. */
public class ProTest extends CallHarness {

    @Test
    public void proLauncherOpensTheCoreMainScreenWithoutAds() {
        // Takes the same intent the launcher would use, so the test checks which activity the pro
        // package starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Both checks read state the app sets for the pro build.
        assertTrue(AppSettings.isPro);
        assertEquals(ProCallRecorderService.class, AppSettings.resolveServiceClass(app));
        // No view has been added to the ad container, so the main screen shows no ads.
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.adContainer1)).getChildCount());
    }

    @Test
    public void aCallOfAnAutoSaveContactEndsUpInSaved() throws Exception {
        // Installs fake contacts, so the number below matches the contact with lookup key
        // "key-cat".
        FakeContacts.install(app);
        FakeContacts.add(21, "key-cat", "Cat", "5555001");
        // The auto-save list holds lookup keys, not numbers.
        AutoSaveContactList.getInstance(app).add("key-cat");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5555001");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        // The recording counts as saved and not just kept in the Inbox.
        RecordingsManager db = new RecordingsManager(app, 2);
        assertEquals(1, db.getSavedRecordings().size());
        db.closeDatabase();

        Contacts2AutoSaveActivity list = Robolectric.buildActivity(Contacts2AutoSaveActivity.class).setup().get();
        // The auto-save list screen shows the one contact that was added.
        assertEquals(1, ContactListsTest.list(list).getAdapter().getCount());
    }

    @Test
    public void theNewCallNotificationOffersSaveWhichSavesTheRecording() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5555002");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the call summary notification by the id 1235 that the app posts it with.
        Notification summary = shadowOf(notifications).getNotification(1235);
        assertNotNull(summary);
        Notification.Action save = null;
        // Compares with the app's own string for "save", so the search still works if the resource
        // text changes.
        for (Notification.Action action : summary.actions) if (app.getString(R.string.save).equals(action.title.toString())) save = action;
        assertNotNull(save);
        // Takes the intent inside the action's PendingIntent, as tapping the action would send it.
        Intent saveIntent = shadowOf(save.actionIntent).getSavedIntent();
        // Robolectric records started services without running them, so the service is run here at
        // once.
        MainScreenTest.runIntentService(UtilsIntentService.class, saveIntent);
        // latest() returns null once the saved recording has left the Inbox.
        assertTrue(latest() == null); // no longer in the Inbox
    }

    @Test
    public void shakingStartsAManualRecording() throws Exception {
        // Turns on shake and sets default mode "1", and a broadcast below applies the mode change.
        ServiceUtil.setBoolPref(app, "shake_enable", true);
        ServiceUtil.setStringPref(app, "default_mode", "1");
        // Sent synchronously, so the receivers have applied the new mode before the call starts.
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.DEFAULT.MODE"));
        // The telephony service already reports a call in progress, as it would during a real
        // call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNotRecorded("5555003");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5555003");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Waits and then runs the main looper, so any recording the call could start would have
        // started.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // No recorder yet: in this mode the call alone does not start a recording.
        assertNull(recorder());

        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Four readings whose x value goes 0, 30, 0, 30, so each step is a jump of 30 on one axis.
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? 0 : 30;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).setTimestamp(i).build());
            // Spaces the events a little in real time, since the listener gets them one by one.
            Thread.sleep(5);
        }
        // Waits for the recording that the shake started.
        settle(true);
        assertNotNull(recorder());
    }

    @Test
    @Config(shadows = WidgetHostShadow.class)
    public void proWidgetShowsTheCounts() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5555004");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Adding the widget makes the app start an update service.
        int id = shadowOf(manager).createWidget(ProWidgetProvider.class, R.layout.widget_layout_pro);
        Intent update = shadowOf(app).getNextStartedService();
        while (!UtilsIntentService.class.getName().equals(update.getComponent().getClassName())) update = shadowOf(app).getNextStartedService();
        MainScreenTest.runIntentService(UtilsIntentService.class, update);
        // After one unsaved call the Inbox tile shows the label and the count, "Inbox\n1".
        assertEquals("Inbox\n1", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widgetInboxText)).getText().toString());
    }

    @Test
    public void proSettingsOfferTheAutoSaveListAndShake() {
        com.raldatix.callrecordercore.preferences.MainPreferencesActivity settings =
                Robolectric.buildActivity(com.raldatix.callrecordercore.preferences.MainPreferencesActivity.class).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat main = (android.support.v7.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentByTag("main-preference-fragment");
        // The pro app has the auto-save list, an enabled shake switch, and no upgrade entry.
        assertNotNull(main.findPreference("contacts_to_autosave"));
        assertTrue(main.findPreference("shake_enable").isEnabled());
        assertNull(main.findPreference("get_auto_call_recorder_pro_2"));

        // A tap on the sensitivity slider that does not move it keeps the stored threshold.
        ServiceUtil.setBoolPref(app, "shake_enable", true);
        // commit writes at once, so the stored threshold is 22 before the dialog reads it.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("shake_value", 22).commit();
        // Opens the shake sub-screen the same way a tap on its row does.
        settings.onPreferenceStartScreen(main, (android.support.v7.preference.PreferenceScreen) main.findPreference("shake_screen"));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("shake_screen"))
                .findPreference("shake_sensitivity").performClick();
        android.view.ViewGroup custom = (android.view.ViewGroup) org.robolectric.shadows.ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.custom);
        // The slider is the first child of the first view in the dialog's custom area.
        android.widget.SeekBar slider = (android.widget.SeekBar) ((android.view.ViewGroup) custom.getChildAt(0)).getChildAt(0);
        android.widget.SeekBar.OnSeekBarChangeListener touch = shadowOf(slider).getOnSeekBarChangeListener();
        // A touch that starts and stops without any progress change, like a tap that does not move
        // the slider.
        touch.onStartTrackingTouch(slider);
        touch.onStopTrackingTouch(slider);
        // The stored threshold is still 22, so the slider's starting position did not replace it.
        assertEquals(22, android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("shake_value", 0));
    }
}
