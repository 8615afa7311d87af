/*
 * Plays one recording described by the launching Intent's extras (id, filepath, duration, name,
 * phoneNumber, contactkey), with a seek bar, a play/pause button and a two-page ViewPager whose
 * second page edits a comment. preparePlayer creates and prepares an AudioPlayer, writes the
 * duration back to the database when it differs from the stored one, then starts playback and a
 * polling thread. That thread samples the position once a second and posts UI updates through
 * handler. The position is kept in the static playbackPosition, so it survives onPause releasing
 * the player and is used again when play re-creates it. Subclasses adjust volume through
 * applyVolume, which preparePlayer calls before loading the file.
 */
package com.raldatix.callrecordercore.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.BitmapUtils;
import com.raldatix.callrecordercore.DebugLog;
import com.raldatix.callrecordercore.Recording;
import com.raldatix.callrecordercore.RecordingNotificationManager;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.player.AudioPlayer;
import com.raldatix.player.PlayerFactory;

import java.io.IOException;

public class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener {

    FragmentPagerAdapter pagerAdapter;

    protected AudioPlayer player;

    /**
     * Static, so its value is shared by every instance and outlives the player that produced it;
     * written by the polling thread, the seek bar and onCompletion.
     */
    public static int playbackPosition = 0;

    private static int recordingDuration;

    private Equalizer equalizer;

    private SeekBar seekBar;

    private TextView progressText;

    private TextView durationText;

    private ImageButton playButton;

    public static ViewPager pager;

    Resources resources = null;

    Intent intent = null;
    
    int recordingId = 0;
    
    /**
     * Duration stored with the recording; -1 when the extra is missing, which guarantees the first
     * successful prepare writes the real duration back.
     */
    int extraDuration = -1;
    
    String filePath = "";

    RecordingsManager recordingDb = null;

    Runnable progressUpdater = null;

    Handler handler = null;

    Thread progressThread = null;
    
    private int pendingPosition = 0;
    
    private RecorderControls loudnessControl = null;

    private Menu optionsMenu = null;

    private AudioManager audioManager = null;

    private SharedPreferences preferences = null;

    private Bitmap contactPhoto = null;

    private String contactKey = null;

    private int playerMode = 0;

    private int editIconRes;

    private int exportIconRes;

    private int playIconRes;

    private int pauseIconRes;

    private final Object lock = new Object();

    /**
     * Guarded by lock; set on the first scroll callback of a swipe and cleared when page 0 is
     * selected again.
     */
    private boolean scrollLatched = false;

    /**
     * Cached screen height in density-independent units; 0 means not yet measured.
     */
    private int screenHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated afterwards pick it up.
        ServiceUtil.applyTheme(this);

        super.onCreate(savedInstanceState);

        TypedArray t = getTheme().obtainStyledAttributes(new int[] {
            R.attr.editActionIcon,
            R.attr.exportActionIcon,
            R.attr.playerPauseIcon,
            R.attr.playerPlayIcon
        });

        // Indices follow the order of the attribute array above (edit, export, pause, play); 0 is
        // used when the theme lacks an attribute.
        editIconRes = t.getResourceId(0, 0);
        exportIconRes = t.getResourceId(1, 0);
        pauseIconRes = t.getResourceId(2, 0);
        playIconRes = t.getResourceId(3, 0);

        setContentView(R.layout.player);

        ServiceUtil.applyToolbarStyle(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        intent = getIntent();
        recordingId = intent.getIntExtra("id", 0);
        filePath = intent.getStringExtra("filepath");
        filePath = ServiceUtil.toStoragePath(filePath);
        extraDuration = intent.getIntExtra("duration", -1);
        resources = getResources();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(), getBaseContext());

        handler = new Handler();
        pager = (ViewPager) findViewById(R.id.pagerPlayer);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();

                // Page 0 is the player page: the title is restored and the latch reset, so the
                // next swipe away runs its setup again.
                if (position == 0) {
                    updateTitle();

                    synchronized (lock) {
                        scrollLatched = false;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // dismiss keyboard and adjust loudness controls
                synchronized (lock) {
                    // onPageScrolled fires many times during one swipe; the latch limits the
                    // keyboard and loudness work to the first call.
                    if (scrollLatched == false) {
                        scrollLatched = true;
                        
                        hideKeyboard();
                        
                        setLoudnessEnabled(true);
                        
                        // In landscape the loudness control stays visible but disabled.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setLoudnessActive(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        progressText = (TextView) findViewById(R.id.callProgress);
        durationText = (TextView) findViewById(R.id.recordingDuration);

        contactKey = intent.getExtras().getString("contactkey");

        View v = findViewById(R.id.playerContentArea);

        // A contact photo is loaded only for a non-empty key; with a photo, the content area gets
        // a blurred copy (radius 50) as its background.
        if (contactKey.isEmpty() == false) {
            contactPhoto = Recording.loadPhotoRaw(contactKey,
                    getBaseContext(), 2, false);
        }

        if (contactPhoto != null) {
            BitmapUtils.setBackground(this, v, BitmapUtils.blur(contactPhoto, 50));
        }

        seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        seekBar.setOnSeekBarChangeListener(this);

        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player == null || player.isPlaying() == false) {
                    playButton.setImageResource(pauseIconRes);
                    findViewById(R.id.viewPlayer).setKeepScreenOn(true);

                    // Resumes the existing player from playbackPosition; if it is in a bad state
                    // it is released and rebuilt, and preparePlayer also starts playback.
                    if (player != null) {
                        try {
                            player.seekTo(playbackPosition);
                            player.start();
                        } catch (IllegalStateException e) {
                            player.release();
                            player = null;
                            preparePlayer();
                        }
                    } else {
                        // After onPause has released the player, pressing play builds a new one
                        // that seeks to the saved playbackPosition.
                        preparePlayer();
                    }
                } else {
                    playButton.setImageResource(playIconRes);
                    findViewById(R.id.viewPlayer).setKeepScreenOn(false);

                    try {
                        player.pause();
                    } catch (IllegalStateException e) {
                        android.util.Log.d("PlayerActivity", "Pause Failed", e);
                    }
                }

                return;
            }
        });

        // Posted through handler by the polling thread so the views are only touched on the UI
        // thread.
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                seekBar.setProgress(playbackPosition);
                progressText.setText(ServiceUtil.formatDuration(playbackPosition));

                return;
            }
        };

        // Playback starts automatically when the activity opens.
        findViewById(R.id.viewPlayer).setKeepScreenOn(true);
        preparePlayer();

        // Outside the pro variant, playerMode is 1 with a contact photo and 3 without; the
        // loudness control is created only in mode 1, and setLoudnessEnabled/setLoudnessActive do
        // nothing otherwise.
        if (!AppSettings.isProVariant) {
            if (contactPhoto == null) {
                playerMode = 3;
            } else {
                playerMode = 1;
            }

            if (playerMode == 1) {
                loudnessControl = ControlsFactory.createForActivity(this, null, (ViewGroup) findViewById(R.id.Player), playerMode);
                loudnessControl.release();
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLoudnessActive(false);
        }

        // isSmallScreen decides whether the window pans instead of resizing when the keyboard
        // appears.
        if (isSmallScreen()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
    
    /**
     * Shows or hides the loudness control; setLoudnessActive below enables or disables it instead.
     */
    public void setLoudnessEnabled (boolean mode)
    {
        if (loudnessControl != null && playerMode == 1) {
            loudnessControl.setVisible(mode);
        }
    }
    
    public void setLoudnessActive (boolean mode)
    {
        if (loudnessControl != null && playerMode == 1) {
            loudnessControl.setEnabled(mode);
        }
    }

    @Override
    protected void onDestroy() {
        if (loudnessControl != null) {
            loudnessControl.hide();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // The player is fully released here, so after the activity returns playback resumes only
        // when play is pressed.
        playButton.setImageResource(playIconRes);

        if (player != null) {
            // Clearing the field does not stop the thread; runProgressLoop exits on its next tick
            // because player becomes null below.
            progressThread = null;
            progressText.setText(ServiceUtil.formatDuration(playbackPosition));

            player.stop();
            player.reset();
            player.release();
            player = null;
            // The equalizer is bound to the released player's session; preparePlayer makes a new one.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            findViewById(R.id.viewPlayer).setKeepScreenOn(false);
        }
        
        ServiceUtil.updateAudioManager(this, audioManager, true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset so the next press of play starts from the beginning; the view updates are posted
        // to the UI thread.
        playbackPosition = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(playbackPosition);
                progressText.setText(ServiceUtil.formatDuration(playbackPosition));

                playButton.setImageResource(playIconRes);
                findViewById(R.id.viewPlayer).setKeepScreenOn(false);
            }
        });
        
        pendingPosition = 0;
        
        // The equalizer is bound to this player's audio session, so it is released here and
        // preparePlayer creates a fresh one.
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    void preparePlayer() {
        // A new player is created on every call, so callers release any previous one first, as the
        // play button does.
        player = new PlayerFactory(this).createPlayer();
        
        applyVolume();

        // Equalizer exists from SDK level 9 onward.
        if (DeviceInfo.getSdkVersion() >= 9) {
            setupEqualizer();
        }

        // Created before the try, so the thread is started even if loading fails; it then idles
        // until onPause nulls player.
        progressThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                runProgressLoop();
            }
        });


        try {
            player.setOnCompletionListener(this);
            player.setDataSource(filePath);
            player.prepare();

            recordingDuration = player.getDuration();

            // Example: stored duration -1 and the file reports 61000, so the database row is
            // updated and extraDuration becomes 61000, so a later prepare in this activity skips
            // the write. A reported 0 never overwrites the stored value.
            if (recordingDuration != extraDuration && recordingDuration > 0) {
                RecordingsManager db = new RecordingsManager(this);
                db.openWritableDatabase();

                try {
                    db.updateDuration(recordingId, recordingDuration);
                    extraDuration = recordingDuration;
                } catch (SQLiteException e) {
                    DebugLog.error("PlayerActivity", "updateRecordingDuration", e);
                } finally {
                    db.closeDatabase();
                }
            }

            durationText.setText(ServiceUtil.formatDuration(recordingDuration));
            seekBar.setMax(recordingDuration);

            // Continues from the position saved before the player was released or set by the seek
            // bar.
            if (playbackPosition != 0)
            {
                try {
                    player.seekTo(playbackPosition);
                } catch (java.lang.IllegalStateException e) {
                    android.util.Log.d("PlayerActivity", "Failed to seek", e);
                }
            }

            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        progressThread.start();
    }

    /**
     * Once a second it refreshes playbackPosition and posts progressUpdater, but only while
     * playing, so seeking while paused updates the text itself.
     */
    void runProgressLoop() {
        for (;;) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The only exit from the loop: onPause sets player to null. The field is read once,
            // so a pause during this tick cannot null it between the check and the calls.
            AudioPlayer player = this.player;
            if (player == null) {
                break;
            }
            
            boolean isPlaying = false;
            
            try {
                isPlaying = player.isPlaying();
            } catch (IllegalStateException se) {
                android.util.Log.e("PlayerActivity", "Not yet started?", se);
            }

            if (isPlaying) {
                try {
                    playbackPosition = player.getCurrentPosition();
                } catch (Exception e) {
                    playbackPosition = 0;
                }

                handler.post(progressUpdater);
            }
        }
    }

    void setupEqualizer() {
        try {
            // Priority 0 on the player's audio session; if creation fails the player runs without
            // an equalizer.
            equalizer = new Equalizer(0, player.getAudioSessionId());
        } catch (Exception e) {
            equalizer = null;
            return;
        }

        equalizer.setEnabled(true);

        short numberOfBands = equalizer.getNumberOfBands();

        for (short j = 0; j < numberOfBands; j++) {
            // increase by maximum amount
            short max = equalizer.getBandLevelRange()[1];

            try {
                equalizer.setBandLevel(j, max);
            } catch (Exception e) {
                android.util.Log.e("PlayerActivity", "Failed to set band level");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title rather than id; the comment item switches to page 1, and the
        // external player item opens filePath in another app.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getTitle().equals(resources.getString(R.string.comment))) {
            pager.setCurrentItem(1, true);
        } else if (item.getTitle().equals(resources.getString(R.string.external_player))) {
            ServiceUtil.openRecordingInPlayer(this, filePath);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook called by preparePlayer before the data source is set; empty here and overridden by
     * PlayerActivityLowLevel.
     */
    protected void applyVolume() {
    }

    private void syncVolume() {
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of CommentFragment.subjectView, the comment page's input field.
        imm.hideSoftInputFromWindow(CommentFragment.subjectView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean isSmallScreen() {

        if (screenHeight == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Example: 1920 px at density 3.0 gives 640, not small; 800 px at density 1.5 gives
            // 533, which is below 580 and counts as small.
            screenHeight = (int)(metrics.heightPixels / metrics.density);
        }

        return screenHeight < 580;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        // Rebuilt on each page change through invalidateOptionsMenu: page 0 gets the external
        // player (id 1) and comment (id 2) items, and the comment page only the external player
        // with the edit_comment title.
        if (pager.getCurrentItem() == 0) {
            updateTitle();

            MenuItem ext = menu.add(Menu.NONE, 1, Menu.NONE, resources.getString(R.string.external_player));
            ext.setIcon(exportIconRes);
            MenuItemCompat.setShowAsAction(ext, MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            ext = menu.add(Menu.NONE, 2, Menu.NONE, resources.getString(R.string.comment));
            ext.setIcon(editIconRes);
            MenuItemCompat.setShowAsAction(ext, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            getSupportActionBar().setTitle(R.string.edit_comment);
            MenuItem ext = menu.add(Menu.NONE, 1, Menu.NONE, resources.getString(R.string.external_player));
            ext.setIcon(exportIconRes);
            MenuItemCompat.setShowAsAction(ext, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void updateTitle() {
        String name = intent.getStringExtra("name");
        String phoneNumber = intent.getStringExtra("phoneNumber");

        // Without a contact name the phone number is shown if it looks like one, otherwise the
        // unknown string.
        if (name.equals("")) {
            //TODO : add support for sip addresses
            if (isPhoneNumber(phoneNumber) == false) {
                getSupportActionBar().setTitle(resources.getString(R.string.unknown));
            } else {
                getSupportActionBar().setTitle(phoneNumber);
            }
        } else {
            getSupportActionBar().setTitle(name);
        }
    }

    private boolean isPhoneNumber(String number) {
        //TODO : add support for sip addresses
        if (number != null && number.matches("[[0-9][#][*][+]]*")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // clear notifications
        RecordingNotificationManager.getInstance(this).clearCallNotification();
        
        super.onResume();

        ServiceUtil.updateAudioManager(this, audioManager, true);
        syncVolume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking happens only when the drag ends, not on every progress change.
        playbackPosition = seekBar.getProgress();

        if (player != null)
        {
            try {
                player.seekTo(playbackPosition);
                
                // While paused the polling thread posts nothing, so the position text is refreshed
                // here.
                if (player.isPlaying() == false) {
                    progressText.setText(ServiceUtil.formatDuration(playbackPosition));
                }
            } catch (java.lang.IllegalStateException e) {
                android.util.Log.d("PlayerActivity", "Failed to seek", e);
            }
        } else {
            // With no player, only the saved position changes; the next preparePlayer seeks to
            // playbackPosition.
            pendingPosition = playbackPosition;
            progressText.setText(ServiceUtil.formatDuration(playbackPosition));
        }
    }

    public Bitmap getContactPhoto() {
        return contactPhoto;
    }

    public String getContactKey() {
        return contactKey;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // checks for orientation.
        super.onConfigurationChanged(newConfig);

        // Only the non-pro variant has a loudness control: landscape disables it, portrait enables
        // it, other orientations leave it unchanged.
        if (!AppSettings.isProVariant) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLoudnessActive(false);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setLoudnessActive(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the comment page, back returns to the player page instead of closing the activity.
        if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }
}
