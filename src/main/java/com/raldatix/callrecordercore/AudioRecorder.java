/*
 * Records one call to a file and registers it. startRecording builds a per-day path under the
 * chosen recordings folder and asks SoundRecorderFactory for a recorder of the configured format.
 * Only after that recorder starts does it add the row through RecordingsManager and return its id.
 * The recorder stays in a field, so stopRecording and getSoundRecorder act on the same instance;
 * stopRecording does nothing until a recorder has been created.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import com.raldatix.audio.recorder.RecorderConfig;
import com.raldatix.audio.recorder.SoundRecorder;
import com.raldatix.audio.recorder.SoundRecorderFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records one call: picks the format from the settings, builds the recorder, writes the file into
 * a folder of the day under the recordings folder and adds the Inbox row.
 */
public class AudioRecorder {

    /**
     * Indexed by the file-type setting, so the order must match that setting's values; the chosen
     * entry is both the file extension and the format passed to the factory.
     */
    private static final String[] EXTENSIONS = {"3gp", "amr", "wav", "aac", "m4a"};

    private final Context context;
    private final RecordingsManager database;
    private final String phoneNumber;
    private SoundRecorder soundRecorder;

    public AudioRecorder(Context context, RecordingsManager database, String phoneNumber, int callDirection) {
        this.context = context;
        this.database = database;
        this.phoneNumber = phoneNumber;
    }

    /** Starts recording and returns the new row's id; "start failed" when no recorder could start. */
    public int startRecording(int callDirection) throws IOException {
        String format = EXTENSIONS[ServiceUtil.getFileType(context)];
        String root = PreferenceManager.getDefaultSharedPreferences(context).getString("recording_path", ServiceUtil.recordingsDir);
        Date now = new Date();
        // Example: a call at 14:05:09 from 5551234 recorded as wav becomes
        // root/<day>/140509_5551234.wav; Locale.US keeps the digits ASCII whatever the app
        // language is.
        String storedPath = String.format("%s/%s/%s_%s.%s", root, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now),
                new SimpleDateFormat("HHmmss", Locale.US).format(now), phoneNumber, format);
        // The row keeps storedPath, while only the File uses the converted storage path.
        File file = new File(ServiceUtil.toStoragePath(storedPath));
        file.getParentFile().mkdirs();

        soundRecorder = new SoundRecorderFactory(context, new RecorderConfig(context)).createRecorder(format);
        boolean started;
        try {
            // A missing recorder, a false start or a runtime exception all end in the IOException
            // below, before any row is added.
            started = soundRecorder != null && soundRecorder.start(file.getPath());
        } catch (RuntimeException e) {
            started = false;
        }
        if (!started) {
            throw new IOException("start failed");
        }
        return database.addRecording(phoneNumber, storedPath, phoneNumber, callDirection,
                ContactsUtils.lookupContact(context, phoneNumber, null, null));
    }

    public void stopRecording() throws IOException {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }
    }

    public SoundRecorder getSoundRecorder() {
        return soundRecorder;
    }
}
