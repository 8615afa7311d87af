/*
 * Runs a single shared dialog for manual recording with three buttons: start or stop recording,
 * edit the comment of the highest-numbered recording, and close. The recording button's label
 * comes from RecordingNotificationManager's useRecordingStyle flag. Its click sends a local toggle
 * broadcast rather than recording directly. Closing through show, dismiss or the close button
 * sends a sync-finished local broadcast; the comment button dismisses without sending it. show
 * must be called before showDialog, because showDialog reads the resources that show stores.
 */
package com.raldatix.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raldatix.callrecorder.R;

public class ManualRecordingDialog
{
    private Dialog dialog;
    private Context context;
    /**
     * Replaced by a new button each time showDialog runs.
     */
    public static Button recordButton;
    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static ManualRecordingDialog instance = null;
    /**
     * Set only in show; showDialog dereferences it, so calling showDialog first fails.
     */
    private Resources resources = null;

    private ManualRecordingDialog()
    {
        super();
    }

    public static ManualRecordingDialog getInstance()
    {
        if (instance == null)
        {
            instance = new ManualRecordingDialog();
        }
        return instance;
    }

    /**
     * Any earlier dialog is dismissed and the sync-finished broadcast is sent before a new dialog is
     * built for this context.
     */
    public void show(Context context)
    {
        resources = context.getResources();
        // Stored before dismiss so the sync-finished broadcast for the earlier dialog goes out
        // through the new context.
        this.context = context;
        dismiss();
        showDialog(context);
    }

    /**
     * The same action both starts and stops a recording; the receiver decides which one applies.
     */
    public static void toggleRecording(Context context)
    {
        Intent manualIntent = new Intent();
        manualIntent.setAction("appstar.callrecorder.custom.intent.START.STOP.RECORDING");
        ServiceUtil.sendLocalBroadcast(context, manualIntent);
    }

    public void showDialog(final Context context)
    {
        this.context = context;
        dialog = new Dialog(context);
        dialog.setTitle(resources.getString(R.string.manual_recording));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        recordButton = new Button(context);
        String text;
        // A true flag means a recording is running, so the button offers to stop it.
        if (RecordingNotificationManager.getInstance(context).useRecordingStyle)
        {
            text = resources.getString(R.string.manual_recording_stop_record);
        }
        else
        {
            text = resources.getString(R.string.manual_recording_start_record);
        }
        recordButton.setText(text);
        recordButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // The new label is the opposite of the state read
                                                // before the toggle is sent.
                                                String text;
                                                if (RecordingNotificationManager.getInstance(context).useRecordingStyle)
                                                {
                                                    text = resources.getString(R.string.manual_recording_start_record);
                                                }
                                                else
                                                {
                                                    text = resources.getString(R.string.manual_recording_stop_record);
                                                }
                                                toggleRecording(context);
                                                recordButton.setText(text);

                                                if (RecordingNotificationManager.getInstance(context).useRecordingStyle)
                                                {
                                                    broadcastSyncFinished();
                                                }
                                            }
                                        }
        );


        ll.addView(recordButton);

        Button comment = new Button(context);
        comment.setText(resources.getString(R.string.edit_comment));

        comment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent editComment = new Intent(context, CommentsActivity.class);
                RecordingsManager manager = new RecordingsManager(context);
                manager.openReadableDatabase();
                // The highest recording id in the database is the recording whose comment gets
                // edited. The database is closed before the activity starts.
                int id = manager.getMaxRecordingId();
                manager.closeDatabase();
                editComment.putExtra("id", id);
                ServiceUtil.startActivitySafely(context, editComment, "ManualRecording");
                // Dismisses directly, so unlike close or dismiss() no sync-finished broadcast is
                // sent here.
                dialog.dismiss();
            }
        });

        ll.addView(comment);

        Button close = new Button(context);
        close.setText(resources.getString(R.string.close));

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                broadcastSyncFinished();
                dialog.dismiss();
            }
        });

        ll.addView(close);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * The dialog is dismissed, and the sync-finished broadcast goes out whenever a dialog has been
     * created, even if it is not showing.
     */
    public void dismiss()
    {
        if (dialog != null)
        {
            broadcastSyncFinished();
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    }

    private void broadcastSyncFinished()
    {
        // Does nothing until show has stored a context.
        if (context != null)
        {
            android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
            Intent localIntent = new Intent();
            localIntent.setAction("com.raldatix.broadcast.sync.finished");
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }
}
