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
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    BaseRecordingService service;
    org.robolectric.android.controller.ServiceController<CallRecorderService> controller;
    final long[] fed = {0};

    static byte sample(long i) {
        return (byte) (i * 7 + 3);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceUtil.setStringPref(app, "recording_path", tmp.getRoot().getPath() + "/CallRecordings");
        ServiceUtil.setStringPref(app, "file_type", "2");
        ServiceUtil.setStringPref(app, "audio_method", "2");
        ServiceUtil.setIntPref(app, "delay_call_in", 0);
        ServiceUtil.setIntPref(app, "delay_call_out", 0);
        AppSettings.setServiceRun(app, true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = sample(fed[0]++);
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4200, 0));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallRecorderService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        controller = Robolectric.buildService(CallRecorderService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    void phone(String state, String number) {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    void dial(String number) {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /** Lets the service's scheduled start or stop reach the main thread. */
    void settle(boolean recording) throws InterruptedException {
        for (int i = 0; i < 200 && (ReflectionHelpers.getField(service, "recorder") != null) != recording; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioRecorder recorder() {
        return ReflectionHelpers.getField(service, "recorder");
    }

    Recording latest() {
        RecordingsManager db = new RecordingsManager(app, 2);
        List<Recording> inbox = db.getInboxRecordings();
        db.closeDatabase();
        Recording newest = null;
        for (Recording r : inbox) if (newest == null || r.getRecordingId() > newest.getRecordingId()) newest = r;
        return newest;
    }

    /** Feeds four chunks of audio through the recorder's periodic reads, then hangs up. */
    long[] talkAndHangUp() throws Exception {
        settle(true);
        RawAudioRecorder raw = (RawAudioRecorder) recorder().getSoundRecorder();
        long first = fed[0];
        for (int i = 0; i < 4; i++) raw.onPeriodicNotification(null);
        Thread.sleep(300); // the encoders drain on threads of their own
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle(false);
        return new long[] {first, fed[0]};
    }

    @Test
    public void incomingCallIsRecordedIntoTheInboxWithNotifications() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550123");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        long[] range = talkAndHangUp();

        Recording row = latest();
        assertNotNull(row);
        assertEquals("5550123", row.getContactKey());
        assertEquals(0, row.getSourceType());
        assertEquals(4200, row.getDurationSeconds());
        File file = new File(ServiceUtil.toStoragePath(row.getFilePath()));
        assertTrue(file.getPath().startsWith(tmp.getRoot().getPath()) && file.getName().endsWith(".wav"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(44 + (range[1] - range[0]), bytes.length);
        for (int i = 44; i < bytes.length; i++) assertEquals(sample(range[0] + i - 44), bytes[i]);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1234));
        assertNotNull(shadowOf(notifications).getNotification(1235));
    }

    @Test
    public void outgoingCallIsRecordedWithItsDirection() throws Exception {
        dial("5550999");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        talkAndHangUp();
        Recording row = latest();
        assertEquals("5550999", row.getContactKey());
        assertEquals(1, row.getSourceType());
    }

    /** A call that the policy skips leaves no row and shows the not-recording notice. */
    void assertNotRecorded(String number) throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());
        assertNull(latest());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1234));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle(false);
    }

    @Test
    public void ignoredContactIsNotRecorded() throws Exception {
        FakeContacts.install(app);
        FakeContacts.add(7, "key-ann", "Ann", "5550111");
        IgnoredContactList list = IgnoredContactList.getInstance(app);
        list.add("key-ann");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.CONTACTS.LIST"));
        assertNotRecorded("5550111");
    }

    @Test
    public void contactsOnlyModeSkipsAnUnknownNumber() throws Exception {
        ServiceUtil.setStringPref(app, "default_mode", "1");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.DEFAULT.MODE"));
        assertNotRecorded("5550222");
    }

    void toggleFromNotification() {
        com.raldatix.callrecorder.MainScreenTest.runIntentService(UtilsIntentService.class,
                new Intent(app, UtilsIntentService.class).putExtra("action", 6));
    }

    @Test
    public void notificationRecordActionStartsAndStopsARecordingOfTheCurrentCall() throws Exception {
        ServiceUtil.setStringPref(app, "default_mode", "1");
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("appstar.callrecorder.custom.intent.DEFAULT.MODE"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550333");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());

        toggleFromNotification();
        settle(true);
        RawAudioRecorder raw = (RawAudioRecorder) recorder().getSoundRecorder();
        raw.onPeriodicNotification(null);
        toggleFromNotification();
        settle(false);
        Recording row = latest();
        assertEquals("5550333", row.getContactKey());
        assertTrue(new File(ServiceUtil.toStoragePath(row.getFilePath())).length() > 44);
    }

    @Test
    public void aFormatThatCannotBeBuiltFailsToStartWithoutACrash() throws Exception {
        ServiceUtil.setStringPref(app, "file_type", "0");
        ServiceUtil.setStringPref(app, "audio_method", "1");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550444");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());
        assertNull(latest());
        assertEquals(app.getString(com.raldatix.callrecorder.R.string.problem_with_the_recording_only_app),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingTheServiceDuringACallSavesTheRecording() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5550555");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        settle(true);
        ((RawAudioRecorder) recorder().getSoundRecorder()).onPeriodicNotification(null);
        long start = System.currentTimeMillis();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertNull(recorder());
        assertEquals(4200, latest().getDurationSeconds());
    }

    /** Encoders that pass the first bytes of each input buffer on, as frames of the given size at most. */
    static void registerEncoders() {
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> {
            while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());
        };
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/3gpp", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 32, copy));
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/mp4a-latm", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 2048, copy));
    }

    @Test
    public void eachFileTypeRecordsInItsFormat() throws Exception {
        registerEncoders();
        String[][] formats = {{"3", ".aac", "\u00ff\u00f9"}, {"4", ".m4a", ""}, {"1", ".amr", "#!AMR\n"}};
        for (String[] format : formats) {
            ServiceUtil.setStringPref(app, "file_type", format[0]);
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
