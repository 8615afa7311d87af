/*
 * Tests how a stored recording is played and how notes are edited, with Robolectric standing in
 * for the device. setUp stores one recording whose file is a small temporary file, and gives the
 * shadow MediaPlayer a 61000 ms length for that path. playFromDetails opens the details screen,
 * presses play and returns the intent that was started without launching it; each test then builds
 * the player activity from that intent. lowLevelPlayer also gives the shadow extractor and decoder
 * a PCM track for the same path, so the custom player has real samples to play. The notes test
 * stores its text on pause and then looks for a started sync service.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.SyncService;
import com.raldatix.callrecordercore.player.LoudnessDialogFragment;
import com.raldatix.callrecordercore.player.PlayerActivity;
import com.raldatix.callrecordercore.player.PlayerActivityLowLevel;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback from the details screen, both players, and the notes screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAndNotesTest {
    /**
     * Each test gets a new folder, so the recording file of one test never clashes with another's.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File file;
    int id;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears static instances left by earlier tests, because each test runs against a new
        // Application.
        Singletons.reset();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file = tmp.newFile("call.amr");
        // Writes 64 zero bytes so the recording file exists and is not empty.
        java.nio.file.Files.write(file.toPath(), new byte[64]);
        RecordingsManager db = new RecordingsManager(app, 1);
        id = db.addRecording("5551001", file.getPath(), "5551001", 0, "");
        db.closeDatabase();
        // MediaInfo(61000, 0) gives the shadow player a 61000 ms length and no preparation delay
        // for this path, so it can prepare the file; PlayerActivity shows that length as "1:01".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    @After
    public void tearDown() {
        // Resets the value set by lowLevelPlayer, so a boost from one test does not reach the next
        // one.
        ServiceUtil.setServiceState(0);
    }

    Recording stored() {
        return ListsAndDetailsTest.byId(id);
    }

    /** Opens the details screen of the recording and presses its play button. */
    Intent playFromDetails() {
        RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class,
                RecordingDetailsActivity.createIntent(app, stored())).setup().get();
        // Runs the tasks the details screen posted while it was set up, so its buttons work before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.btnPlay).performClick();
        // Robolectric records the started intent instead of launching it; the caller builds the
        // player from it.
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void playerOpensFromDetailsPlaysPausesAndShowsTheDuration() {
        Intent open = playFromDetails();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 61000 ms is 61 s, which is 1 min 1 s and is shown as "1:01".
        assertEquals("1:01", ((TextView) player.findViewById(R.id.recordingDuration)).getText().toString());
        assertEquals(61000, stored().getDurationSeconds());
        // Reads the activity's "player" field, then that object's "mediaPlayer" field, to check
        // playback on the shadow player itself.
        MediaPlayer media = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "mediaPlayer");
        assertTrue(media.isPlaying());
        // A second press on the same button pauses playback.
        player.findViewById(R.id.btnPlay).performClick();
        assertFalse(media.isPlaying());

        // The stored duration now matches, so the next opening passes it on unchanged.
        assertEquals(61000, playFromDetails().getIntExtra("duration", -1));
    }

    /** The low-level player opened from the details screen at full volume, its decoder the given codec. */
    org.robolectric.android.controller.ActivityController<PlayerActivityLowLevel> lowLevelPlayer(
            int boost, ShadowMediaCodec.CodecConfig.Codec codec) {
        // With this preference the details screen starts PlayerActivityLowLevel, as the assertion
        // below checks.
        ServiceUtil.setStringPref(app, "audio-player-impl", "player-custom");
        // 8000 Hz mono; the same MIME type is used for the decoder so the extractor's track finds
        // it.
        MediaFormat format = MediaFormat.createAudioFormat("audio/3gpp", 8000, 1);
        // 4000 bytes of little-endian 16-bit samples, all 1000, which gives 2000 samples.
        ByteBuffer pcm = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) 1000);
        // The extractor hands out these bytes for the recording's path, so the low-level player
        // reads them in place of the 64-byte file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        // Input and output buffers of 4000 bytes hold the whole track at once; the codec passed in
        // decides what reaches the output.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(4000, 4000, codec));

        Intent open = playFromDetails();
        assertEquals(PlayerActivityLowLevel.class.getName(), open.getComponent().getClassName());
        // The boost value is set before the activity is created.
        ServiceUtil.setServiceState(boost);
        // Only create runs here, so the music volume can be raised to its maximum before start and
        // resume begin playback.
        org.robolectric.android.controller.ActivityController<PlayerActivityLowLevel> player =
                Robolectric.buildActivity(PlayerActivityLowLevel.class, open).create();
        // The boost stays only while the music volume is at its maximum.
        AudioManager audio = (AudioManager) player.get().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Flags 0 set the volume without showing any volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        return player.start().resume().visible();
    }

    @Test
    public void lowLevelPlayerPlaysTheRecordingWithTheLoudnessBoost() throws Exception {
        final List<Short> played = new ArrayList<>();
        // Gathers every sample the AudioTrack is given; the callback runs on the playback thread,
        // so the list is guarded by its own lock.
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            synchronized (played) {
                while (samples.remaining() > 1) played.add(samples.getShort());
            }
        });
        // the boost chosen in the loudness dialog: 6 dB
        PlayerActivityLowLevel player = lowLevelPlayer(6, (in, out) -> out.put(in)).get();
        // The player object is read by reflection to poll whether it is still playing.
        com.raldatix.player.AudioPlayer audio = ReflectionHelpers.getField(player, "player");
        // Waits at most 250 × 20 ms = 5 s for playback to end.
        for (int i = 0; i < 250 && audio.isPlaying(); i++) Thread.sleep(20);
        assertFalse(audio.isPlaying()); // played to its end
        synchronized (played) {
            // 4000 bytes / 2 bytes per sample = 2000 samples, so nothing was dropped or repeated.
            assertEquals(2000, played.size());
            // A 6 dB gain multiplies amplitude by 10^(6/20) ≈ 1.995, so 1000 becomes about 1995;
            // the delta of 10 covers rounding.
            for (short s : played) assertEquals(1995, s, 10);
        }
    }

    @Test
    public void aVolumeKeyPressAtFullVolumeOpensTheBoostWhichStepsOncePerPress() throws Exception {
        // The warning preference is off, so the test looks for the boost dialog straight after the
        // key press.
        ServiceUtil.setBoolPref(app, "show_loudness_warning_dialog", false);
        // Counted down only after the key checks, which keeps the decoder blocked and the player
        // playing in between.
        java.util.concurrent.CountDownLatch playing = new java.util.concurrent.CountDownLatch(1);
        // A boost of 0, so the dialog opens from its starting position.
        org.robolectric.android.controller.ActivityController<PlayerActivityLowLevel> controller = lowLevelPlayer(0, (in, out) -> {
            try {
                playing.await(); // the decoder holds the playback here until the keys are pressed
            } catch (InterruptedException e) {
                // Wraps the interruption, as the codec callback cannot throw a checked exception.
                throw new RuntimeException(e);
            }
            out.put(in);
        });
        PlayerActivityLowLevel player = controller.get();
        com.raldatix.player.AudioPlayer audio = ReflectionHelpers.getField(player, "player");
        // Waits at most 5 s for playback to start before any key is sent.
        for (int i = 0; i < 250 && !audio.isPlaying(); i++) Thread.sleep(20);

        // The key up that ends a press which raised the volume to its maximum opens nothing.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // Still null, so the key up on its own opened no dialog.
        assertNull(ReflectionHelpers.getField(player, "loudnessDialog"));
        // A key down at full volume opens the boost dialog.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        LoudnessDialogFragment boost = ReflectionHelpers.getField(player, "loudnessDialog");
        SeekBar bar = (SeekBar) boost.getDialog().findViewById(R.id.seekBarLoudness);
        // Records the slider's position before the dialog gets a key press.
        int before = bar.getProgress();
        boost.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        boost.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // A down and up pair counts as one press, so the slider moves by one step and not two.
        assertEquals(before + 1, bar.getProgress());
        // Lets the decoder go on so the playback thread can finish.
        playing.countDown();
        // Pauses the activity so playback stops before the test ends.
        controller.pause();
    }

    @Test
    public void notesAreSavedAndQueuedForTheCloudCopy() {
        // Gives the app a token and cloud type 0, so saving the notes can reach the cloud path.
        ServiceUtil.setStringPref(app, "dropbox_auth_key", "stand-in-token");
        ServiceUtil.setIntPref(app, "cloud-service-type", 0);
        RecordingsManager db = new RecordingsManager(app, 1);
        // Marks the recording with cloud location 2 before the notes screen opens.
        db.setCloudLocation(id, 2);
        db.closeDatabase();

        // The notes screen finds its recording through the "id" extra.
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("id", id);
        org.robolectric.android.controller.ActivityController<CommentsActivity> notes =
                Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        ((EditText) notes.get().findViewById(R.id.editTextCommentSubject)).setText("Bank");
        ((EditText) notes.get().findViewById(R.id.editTextCommentBody)).setText("Call back on Monday");
        // Typing alone stores nothing; the pause is what saves the notes.
        notes.pause();

        // The subject is kept as the recording's label and the body as its alternate name.
        assertEquals("Bank", stored().getLabel());
        assertEquals("Call back on Monday", stored().getAlternateName());
        // The state is read from the database again after the save.
        assertEquals(5, stored().getState());
        // Saving the notes starts SyncService, and the test expects action 2 in its intent.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(2, sync.getIntExtra("action", 0));
    }
}
