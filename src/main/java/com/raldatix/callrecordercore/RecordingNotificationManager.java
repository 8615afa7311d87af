/*
 * Drives the two call-recording notifications: id 1234 shows the ongoing recording or
 * not-recording status, and id 1235 announces the latest recorded call. One shared instance holds
 * flags that callers set through showRecordingStarted, showNotRecording and setNotRecordingStyle.
 * updateNotification then uses isRecording and useRecordingStyle to choose the layout. When the
 * service stops, stopRecordingNotification removes the status notice and, if recording had
 * started, posts the new-call notice built from the newest inbox recording. Posting is skipped
 * whenever the recording service is not among the running services.
 */
package com.raldatix.callrecordercore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

public class RecordingNotificationManager {
    /**
     * Static, so the flag is shared with every caller; it means the status notification should be
     * shown, not necessarily that audio is being captured.
     */
    public static boolean isRecording = false;
    private static RecordingNotificationManager instance = null;
    NotificationManager notificationManager;
    private Context context = null;
    private RecordingsManager recordingSession = null;
    private SharedPreferences prefs;
    private int retryCount = 0;
    @SuppressWarnings("unused")
    private boolean unusedFlagL = false;
    @SuppressWarnings("unused")
    private boolean unusedFlagM = false;
    private Resources resources = null;
    /**
     * Tracks the kind of notification last posted; each successful cancel resets it to EMPTY.
     */
    private NotificationState currentNotificationState = NotificationState.EMPTY;
    NotificationState defaultState = NotificationState.EMPTY;
    public boolean useRecordingStyle = true;
    /**
     * Set when recording starts so that the next stop posts the new-call notification; cleared at
     * the end of each stop.
     */
    public boolean pendingRecordingNotice = false;
    /**
     * Selects the ignored wording in the not-recording notice; showRecordingStarted clears it.
     */
    public boolean recordingIgnored = false;

    private RecordingNotificationManager(Context ctext) {
        init(ctext);
    }

    /**
     * Lazily creates the singleton under the class lock; the context from the first call is kept
     * unless init is called again.
     */
    public static synchronized RecordingNotificationManager getInstance(Context ctext) {
        if (instance == null) {
            instance = new RecordingNotificationManager(ctext);
        }
        return instance;
    }

    /**
     * Each call rebinds the context and creates a fresh RecordingsManager.
     */
    public void init(Context ctext) {
        context = ctext;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        recordingSession = new RecordingsManager(context);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Resets only flags and AppSettings.syncState; notifications already posted remain until
     * cancelled.
     */
    public void reset() {
        isRecording = false;
        useRecordingStyle = true;
        pendingRecordingNotice = false;
        recordingIgnored = false;
        AppSettings.syncState = NotificationState.EMPTY;
    }

    public void cancelRecordingNotification() {
        cancelNotification(1234);
    }

    public void markRecordingIgnored() {
        recordingIgnored = true;
    }

    public void stopRecordingNotification() {
        boolean isServiceRecording = AppSettings.getServiceRun(context);
        // Returns early, leaving every flag untouched, unless AppSettings reports the service as
        // running.
        if (!isServiceRecording)
            return;
        isRecording = false;
        BaseRecordingService.savedCallDirection = 0;
        cancelNotification(1234);
        // The new-call notice appears only if showRecordingStarted ran since the last stop; the
        // flag is cleared either way.
        if (pendingRecordingNotice)
            showNewCallNotification();
        pendingRecordingNotice = false;
    }


    public void showRecordingStarted() {
        isRecording = true;
        recordingIgnored = false;
        useRecordingStyle = true;
        pendingRecordingNotice = true;
        updateNotification();
    }

    public void showNotRecording() {
        // isRecording is set true because postRecordingNotification posts nothing while it is
        // false; useRecordingStyle false then selects the not-recording layout.
        isRecording = true;
        useRecordingStyle = false;
        updateNotification();
    }

    /**
     * Changes only the style; the notice is reposted only if isRecording is already true.
     */
    public void setNotRecordingStyle() {
        useRecordingStyle = false;
        updateNotification();
    }


    public void cancelNewCallNotification() {
        cancelNotification(1235);
        if (isRecording) { //refresh top when new call notification is removed
            updateNotification();
        }
    }

    public void updateNotification() {
        // Stored in whole seconds, e.g. 12345678 ms becomes 12345.
        long timeStamp = System.currentTimeMillis() / 1000;
        ServiceUtil.setLongPref(context, "last-recording-notification-time-stamp", Long.valueOf(timeStamp));
        if (isRecording)
            if (useRecordingStyle)
                showRecordingNotification();
            else
                showNotRecordingNotification();
        else if (!isRecording) {
            // With isRecording false, cancelNewCallNotification removes id 1235 and does not call
            // back into this method.
            cancelNewCallNotification();
        }
    }

    public void refreshNewCallNotification() {
        // Only ever cancels, never posts, and does nothing when the service is not running.
        if (!isRecorderServiceRunning())
            return;
        // The same default of true as showNewCallNotification.
        if (!prefs.getBoolean("newcall_status_notification", true))
            cancelNotification(1235);
    }


    public void cancelNotification(int nid) {
        // The running service is asked to refresh its own notification before the id is cancelled;
        // any exception is printed and swallowed, leaving the state as it was.
        try {
            if (BaseRecordingService.getInstance() != null)
                BaseRecordingService.getInstance().refreshNotification();

            if (notificationManager != null)
                notificationManager.cancel(nid);

            currentNotificationState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike cancelNotification, removes id 1235 without asking the service to refresh.
     */
    public void clearCallNotification() {
        try {
            if (notificationManager != null)
                notificationManager.cancel(1235);
            currentNotificationState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNewCallNotification() {
        // Checked in order: service running, new-call preference on (otherwise id 1235 is
        // removed), and a main activity class set; the status notice 1234 is cancelled before that
        // last check.
        if (!isRecorderServiceRunning())
            return;
        if (!prefs.getBoolean("newcall_status_notification", true)) {
            cancelNotification(1235);
            return;
        }

        resources = context.getResources();
        cancelNotification(1234);
        if (AppSettings.mainActivityClass == null)
            return;

        Intent intent = new Intent(context, RecordingDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("load-last", true);
        // The database stays open only while the latest inbox recording is read; with no recording
        // nothing is posted, though the state is already ICON_TEXT.
        recordingSession.openReadableDatabase();
        recordingSession.getInboxCount();

        currentNotificationState = NotificationState.ICON_TEXT;
        Recording lRecording = recordingSession.getLatestInboxRecording();
        recordingSession.closeDatabase();
        if (lRecording == null)
            return;
        lRecording.resolveContact(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(AppSettings.notificationIcon);
        builder.setContentTitle(resources.getString(R.string.new_call_recorded));
        builder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));
        String contentDisplayText = lRecording.getDisplayName();
        // With caller images enabled the contact's display name is shown, falling back to the
        // unknown string; with them disabled the text is always the unknown string.
        if (ServiceUtil.getBoolPref(context, "newcall_notification_caller_image", true)) {
            if (contentDisplayText == null)
                contentDisplayText = context.getResources().getString(R.string.unknown);
            builder.setContentText(contentDisplayText);
        } else {
            String unknowntext = context.getResources().getString(R.string.unknown);
            builder.setContentText(unknowntext);
        }
        // Using the recording id as request code gives each recording its own pending intent,
        // whose extras FLAG_UPDATE_CURRENT replaces.
        PendingIntent pi = PendingIntent.getActivity(context, lRecording.getRecordingId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | 0x10);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);

        //Add Voice note widget
        String replyLabel = context.getResources().getString(R.string.add_notes);
        // On the phone the action opens CommentsActivity, while the wearable action carries voice
        // input under extra_voice_note to UtilsIntentService with action 9; both use request code
        // 4001, one as an activity and one as a service intent.
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_note")
                .setLabel(replyLabel)
                .build();
        Intent commentIntent = new Intent(context, CommentsActivity.class);
        commentIntent.putExtra("id", lRecording.getRecordingId());
        commentIntent.putExtra("back-to-details",true);
        commentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent commentPendingIntent = PendingIntent.getActivity(context, 4001, commentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_edit_dark, context.getString(R.string.add_notes), commentPendingIntent);
        Intent commentServiceIntent = new Intent(context, UtilsIntentService.class);
        commentServiceIntent.putExtra("id", lRecording.getRecordingId());
        commentServiceIntent.putExtra("action", 9);
        PendingIntent commentServicePendingIntent = PendingIntent.getService(context, 4001, commentServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        wearableExtender.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_action_edit_dark,
                context.getString(R.string.add_notes), commentServicePendingIntent)
                .addRemoteInput(remoteInput).build());

        // The save action appears only in pro builds and only for calls that are not incoming; it
        // sends action 5 with the recording id as rec-id, on phone and watch alike.
        if (AppSettings.isPro && !lRecording.isIncoming()) {
            Intent saveIntent = new Intent(context, UtilsIntentService.class);
            saveIntent.putExtra("action", 5);
            saveIntent.putExtra("rec-id", lRecording.getRecordingId());
            saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent savePIStatusIntent = PendingIntent.getService(context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_action_save_dark, context.getString(R.string.save), savePIStatusIntent);

            //Watch version
            wearableExtender.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_action_save_dark, context.getString(R.string.save), savePIStatusIntent)
                    .build());
        }

        builder.extend(wearableExtender);
        // The large icon is the caller photo scaled to 64 when images are enabled and a photo path
        // exists, otherwise a generic person icon, in its dark variant below Lollipop.
        if (currentNotificationState == NotificationState.ICON_TEXT) {
            Bitmap bitmapImage = null;
            boolean displayPhotoEnable = ServiceUtil.getBoolPref(context, "newcall_notification_caller_image", true);
            if ((displayPhotoEnable) && !lRecording.getPhotoPath().isEmpty())
                bitmapImage = Recording.loadPhotoSized(lRecording.getPhotoPath(), context, 64, false);

            if (bitmapImage == null) {
                if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP)
                    bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person_dark);
                else
                    bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person);
            }
            builder.setLargeIcon(bitmapImage);
        } else {
            builder.setOngoing(true);
        }
        postNotification(builder.build(), 1235);
    }

    private void showRecordingNotification() {
        postRecordingNotification(true);
    }

    private void showNotRecordingNotification() {
        postRecordingNotification(false);
    }

    private void postRecordingNotification(boolean isRecordingNotice) {
        // Posts only while the service runs and isRecording is true; without a main activity class
        // a short toast replaces the notification.
        if (!(isRecorderServiceRunning() && isRecording))
            return;
        if (AppSettings.mainActivityClass == null) {
            Toast notintent = Toast.makeText(context, context.getString(R.string.recording), Toast.LENGTH_SHORT);
            notintent.show();
            return;
        }
        resources = context.getResources();
        String recordingStatusString;
        // The recording notice says recording; otherwise the ignored text is used if
        // markRecordingIgnored was called, else the plain not-recording text.
        if (isRecordingNotice)
            recordingStatusString = context.getString(R.string.recording);
        else if (recordingIgnored)
            recordingStatusString = resources.getString(R.string.not_recording_ignored);
        else
            recordingStatusString = resources.getString(R.string.not_recording);

        Intent intent = new Intent(context, AppSettings.mainActivityClass);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.recording_in_prgress_notification);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The not-recording notice shows a record button sending action 6 to UtilsIntentService
        // with request code 7001; the recording notice hides the button and its separator.
        if (!isRecordingNotice) {
            Intent notIntent = new Intent(context, UtilsIntentService.class);
            notIntent.putExtra("action", 6);
            contentView.setOnClickPendingIntent(R.id.recordAction, PendingIntent.getService(context, 7001, notIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            contentView.setViewVisibility(R.id.recordAction, View.VISIBLE);
            contentView.setViewVisibility(R.id.separator, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.recordAction, View.GONE);
            contentView.setViewVisibility(R.id.separator, View.GONE);
        }
        contentView.setTextViewText(R.id.notificationText, recordingStatusString);
        contentView.setImageViewResource(R.id.appImage, AppSettings.isPro ? R.drawable.iconpro : R.drawable.icon);
        builder.setSmallIcon(isRecordingNotice ? R.drawable.ic_recording_notification : R.drawable.ic_not_recording_notification);
        builder.setContentTitle(resources.getString(R.string.call_recorder));
        builder.setContentText(recordingStatusString);
        builder.setContentIntent(pi);
        builder.setContent(contentView);
        builder.setOngoing(true);
        // The not-recording notice gets high priority, the recording notice default priority.
        builder.setPriority(isRecordingNotice ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
        Notification notification = builder.build();
        // A running service instance posts the notification itself; only without one is it posted
        // here under id 1234.
        if (BaseRecordingService.getInstance() != null)
            BaseRecordingService.getInstance().postNotification(notification);
        else
            postNotification(notification, 1234);
        currentNotificationState = isRecordingNotice ? NotificationState.RECORDING : NotificationState.NOT_RECORDING;
    }

    public void postNotification(Notification notification, int id) {
        // The manager is fetched again on every post rather than taken from the field set in init.
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    private boolean isRecorderServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name: the recording service of this variant.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppSettings.resolveServiceClass(context).getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * CallRecordingPolicy treats RECORDING and NOT_RECORDING as forced decisions, and every
     * successful cancel here resets to EMPTY.
     */
    public enum NotificationState {
        EMPTY,
        ICON_ONGOING,
        ICON_TEXT,
        ICON_TEXT_ONGOING,
        RECORDING,
        NOT_RECORDING
    }
}
