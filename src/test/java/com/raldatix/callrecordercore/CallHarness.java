/*
 * Builds a Robolectric phone for call-recording tests: permissions, recording preferences that
 * point into a temporary folder, an AudioRecord source that yields a known byte sequence, and a
 * created instance of whatever service class AppSettings.resolveServiceClass returns. Tests make
 * calls by handing phone-state and outgoing-call intents straight to PhoneStateBroadcastReceiver.
 * They then poll the service's private recorder field through settle until recording has started
 * or stopped. The shared counter fed, together with sample, lets a test rebuild every byte a
 * recording should contain. A call has to be made and taken off-hook before talkAndHangUp is used.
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

/** A phone and its calls: the app's recording service of the variant under test, fed with made audio. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallHarness {
    /**
     * Recordings are written under this folder's root, so each test starts with no files from
     * earlier tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    BaseRecordingService service;
    org.robolectric.android.controller.ServiceController<? extends BaseRecordingService> controller;
    /**
     * A one-element array, so the anonymous AudioRecordSource below can increment it. It counts
     * every byte ever handed to the recorder, and tests read it before and after a call to get the
     * range of bytes that was recorded.
     */
    final long[] fed = {0};

    /**
     * Gives the byte expected at each position of the fed stream. For example, i = 0 gives 3, i =
     * 1 gives 10, and i = 37 gives 262, which the cast truncates to 6.
     */
    static byte sample(long i) {
        return (byte) (i * 7 + 3);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // The phone's accelerometer, for shake to record.
        shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With file type "2" and audio method "2", the sound recorder is a RawAudioRecorder
        // (talkAndHangUp casts to it), and the incoming-call test expects a .wav file.
        ServiceUtil.setStringPref(app, "recording_path", tmp.getRoot().getPath() + "/CallRecordings");
        ServiceUtil.setStringPref(app, "file_type", "2");
        ServiceUtil.setStringPref(app, "audio_method", "2");
        // Zero delays let recording begin as soon as the call goes off-hook;
        // recordingStartsAfterTheConfiguredDelay overrides the incoming delay.
        ServiceUtil.setIntPref(app, "delay_call_in", 0);
        ServiceUtil.setIntPref(app, "delay_call_out", 0);
        AppSettings.setServiceRun(app, true);
        // Each read fills the whole requested size with consecutive sample values and reports it
        // as fully read, so fed advances by exactly size bytes per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = sample(fed[0]++);
                return size;
            }
        });
        // Every media file reports a duration of 4200, which is the value the tests expect from
        // getDurationSeconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4200, 0));
        // Reports the resolved service class to ActivityManager queries as a running service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        Class<? extends BaseRecordingService> type = AppSettings.resolveServiceClass(app);
        running.service = new ComponentName(app, type);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The service is only created, not started; calls reach it through the receiver.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Removes the source, which holds this test's counter, so the next test installs its own.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Calls the receiver directly rather than broadcasting, so delivery happens before this method
     * returns. For off-hook and idle states the number is null.
     */
    void phone(String state, String number) {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    void dial(String number) {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /** Lets the service's scheduled start or stop reach the main thread. */
    void settle(boolean recording) throws InterruptedException {
        // Polls up to 500 times at 10 ms (about 5 s) while whether the recorder field is set
        // differs from the wanted state, running main-thread tasks on each turn. It does not fail
        // on timeout; the caller's assertions do. The final 50 ms sleep and idle let work posted
        // just after the field changes run as well.
        for (int i = 0; i < 500 && (ReflectionHelpers.getField(service, "recorder") != null) != recording; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioRecorder recorder() {
        return ReflectionHelpers.getField(service, "recorder");
    }

    /**
     * Opens and closes its own database handle. It picks the row with the highest recording id, so
     * it returns the row added most recently, or null when the Inbox is empty.
     */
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
        // The counter is read after recording has started, so the returned range {first, last}
        // covers every byte read from then until the hang-up.
        settle(true);
        RawAudioRecorder raw = (RawAudioRecorder) recorder().getSoundRecorder();
        long first = fed[0];
        // The Inbox row is already there while the call is being recorded, so latest() is not null
        // at this point.
        File file = new File(ServiceUtil.toStoragePath(latest().getFilePath()));
        long before = file.length();
        // Four reads are triggered by hand in place of AudioRecord's own periodic callback.
        for (int i = 0; i < 4; i++) raw.onPeriodicNotification(null);
        // The reads and the encoders run on threads of their own.
        for (int i = 0; i < 30 && file.length() <= before; i++) Thread.sleep(50);
        Thread.sleep(100);
        // The idle state ends the call, and settle(false) waits for the service to clear its
        // recorder.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle(false);
        return new long[] {first, fed[0]};
    }

    /** A call that the policy skips leaves no row and shows the not-recording notice. */
    void assertNotRecorded(String number) throws Exception {
        // A ringing state followed by off-hook, just as for a call that should be recorded.
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service decides on its executor thread, then posts to the main thread.
        for (int i = 0; i < 500 && shadowOf(notifications).getNotification(1234) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(recorder());
        assertNull(latest());
        assertNotNull(shadowOf(notifications).getNotification(1234));
        // The call is ended so the service goes back to idle before the test finishes.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle(false);
    }
}
