/*
 * Lets the user edit a subject and a body comment for one recording, chosen by the "id" intent
 * extra. onResume loads the recording and its stored comment into two text fields and keeps the
 * originals so edits can be detected. onPause writes edited text through AppSettings. Leaving by
 * back or home may start a save service, depending on a stored preference or a dialog. The ad
 * controller made in onCreate is refreshed, reset and hidden in step with the lifecycle. The
 * database manager is created in loadRecordingDetails, so onPause and the exit paths depend on
 * onResume having run.
 */
package com.raldatix.callrecordercore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;

public class CommentsActivity extends AppCompatActivity {
    /**
     * 0 until onResume reads the intent; it is compared with the intent extra so the same
     * recording is not loaded twice.
     */
    private int recordingId = 0;
    private EditText subjectInput = null;
    private EditText bodyInput = null;
    private RecordingsManager database = null;
    private String originalSubject = "";
    private String originalBody = "";
    private RecorderControls adController = null;
    /**
     * When true, leaving opens this recording's details screen before finishing.
     */
    private boolean backToDetails = false;
    private Recording recording;
    /**
     * 0 shows the dialog, 1 saves automatically and 2 leaves without saving. It is read from the
     * "save_on_comment_edit_exit" preference in onResume.
     */
    private int saveOnExit;
    private int separatorColor;


    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.comment);
        return super.onCreateOptionsMenu(menu);
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitScreen();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startSaveService() {
        UtilsIntentService.startSaveRecording(this, database, recordingId);
    }

    /**
     * Returns the entry's isIncoming flag, or false when no entry matches; the finally block
     * closes the database even if the lookup throws.
     */
    private boolean isRecordingSaved() {
        boolean result = false;
        try {
            database.openWritableDatabase();
            Recording entry = database.getRecordingById(this.recordingId);
            if (entry != null) {
                result = entry.isIncoming();
            }
        } finally {
            database.closeDatabase();
        }

        return result;
    }

    private void exitScreen() {
        // The save choice applies only when that check is false and the text differs from what was
        // loaded; otherwise the screen just closes.
        if (!isRecordingSaved() && hasUnsavedChanges()) {
            switch (saveOnExit) {
                case 0:
                    showSaveDialog();
                    break;
                case 1:
                    startSaveService();
                    openDetailsAndFinish();
                    break;
                case 2:
                    openDetailsAndFinish();
                    break;
            }
        } else {
            openDetailsAndFinish();
        }
    }

    private void showSaveDialog() {
        final MutableDialog dialog = new MutableDialog(this);
        dialog.setMuteLabel(getString(R.string.remember_my_decision));
        dialog.setMessage(getString(R.string.save_this_recording));
        dialog.setTitle(getString(R.string.save));

        dialog.setOkButton(getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking the remember box stores 1, so later exits save without asking.
                if (dialog.isMuted()) {
                    setSaveOnExitPreference(1);
                }
                startSaveService();
                openDetailsAndFinish();
            }
        });

        dialog.setCancelButton(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A remembered "no" stores 2, so later exits leave without saving or asking.
                if (dialog.isMuted()) {
                    setSaveOnExitPreference(2);
                }
                openDetailsAndFinish();
            }
        });

        dialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        dialog.show();
    }

    private void openDetailsAndFinish() {
        if (backToDetails) {
            try {
                database.openWritableDatabase();
                Recording entry = database.getRecordingById(recordingId);
                // The details intent gets "back-to-main". A null intent or a missing activity
                // simply finishes.
                Intent intent = RecordingDetailsActivity.createIntent(this, entry);
                if (intent != null) {
                    intent.putExtra("back-to-main", true);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        DebugLog.error("CommentsActivity", "Failed to start activity", ex);
                        finish();
                    }
                } else {
                    finish();
                }
            } finally {
                database.closeDatabase();
            }

        }
        // This runs on every path, so the activity also finishes after starting the details
        // screen.
        this.finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Only the pro variant resizes the window for the soft keyboard.
        if (AppSettings.isProVariant) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        TypedArray theme = getTheme().obtainStyledAttributes(new int[]{R.attr.separatorBackgroundColor});
        // Returns 0 when the theme does not define the attribute.
        this.separatorColor = theme.getResourceId(0, 0);

        setContentView(R.layout.comments);

        ServiceUtil.applyToolbarStyle(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Type 1 plus release loads the small ad into the adMobView inside commentsAdsContainer.
        adController = ControlsFactory.createForActivity(this, null, (ViewGroup) findViewById(R.id.commentsAdsContainer), 1);
        adController.release();
    }

    @Override
    protected void onDestroy() {
        adController.hide();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    private void loadSaveOnExitPreference() {
        // The preference holds the number as text, so it is parsed here; a value that is not a
        // number would throw NumberFormatException.
        saveOnExit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(
                "save_on_comment_edit_exit", "0"));
    }

    private void setSaveOnExitPreference(int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_on_comment_edit_exit", String.valueOf(value));
        editor.commit();
    }

    @Override
    protected void onResume() {
        RecordingNotificationManager.getInstance(this).clearCallNotification();
        adController.refresh();

        // Read again on every resume, so a choice remembered in the dialog applies to the next
        // exit.
        loadSaveOnExitPreference();
        super.onResume();
        loadRecordingDetails();
    }

    private void loadRecordingDetails() {
        database = new RecordingsManager(this);

        // Extract the info from the incoming intent and load the appropriate recording.
        Intent intent = getIntent();
        // Example: the first resume with id 7 loads entry 7, and a later resume with the same
        // intent skips the reload but still fills the text fields from the database. If no entry
        // exists, the activity finishes.
        if (intent.getIntExtra("id", 0) != this.recordingId) {
            this.recording = null;
            this.recordingId = intent.getIntExtra("id", 0);
            try {
                database.openReadableDatabase();
                recording = database.getRecordingById(this.recordingId);
                if (recording == null) {
                    finish();
                    return;
                }
                recording.resolveContact(this);
            } finally {
                database.closeDatabase();
            }
        }

        this.backToDetails = intent.getBooleanExtra("back-to-details", false);


        subjectInput = (EditText) findViewById(R.id.editTextCommentSubject);
        bodyInput = (EditText) findViewById(R.id.editTextCommentBody);
        View adsContainer = findViewById(R.id.commentsAdsContainer);

        database.openWritableDatabase();
        originalSubject = database.getCommentSubject(recordingId);
        originalBody = database.getComment(recordingId);
        database.closeDatabase();

        if ("" != originalSubject) {
            subjectInput.setText(originalSubject);
        }

        if ("" != originalBody) {
            bodyInput.setText(originalBody);
        }

        subjectInput.requestFocus();

        if (recording != null && !recording.getPhotoPath().isEmpty()) {
            // A blurred copy of the contact photo becomes the background of the ads container.
            Bitmap photo = Recording.loadPhotoRaw(recording.getPhotoPath(), this.getBaseContext(), 2, false);
            if (photo != null) {
                BitmapUtils.setBackground(this, adsContainer, BitmapUtils.blur(photo, 50));
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both sides are trimmed, so adding only leading or trailing spaces does not count as a
        // change. Before the fields are found, no change is reported.
        if (subjectInput != null && bodyInput != null) {
            return !subjectInput.getText().toString().trim().equals(originalSubject.trim()) ||
                    !bodyInput.getText().toString().trim().equals(originalBody.trim());
        }
        return false;
    }

    @Override
    protected void onPause() {
        adController.reset();
        super.onPause();
        // Edited text is written on every pause, so changes are kept even when the exit dialog is
        // never answered.
        if (hasUnsavedChanges()) {
            AppSettings.updateRecordStatusAndSync(getBaseContext(), database, recordingId, subjectInput.getText().toString(), bodyInput.getText().toString());
        }
    }
}
