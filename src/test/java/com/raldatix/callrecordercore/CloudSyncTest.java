/*
 * Sets up each test with a CloudServer that keeps its files under the cloud folder and passes its
 * url on through the cloud.server.url system property. It also resets the cloud classes' static
 * state by reflection, so no sign-in carries over between tests. Recordings are inserted straight
 * into the database, with their files under the temporary folder. Sign-in, upload, delete, notes
 * and saving go through the real screens. Sync work those screens start is taken from
 * Robolectric's list of started services and run in place by runSyncs. Results are checked in the
 * server's folder and in the recording's row through byId. A sign-in helper has to run before
 * uploadFromDetails.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.raldatix.callrecorder.MainScreenTest;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.CloudSettingsActivity;
import com.raldatix.callrecordercore.cloud.DriveCloudService;
import com.raldatix.callrecordercore.cloud.DropboxClientHolder;
import com.raldatix.callrecordercore.cloud.SyncService;
import com.raldatix.stubs.CloudServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Cloud sync through the real Dropbox SDK and Drive client, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    CloudServer server;
    File cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Static fields live longer than one test, so these are cleared by reflection: the Dropbox
        // client, the chosen service type, and Drive's cached service, credential, account and
        // folder ids. The type is set to -1, which matches neither value the sign-in checks expect
        // (0 for Dropbox, 1 for Drive).
        ReflectionHelpers.setStaticField(DropboxClientHolder.class, "client", null);
        ReflectionHelpers.setStaticField(com.raldatix.callrecordercore.cloud.CloudServiceFactory.class, "serviceType", -1);
        for (String field : new String[] {"driveService", "credential", "accountName", "metadataDirId", "appDirId", "authenticated"}) {
            ReflectionHelpers.setStaticField(DriveCloudService.class, field, null);
        }
        // The server's files are stored in this folder. Tests look up uploads under dropbox/ and
        // drive/ inside it.
        cloud = tmp.newFolder("cloud");
        server = new CloudServer(0, cloud);
        // The server's address reaches the cloud clients through this system property, and
        // tearDown clears it again.
        System.setProperty("cloud.server.url", server.url());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS);
        // Uploads may run over any network unless a test turns Wi-Fi only back on.
        AppSettings.setSyncCloudWifiOnly(app, false);
    }

    @After
    public void tearDown() {
        // Stops the server and clears the property so the next test can set up its own.
        server.stop();
        System.clearProperty("cloud.server.url");
    }

    /** A saved recording of a file with known bytes. */
    int storeSaved(String number, byte[] audio) throws Exception {
        // Creates an Inbox row first, then marks it as saved.
        int id = storeInbox(number, audio);
        RecordingsManager db = new RecordingsManager(app, 1);
        db.setSavedStatus(id);
        db.closeDatabase();
        return id;
    }

    int storeInbox(String number, byte[] audio) throws Exception {
        // The cloud copy keeps this day folder and file name, which is why tests look for
        // dropbox/<same folder>/<number>.wav.
        File file = new File(tmp.getRoot(), "CallRecordings/2026-12-18/" + number + ".wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        RecordingsManager db = new RecordingsManager(app, 1);
        int id = db.addRecording(number, file.getPath(), number, 0, "");
        db.closeDatabase();
        return id;
    }

    /** The cloud settings screen's views: status, sign in, sign out, sync now, Wi-Fi only. */
    android.view.ViewGroup settingsScreen(String service) {
        // The intent's action names the service, and the title check makes sure the matching
        // screen opened. The returned group's children are addressed by index: 0 is the status, 2
        // is sign out and 4 is the Wi-Fi only box.
        CloudSettingsActivity settings = Robolectric.buildActivity(CloudSettingsActivity.class,
                new Intent("com.raldatix.audiorecorder.cloud." + service)).setup().get();
        assertEquals(app.getString(service.equals("GDRIVE") ? R.string.gdrive : R.string.dropbox), settings.getSupportActionBar().getTitle());
        return (android.view.ViewGroup) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
    }

    Recording byId(int id) {
        // Returns null once the row has been deleted, which the delete test relies on.
        return ListsAndDetailsTest.byId(id);
    }

    /** Runs the sync jobs started so far, waiting up to a second for one started by a worker thread. */
    void runSyncs() throws Exception {
        // Polls up to 150 times at 20 ms for the first start request, idling the main looper so
        // work posted from a worker thread can start it.
        Intent next = null;
        for (int i = 0; i < 150 && (next = shadowOf(app).getNextStartedService()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each SyncService request runs to completion in turn, and requests for other classes are
        // dropped. Reading the list again after each run also picks up services started during
        // that run.
        for (; next != null; next = shadowOf(app).getNextStartedService()) {
            if (SyncService.class.getName().equals(next.getComponent().getClassName())) {
                MainScreenTest.runIntentService(SyncService.class, next);
            }
        }
    }

    void signInDropbox() throws Exception {
        // The auto-login extra signs in as soon as the screen is set up. The service type reads 0
        // right away, and the syncs that sign-in started are then run.
        Robolectric.buildActivity(CloudSettingsActivity.class,
                new Intent("com.raldatix.audiorecorder.cloud.DROPBOX").putExtra("auto-login", true)).setup();
        assertEquals(0, new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType());
        runSyncs();
    }

    void signInDrive() throws Exception {
        org.robolectric.android.controller.ActivityController<CloudSettingsActivity> settings = Robolectric.buildActivity(
                CloudSettingsActivity.class, new Intent("com.raldatix.audiorecorder.cloud.GDRIVE").putExtra("auto-login", true)).setup();
        // The settings screen asks for an account through a result. That intent starts the account
        // activity, and its result code and data are passed back to the screen.
        Intent picker = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        android.app.Activity account = Robolectric.buildActivity(
                com.raldatix.callrecordercore.cloud.GoogleAccountSelectActivity.class, picker).setup().get();
        shadowOf(settings.get()).receiveResult(picker, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        // Drive sign-in finishes off the main thread, so this polls up to 250 × 20 ms for type 1.
        for (int i = 0; i < 250 && new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType() != 1; i++) Thread.sleep(20);
        assertEquals(1, new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType());
        runSyncs();
    }

    /** The details screen's upload row of the signed-in service. */
    void uploadFromDetails(int id, int uploadRow) throws Exception {
        // Clicks the row labelled with the given string on the details screen, runs the syncs it
        // started, then takes the screen through pause, stop and destroy.
        org.robolectric.android.controller.ActivityController<RecordingDetailsActivity> details = Robolectric.buildActivity(
                RecordingDetailsActivity.class, RecordingDetailsActivity.createIntent(app, byId(id))).setup();
        ListsAndDetailsTest.click(details.get(), uploadRow);
        runSyncs();
        details.pause().stop().destroy();
    }

    @Test
    public void dropboxSignInThenUploadSendsTheRecordingAndItsMetadata() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        int id = storeSaved("5554001", audio);
        signInDropbox();
        uploadFromDetails(id, R.string.rec_detail_dropbox_upload);
        // The bytes must reach the server unchanged, and exactly one metadata file is written next
        // to them.
        assertArrayEquals(audio, Files.readAllBytes(new File(cloud, "dropbox/2026-12-18/5554001.wav").toPath()));
        assertEquals(1, new File(cloud, "dropbox/.metadata").list().length);
        assertEquals(2, byId(id).getState());

        // After signing out, no cloud service can be created, and sync action 5 runs with nobody
        // signed in.
        settingsScreen("DROPBOX").getChildAt(2).performClick(); // Sign out
        assertEquals(null, new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).createCloudService());
        MainScreenTest.runIntentService(SyncService.class, new Intent(app, SyncService.class).putExtra("action", 5));
        // A delete from the cloud chosen now waits for the next sign-in.
        RecordingsManager db = new RecordingsManager(app, 1);
        // The location is set to 7 while signed out, and running action 4 must leave the state at
        // 7.
        db.setCloudLocation(id, 7);
        db.closeDatabase();
        MainScreenTest.runIntentService(SyncService.class, new Intent(app, SyncService.class).putExtra("action", 4));
        assertEquals(7, byId(id).getState());
    }

    @Test
    public void driveSignInThenUploadSendsTheRecordingAndItsMetadata() throws Exception {
        byte[] audio = {9, 8, 7};
        int id = storeSaved("5554002", audio);
        signInDrive();
        uploadFromDetails(id, R.string.rec_detail_gdrive_upload);
        Recording uploaded = byId(id);
        assertEquals(2, uploaded.getState());
        // Drive keeps each file's content as <uriPath>.bin and its metadata as <uriPath>.json,
        // where uriPath comes from the uploaded row.
        assertArrayEquals(audio, Files.readAllBytes(new File(cloud, "drive/" + uploaded.getUriPath() + ".bin").toPath()));
        String meta = new String(Files.readAllBytes(new File(cloud, "drive/" + uploaded.getUriPath() + ".json").toPath()));
        assertTrue(meta, meta.contains("\"title\":\"5554002.wav\"") && meta.contains("5554002"));

        // Queued once more, it is found in Drive by its title and not sent again.
        RecordingsManager db = new RecordingsManager(app, 1);
        // The row is queued again, and action 2 is run. The state returns to 2, while the server
        // still holds only one .bin file.
        db.markCloudPending(uploaded);
        db.closeDatabase();
        MainScreenTest.runIntentService(SyncService.class, new Intent(app, SyncService.class).putExtra("action", 2));
        assertEquals(2, byId(id).getState());
        assertEquals(1, new File(cloud, "drive").list((dir, name) -> name.endsWith(".bin")).length);
    }

    /** Wi-Fi and mobile data as the phone reports them. */
    static void network(boolean wifi, boolean mobile) {
        // Sets both Wi-Fi and mobile as available, each either CONNECTED or DISCONNECTED in both
        // its detailed state and its plain state. For example, network(false, true) leaves Wi-Fi
        // disconnected and mobile connected.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE}) {
            boolean on = type == android.net.ConnectivityManager.TYPE_WIFI ? wifi : mobile;
            shadowOf(manager).setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    on ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A new phone: the recordings' rows and files are gone; then the sync that imports the cloud's list. */
    java.util.List<Recording> importOnANewPhone(int... ids) {
        // Deleting each row also removes its file. Action 3 then runs, and the saved list it
        // leaves is read back with a new handle.
        RecordingsManager db = new RecordingsManager(app, 1);
        for (int id : ids) db.deleteRecording(byId(id));
        db.closeDatabase();
        MainScreenTest.runIntentService(SyncService.class, new Intent(app, SyncService.class).putExtra("action", 3));
        db = new RecordingsManager(app, 2);
        java.util.List<Recording> saved = db.getSavedRecordings();
        db.closeDatabase();
        return saved;
    }

    /** A recording uploaded to Dropbox, as after the first test. */
    int uploaded(String number, byte[] audio) throws Exception {
        // Dropbox stays signed in after this, so callers can upload more without signing in again.
        int id = storeSaved(number, audio);
        signInDropbox();
        uploadFromDetails(id, R.string.rec_detail_dropbox_upload);
        assertEquals(2, byId(id).getState());
        return id;
    }

    @Test
    public void recordingsInTheCloudAreImportedIntoSavedAndDownloadedForOffline() throws Exception {
        byte[] audio = {4, 4, 2};
        int id = uploaded("5554003", audio);
        // The file path is read before the import deletes the row.
        File local = new File(byId(id).getFilePath());
        java.util.List<Recording> saved = importOnANewPhone(id);
        assertFalse(local.exists());
        assertEquals(1, saved.size());
        Recording imported = saved.get(0);
        assertEquals("5554003", imported.getContactKey());
        // The imported row has state 1, not the 2 the upload left.
        assertEquals(1, imported.getState());

        // Wi-Fi is reported as connected before the offline download is requested.
        network(true, false);
        RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class,
                RecordingDetailsActivity.createIntent(app, imported)).setup().get();
        ListsAndDetailsTest.click(details, R.string.rec_detail_offline);
        File copy = new File(ServiceUtil.toStoragePath(imported.getFilePath()));
        // The copy is written off the main thread, so this waits up to 5 s for it to appear, then
        // 100 ms more for it to be complete.
        for (int i = 0; i < 250 && !copy.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deleteRemovesTheCloudCopyOrOnlyTheDeviceCopy() throws Exception {
        int both = uploaded("5554004", new byte[] {1});
        int deviceOnly = storeSaved("5554005", new byte[] {2});
        // No new sign-in is needed, because uploaded() left Dropbox signed in.
        uploadFromDetails(deviceOnly, R.string.rec_detail_dropbox_upload);
        File deviceFile = new File(byId(deviceOnly).getFilePath());

        // Each pair is a row id and the state of the confirm dialog's mute box. The first row is
        // deleted with the box cleared, which removes both the row and the cloud file. The second
        // is deleted with the box ticked, which keeps the row (state 1) and the cloud file but
        // removes the device file.
        for (int[] choice : new int[][] {{both, 0}, {deviceOnly, 1}}) {
            org.robolectric.android.controller.ActivityController<RecordingDetailsActivity> screen = Robolectric.buildActivity(
                    RecordingDetailsActivity.class, RecordingDetailsActivity.createIntent(app, byId(choice[0]))).setup();
            ListsAndDetailsTest.click(screen.get(), R.string.delete);
            android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.CheckBox) confirm.findViewById(R.id.mute)).setChecked(choice[1] == 1);
            confirm.findViewById(R.id.ok).performClick();
            screen.pause().stop().destroy();
            runSyncs();
        }
        assertEquals(null, byId(both));
        assertFalse(new File(cloud, "dropbox/2026-12-18/5554004.wav").exists());
        assertEquals(1, byId(deviceOnly).getState());
        assertFalse(deviceFile.exists());
        assertTrue(new File(cloud, "dropbox/2026-12-18/5554005.wav").exists());
    }

    @Test
    public void aNoteUpdateReachesTheCloudMetadata() throws Exception {
        int id = uploaded("5554006", new byte[] {6});
        // A long note, whose packed metadata takes a few kilobytes.
        StringBuilder note = new StringBuilder("Landlord about the lease ");
        // A fixed seed gives the same random letters on every run, so failures can be repeated.
        java.util.Random letters = new java.util.Random(6);
        while (note.length() < 4000) note.append((char) ('a' + letters.nextInt(26)));
        org.robolectric.android.controller.ActivityController<CommentsActivity> notes = Robolectric.buildActivity(
                CommentsActivity.class, new Intent(app, CommentsActivity.class).putExtra("id", id)).setup();
        ((android.widget.EditText) notes.get().findViewById(R.id.editTextCommentBody)).setText(note);
        // Pausing the notes screen saves the note and starts the sync that is run next.
        notes.pause();
        runSyncs();
        File[] metadata = new File(cloud, "dropbox/.metadata").listFiles();
        // The metadata file is gzip-compressed, so it is unpacked before the note is searched for.
        // Only one metadata file exists, so index 0 is that file.
        String stored = new String(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(metadata[0])).readAllBytes());
        assertTrue(stored, stored.contains(note));
        // A fresh import brings the note back as the row's alternate name, unchanged.
        assertEquals(note.toString(), importOnANewPhone(id).get(0).getAlternateName());
    }

    @Test
    public void uploadsWaitForWifiWhileWifiOnlyIsSetAndConnectivityStartsTheSync() throws Exception {
        AppSettings.setSyncCloudWifiOnly(app, true);
        int id = storeSaved("5554007", new byte[] {7});
        // With only mobile data connected and Wi-Fi only set, the upload sends nothing and leaves
        // the row at state 3.
        network(false, true);
        signInDropbox();
        uploadFromDetails(id, R.string.rec_detail_dropbox_upload);
        assertFalse(new File(cloud, "dropbox/2026-12-18/5554007.wav").exists());
        assertEquals(3, byId(id).getState());

        network(true, false);
        // The receiver is called directly, as the system would on a connectivity change, and the
        // sync it starts uploads the waiting file.
        new ConnectivityBroadcastReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runSyncs();
        assertTrue(new File(cloud, "dropbox/2026-12-18/5554007.wav").exists());
        assertEquals(2, byId(id).getState());
    }

    @Test
    public void aDriveNoteUpdateKeepsLaterUploadsAndImportsWorking() throws Exception {
        // Drive is signed in first. A note update between two uploads must leave the second upload
        // and the later import of both rows working.
        signInDrive();
        int first = storeSaved("5554008", new byte[] {8});
        uploadFromDetails(first, R.string.rec_detail_gdrive_upload);
        org.robolectric.android.controller.ActivityController<CommentsActivity> notes = Robolectric.buildActivity(
                CommentsActivity.class, new Intent(app, CommentsActivity.class).putExtra("id", first)).setup();
        ((android.widget.EditText) notes.get().findViewById(R.id.editTextCommentBody)).setText("Plumber's quote");
        notes.pause();
        runSyncs();
        int second = storeSaved("5554009", new byte[] {9});
        uploadFromDetails(second, R.string.rec_detail_gdrive_upload);
        assertEquals(2, byId(second).getState());

        assertEquals(2, importOnANewPhone(first, second).size());
    }

    @Test
    public void theCloudScreenShowsADriveSignInBeforeAndAfterTheFirstSync() throws Exception {
        signInDrive();
        String status = ((android.widget.TextView) settingsScreen("GDRIVE").getChildAt(0)).getText().toString();
        // Once a sync has run, the status line shows the time of the last sync. After that time is
        // cleared, it shows the plain signed-in text.
        assertEquals(app.getString(R.string.signed_in_last_sync, AppSettings.getLastSyncTime(app)), status);
        AppSettings.setLastSyncTime(app, null); // as when no sync has succeeded yet
        assertEquals(app.getString(R.string.signed_in), ((android.widget.TextView) settingsScreen("GDRIVE").getChildAt(0)).getText().toString());
    }

    @Test
    public void turningWifiOnlyOffLetsAnUploadRunOnMobileData() throws Exception {
        AppSettings.setSyncCloudWifiOnly(app, true);
        int id = storeSaved("5554010", new byte[] {10});
        network(false, true);
        signInDropbox();
        // The box reflects the Wi-Fi only setting turned on above, and clicking it turns the
        // setting off, so the upload goes out over mobile data.
        android.widget.CheckBox wifiOnly = (android.widget.CheckBox) settingsScreen("DROPBOX").getChildAt(4);
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        uploadFromDetails(id, R.string.rec_detail_dropbox_upload);
        assertEquals(2, byId(id).getState());
    }

    @Test
    public void savingWithTheCloudBoxTickedOrFromTheListQueuesTheUpload() throws Exception {
        int fromDetails = storeInbox("5554011", new byte[] {11});
        int fromList = storeInbox("5554012", new byte[] {12});
        signInDropbox();
        // Turning auto-save to the cloud off makes the save dialog offer the save-to-cloud box,
        // which is ticked before confirming.
        AppSettings.setAutoSaveToCloud(app, false);
        RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class,
                RecordingDetailsActivity.createIntent(app, byId(fromDetails))).setup().get();
        ListsAndDetailsTest.click(details, R.string.save);
        android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.CheckBox cloudToo = (android.widget.CheckBox) question.findViewById(R.id.cb_save_to_cloud_too);
        assertTrue(cloudToo.isShown());
        cloudToo.performClick();
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runSyncs();
        assertTrue(new File(cloud, "dropbox/2026-12-18/5554011.wav").exists());

        // With auto-save to the cloud turned on, saving the checked Inbox row through the list's
        // selection action also uploads it.
        AppSettings.setAutoSaveToCloud(app, true);
        com.raldatix.callrecorder.MainActivity main = Robolectric.buildActivity(com.raldatix.callrecorder.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecordSource inbox = ListsAndDetailsTest.page(main, 0);
        android.widget.ListView list = MainScreenTest.lists(inbox.getView(), new java.util.ArrayList<android.widget.ListView>()).get(0);
        list.setItemChecked(0, true);
        inbox.applyToSelection(1);
        runSyncs();
        assertTrue(new File(cloud, "dropbox/2026-12-18/5554012.wav").exists());
    }
}
