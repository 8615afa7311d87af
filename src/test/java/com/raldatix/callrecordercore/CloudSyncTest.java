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
        ReflectionHelpers.setStaticField(DropboxClientHolder.class, "client", null);
        for (String field : new String[] {"driveService", "credential", "accountName", "metadataDirId", "appDirId", "authenticated"}) {
            ReflectionHelpers.setStaticField(DriveCloudService.class, field, null);
        }
        cloud = tmp.newFolder("cloud");
        server = new CloudServer(0, cloud);
        System.setProperty("cloud.server.url", server.url());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS);
        ServiceUtil.setBoolPref(app, "sync_cloud_wifi_only", false);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cloud.server.url");
    }

    /** A saved recording of a file with known bytes. */
    int storeSaved(String number, byte[] audio) throws Exception {
        File file = new File(tmp.getRoot(), "CallRecordings/2026-12-18/" + number + ".wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        RecordingsManager db = new RecordingsManager(app, 1);
        int id = db.addRecording(number, file.getPath(), number, 0, "");
        db.setSavedStatus(id);
        db.closeDatabase();
        return id;
    }

    Recording byId(int id) {
        RecordingsManager db = new RecordingsManager(app, 2);
        Recording r = db.getRecordingById(id);
        db.closeDatabase();
        return r;
    }

    /** Runs the sync jobs started so far, waiting up to a second for one started by a worker thread. */
    void runSyncs() throws Exception {
        Intent next = null;
        for (int i = 0; i < 50 && (next = shadowOf(app).getNextStartedService()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (; next != null; next = shadowOf(app).getNextStartedService()) {
            if (SyncService.class.getName().equals(next.getComponent().getClassName())) {
                MainScreenTest.runIntentService(SyncService.class, next);
            }
        }
    }

    void signInDropbox() throws Exception {
        Robolectric.buildActivity(CloudSettingsActivity.class,
                new Intent("com.raldatix.audiorecorder.cloud.DROPBOX").putExtra("auto-login", true)).setup();
        assertEquals(0, new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType());
        runSyncs();
    }

    void signInDrive() throws Exception {
        org.robolectric.android.controller.ActivityController<CloudSettingsActivity> settings = Robolectric.buildActivity(
                CloudSettingsActivity.class, new Intent("com.raldatix.audiorecorder.cloud.GDRIVE").putExtra("auto-login", true)).setup();
        Intent picker = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        android.app.Activity account = Robolectric.buildActivity(
                com.raldatix.callrecordercore.cloud.GoogleAccountSelectActivity.class, picker).setup().get();
        shadowOf(settings.get()).receiveResult(picker, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        for (int i = 0; i < 100 && new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType() != 1; i++) Thread.sleep(20);
        assertEquals(1, new com.raldatix.callrecordercore.cloud.CloudServiceFactory(app).getServiceType());
        runSyncs();
    }

    /** The details screen's upload row of the signed-in service. */
    void uploadFromDetails(int id, int uploadRow) throws Exception {
        RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class,
                RecordingDetailsActivity.createIntent(app, byId(id))).setup().get();
        ListsAndDetailsTest.click(details, uploadRow);
        runSyncs();
    }

    @Test
    public void dropboxSignInThenUploadSendsTheRecordingAndItsMetadata() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        int id = storeSaved("5554001", audio);
        signInDropbox();
        uploadFromDetails(id, R.string.rec_detail_dropbox_upload);
        assertArrayEquals(audio, Files.readAllBytes(new File(cloud, "dropbox/2026-12-18/5554001.wav").toPath()));
        assertEquals(1, new File(cloud, "dropbox/.metadata").list().length);
        assertEquals(2, byId(id).getState());
    }

    @Test
    public void driveSignInThenUploadSendsTheRecordingAndItsMetadata() throws Exception {
        byte[] audio = {9, 8, 7};
        int id = storeSaved("5554002", audio);
        signInDrive();
        uploadFromDetails(id, R.string.rec_detail_gdrive_upload);
        Recording uploaded = byId(id);
        assertEquals(2, uploaded.getState());
        assertArrayEquals(audio, Files.readAllBytes(new File(cloud, "drive/" + uploaded.getUriPath() + ".bin").toPath()));
        String meta = new String(Files.readAllBytes(new File(cloud, "drive/" + uploaded.getUriPath() + ".json").toPath()));
        assertTrue(meta, meta.contains("\"title\":\"5554002.wav\"") && meta.contains("5554002"));
    }
}
