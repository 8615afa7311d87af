package com.raldatix.callrecordercore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;

import com.raldatix.callrecordercore.cloud.CloudService;
import com.raldatix.callrecordercore.cloud.CloudServiceFactory;

/**
 * Background work, by the int extra "action": 1 widget counts, 5 save a recording ("rec-id"),
 * 6 start or stop a manual recording, 8 convert the contact lists, 9 a voice note ("id", the reply
 * "extra_voice_note"), 10 fill unknown durations. The screens refresh when it is done.
 */
public class UtilsIntentService extends IntentService {

    public UtilsIntentService() {
        super("UtilsIntentService");
    }

    /** Saves the recording as the notification's Save action does. */
    public static void startSaveRecording(Context context, RecordingsManager database, int recordingId) {
        context.startService(new Intent(context, UtilsIntentService.class).putExtra("action", 5).putExtra("rec-id", recordingId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AppSettings.initForCurrentApp(this);
        RecordingsManager database = new RecordingsManager(this, 1);
        try {
            switch (intent.getIntExtra("action", 0)) {
                case 1:
                    database.updateWidget();
                    break;
                case 5:
                    saveRecording(database, intent.getIntExtra("rec-id", 0));
                    break;
                case 6:
                    ManualRecordingDialog.toggleRecording(this);
                    break;
                case 8:
                    database.upgradeContactFlags();
                    break;
                case 9:
                    Bundle reply = RemoteInput.getResultsFromIntent(intent);
                    if (reply != null && reply.getCharSequence("extra_voice_note") != null) {
                        database.updateComments(intent.getIntExtra("id", 0), "",
                                reply.getCharSequence("extra_voice_note").toString());
                    }
                    break;
                case 10:
                    for (Recording recording : database.getRecordingsWithDuration()) {
                        int duration = recording.getDurationSeconds();
                        if (duration == -1) {
                            duration = ServiceUtil.getMediaDuration(this, ServiceUtil.toStoragePath(recording.getFilePath()));
                        }
                        if (duration != -1) {
                            database.updateDuration(recording.getRecordingId(), duration);
                        }
                    }
                    break;
            }
        } finally {
            database.closeDatabase();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.raldatix.broadcast.utils_intent_service.finished"));
    }

    /** Saved status, then the cloud upload when a cloud is signed in and automatic saving is on, as after a call. */
    private void saveRecording(RecordingsManager database, int recordingId) {
        database.setSavedStatus(recordingId);
        CloudService cloud = new CloudServiceFactory(this).createCloudService();
        if (cloud != null) {
            cloud.initialize();
        }
        if (cloud != null && (cloud.isSignedIn() || cloud.isConnected()) && AppSettings.getAutoSaveToCloud(this)) {
            database.markCloudPending(database.getRecordingById(recordingId));
            database.startCloudDownload();
        }
    }
}
