/*
 * Runs calls through CallHarness and checks the results: incoming and outgoing calls, a known
 * contact, calls skipped by an ignore list or contacts-only mode, the notification toggle,
 * MediaRecorder and encoded file types, a restart after the service was destroyed, a destroy in
 * the middle of a call, and the start delay. Outcomes are read from the newest Inbox row, the file
 * on disk, the notification shadow, or the service's private recorder field. The byte-exact checks
 * depend on the harness's fed counter and sample formula.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.raldatix.audio.recorder.RawAudioRecorder;
import com.raldatix.callrecorder.CallRecorderService;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A phone call from the system broadcasts to the file, the Inbox row and the notifications. */
public class CallRecordingTest extends CallHarness {

    @Test
    public void incomingCallIsRecordedIntoTheInboxWithNotifications() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550123");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        long[] range = talkAndHangUp();

        // The range is the one returned by talkAndHangUp. For example, {1000, 1512} means the .wav
        // holds 44 + 512 bytes.
        Recording row = latest();
        assertNotNull(row);
        assertEquals("5550123", row.getContactKey());
        // Incoming calls store source type 0; the outgoing test expects 1.
        assertEquals(0, row.getSourceType());
        assertEquals(4200, row.getDurationSeconds());
        File file = new File(ServiceUtil.toStoragePath(row.getFilePath()));
        assertTrue(file.getPath().startsWith(tmp.getRoot().getPath()) && file.getName().endsWith(".wav"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(44 + (range[1] - range[0]), bytes.length);
        // Each data byte matches the fed stream in order. Byte 44 is sample(range[0]) and byte 45
        // is sample(range[0] + 1), so no byte is lost or reordered.
        for (int i = 44; i < bytes.length; i++) assertEquals(sample(range[0] + i - 44), bytes[i]);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the hang-up, notification 1234 (the not-recording notice in the harness) is absent
        // and 1235 is present.
        assertNull(shadowOf(notifications).getNotification(1234));
        assertNotNull(shadowOf(notifications).getNotification(1235));
    }

    @Test
    public void aCallFromAContactShowsTheContactsNameInTheInbox() throws Exception {
        // The contact's number equals the ringing number, so the Inbox row shows the contact's
        // name rather than the number.
        FakeContacts.install(app);
        FakeContacts.add(8, "key-cat", "Cat", "5550448");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550448");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        // The main screen is opened after the call, and the looper is idled so the list has loaded
        // before row 0 is built.
        com.raldatix.callrecorder.MainActivity main = Robolectric.buildActivity(com.raldatix.callrecorder.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first ListView found under the view pager is taken as the Inbox list.
        android.widget.ListView inbox = com.raldatix.callrecorder.MainScreenTest.lists(
                main.findViewById(com.raldatix.callrecorder.R.id.viewPager), new java.util.ArrayList<android.widget.ListView>()).get(0);
        android.view.View row = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Cat", ((android.widget.TextView) row.findViewById(com.raldatix.callrecorder.R.id.toptext)).getText().toString());
        assertEquals("Cat", latest().getDisplayName()); // as stored after the list's name check
    }

    @Test
    public void outgoingCallIsRecordedWithItsDirection() throws Exception {
        // No ringing state is sent, so the row's number can only come from the outgoing-call
        // intent.
        dial("5550999");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        Recording row = latest();
        assertEquals("5550999", row.getContactKey());
        assertEquals(1, row.getSourceType());
    }

    @Test
    public void ignoredContactIsNotRecorded() throws Exception {
        FakeContacts.install(app);
        FakeContacts.add(7, "key-ann", "Ann", "5550111");
        IgnoredContactList list = IgnoredContactList.getInstance(app);
        // The list change is announced with a synchronous local broadcast before the call starts.
        list.add("key-ann");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.CONTACTS.LIST"));
        assertNotRecorded("5550111");
    }

    @Test
    public void contactsOnlyModeSkipsAnUnknownNumber() throws Exception {
        // Default mode "1" is announced the same way. No contacts are installed, so the number
        // that rings is unknown.
        ServiceUtil.setStringPref(app, "default_mode", "1");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.DEFAULT.MODE"));
        assertNotRecorded("5550222");
    }

    /**
     * Each run of UtilsIntentService with action 6 flips recording of the current call: the first
     * run starts it and the second stops it.
     */
    void toggleFromNotification() {
        com.raldatix.callrecorder.MainScreenTest.runIntentService(UtilsIntentService.class,
                new Intent(app, UtilsIntentService.class).putExtra("action", 6));
    }

    @Test
    public void notificationRecordActionStartsAndStopsARecordingOfTheCurrentCall() throws Exception {
        ServiceUtil.setStringPref(app, "default_mode", "1");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.DEFAULT.MODE"));
        // TelephonyManager reports an off-hook call, matching the broadcasts that follow.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550333");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The mode skips this unknown number, so after the call goes off-hook there is still no
        // recorder.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());

        toggleFromNotification();
        settle(true);
        RawAudioRecorder raw = (RawAudioRecorder) recorder().getSoundRecorder();
        // One periodic read puts audio into the file, so it grows past the 44-byte header.
        raw.onPeriodicNotification(null);
        toggleFromNotification();
        settle(false);
        Recording row = latest();
        assertEquals("5550333", row.getContactKey());
        assertTrue(new File(ServiceUtil.toStoragePath(row.getFilePath())).length() > 44);
    }

    @Test
    public void threeGpOnMethodOneRecordsThroughMediaRecorderIntoA3gppFile() throws Exception {
        // File type "0" with audio method "1" selects the MediaRecorder path. Its private recorder
        // field is read to check the 3GPP container and AMR-NB encoder.
        ServiceUtil.setStringPref(app, "file_type", "0");
        ServiceUtil.setStringPref(app, "audio_method", "1");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550445");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        settle(true);
        android.media.MediaRecorder media = ReflectionHelpers.getField(recorder().getSoundRecorder(), "recorder");
        assertEquals(android.media.MediaRecorder.OutputFormat.THREE_GPP, shadowOf(media).getOutputFormat());
        assertEquals(android.media.MediaRecorder.AudioEncoder.AMR_NB, shadowOf(media).getAudioEncoder());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle(false);
        assertTrue(latest().getFilePath().endsWith("_5550445.3gp"));
    }

    @Test
    public void aCallAfterTheServiceWasDestroyedStartsItAgainAndIsRecorded() throws Exception {
        // Destroys the service and then rings, so the receiver has to start it again.
        controller.destroy();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550446");
        Class<? extends BaseRecordingService> type = service.getClass();
        controller = null;
        // Drains every service start request and skips those for other classes. The controller is
        // built from the first matching intent, and each matching intent is then delivered as a
        // start command.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (!started.getComponent().getClassName().equals(type.getName())) continue;
            if (controller == null) controller = Robolectric.buildService(type, started).create();
            controller.withIntent(started).startCommand(0, 1);
        }
        // The harness's recorder() and settle read this field, so it must point at the new
        // instance.
        service = controller.get();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        assertEquals("5550446", latest().getContactKey());
    }

    @Test
    public void destroyingTheServiceDuringACallSavesTheRecording() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550555");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        settle(true);
        ((RawAudioRecorder) recorder().getSoundRecorder()).onPeriodicNotification(null);
        // Destroying during a call has to return within 1.5 s, clear the recorder, and leave a row
        // with the media player's duration.
        long start = System.currentTimeMillis();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertNull(recorder());
        assertEquals(4200, latest().getDurationSeconds());
    }

    /** Encoders that pass the first bytes of each input buffer on, as frames of the given size at most. */
    static void registerEncoders() {
        // Copies bytes from the input buffer until either the input or the output runs out. Each
        // frame therefore holds the first bytes of the input, capped at the output size: 32 bytes
        // for audio/3gpp and 2048 for audio/mp4a-latm.
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> {
            while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());
        };
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/3gpp", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 32, copy));
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/mp4a-latm", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 2048, copy));
    }

    @Test
    public void eachFileTypeRecordsInItsFormat() throws Exception {
        registerEncoders();
        // Each row gives a file_type value, the expected extension, and the leading bytes the file
        // must start with; an empty string skips that check. Each char is below 256, so casting it
        // to byte gives that byte value.
        String[][] formats = {{"3", ".aac", "\u00ff\u00f9"}, {"4", ".m4a", ""}, {"1", ".amr", "#!AMR\n"}};
        for (String[] format : formats) {
            ServiceUtil.setStringPref(app, "file_type", format[0]);
            // Every format gets a full call of its own with its own number, and latest() then
            // returns that call's row.
            phone(TelephonyManager.EXTRA_STATE_RINGING, "5550" + format[0]);
            phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            talkAndHangUp();
            File file = new File(ServiceUtil.toStoragePath(latest().getFilePath()));
            assertTrue(file.getName(), file.getName().endsWith(format[1]));
            byte[] bytes = Files.readAllBytes(file.toPath());
            assertTrue(file.getName(), bytes.length > 7);
            for (int i = 0; i < format[2].length(); i++) assertEquals((byte) format[2].charAt(i), bytes[i]);
        }
    }

    @Test
    public void recordingStartsAfterTheConfiguredDelay() throws Exception {
        // With a 600 ms delay, nothing is recording after 200 ms. settle then waits up to about 5
        // s for the recorder to appear.
        ServiceUtil.setIntPref(app, "delay_call_in", 600);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550666");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());
        settle(true);
        assertNotNull(recorder());
    }
}
