package com.raldatix.callrecordercore.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.a.a.c.m;
import com.google.a.a.f.n;
import com.raldatix.callrecordercore.RecordingEntry;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.ServiceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

/**
 * Google Drive backend for recordings. Audio files sit in a per-folder subfolder under the app
 * folder and are also parented to the metadata folder, so one query on that folder lists every
 * recording. Drive client, credential, account and folder ids are static, so every instance shares
 * them and the last writer wins.
 */
public class DriveCloudService implements CloudService {

    private static com.google.a.b.a.a_2 driveService;
    private static com.google.a.a.b.b.a.b.a.a_2 credential;
    private Context context;

    private List<String> scopes;
    private static String accountName;
    private static String metadataDirId;
    private static String appDirId;
    private static Boolean authenticated;

    private JsonMetadataSerializer metadataSerializer;
    private RecordingsManager database;

    /**
     * Scopes are fixed here; the credential is built from them in getCredential or initialize.
     * authenticated and accountName are reloaded from preferences, overwriting whatever another
     * instance put in the static fields.
     */
    public DriveCloudService(Context context) {
        this.context = context;

        scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/drive.file");
        scopes.add("https://www.googleapis.com/auth/drive.metadata.readonly");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        authenticated = settings.getBoolean("gdrive-authenticated", false);
        accountName = settings.getString("gdrive-account-name", null);

        this.context = context;
        metadataSerializer = new JsonMetadataSerializer();
        database = new RecordingsManager(context);
    }

    /**
     * Falls back from the static field to preferences, then to creating the Drive folders. Makes
     * network calls on that last path, so it must not run on the main thread.
     */
    private String getAppDirectoryId() throws IOException
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (appDirId == null) {
            appDirId = preferences.getString("gdrive-dirs-app", null);
        }

        if (appDirId == null) {
            Log.e("DriveCloudService", "GDrive application direcory is null");
            initFolders();
        }

        return appDirId;
    }

    /**
     * Unlike getAppDirectoryId this never creates folders and may return null. Callers then build
     * queries containing the text 'null'.
     */
    private String getMetadataDirectoryId()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (metadataDirId == null) {
            metadataDirId = preferences.getString("gdrive-dirs-metadata", null);
        }

        return metadataDirId;
    }

    /**
     * Replaces the shared credential each call. authenticate dereferences the static credential,
     * so this or initialize has to run before authenticate.
     */
    com.google.a.a.b.b.a.b.a.a_2 getCredential() {
        credential = com.google.a.a.b.b.a.b.a.a_2.a(context.getApplicationContext(), scopes);
        return credential;
    }

    private com.google.a.b.a.a_2 buildDriveService(com.google.a.a.b.b.a.b.a.a_2 mCredential)
    {
        return new com.google.a.b.a.a_2.a_3(com.google.a.a.a.a.a.a_2.a(),
                new com.google.a.a.a.a.b.a_2(), mCredential).a();
    }

    private void saveAccountName(String accountName)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gdrive-account-name", accountName);
        editor.commit();
    }

    /**
     * Client setup and saving the account name happen on the caller's thread; folder lookup and
     * creation run on a new thread. The callback therefore fires off the main thread.
     */
    void authenticate(String accountName, final CloudCallback authCallback)
    {
        DriveCloudService.accountName = accountName;
        credential.a(DriveCloudService.accountName);
        driveService = buildDriveService(credential);

        saveAccountName(accountName);

        Thread authThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Folders must exist before the flag is set, so a failed setup leaves the
                    // service unauthenticated.
                    initFolders();
                    setAuthenticated(true);
                    if (authCallback != null) {
                        authCallback.onCompleted();
                    }
                } catch (com.google.a.a.b.b.a.b.a.d mException) {
                    // Clears only the in-memory account; the saved name stays in preferences.
                    // context must be an Activity here, or the cast throws on this worker thread.
                    // Request code 2 is what the Activity receives for the consent result.
                    Log.e("DriveCloudService", "UserRecoverableAuthIOException: ", mException);
                    DriveCloudService.accountName = null;
                    if (authCallback != null) {
                        authCallback.onCancelled();
                    }
                    ((Activity) context).startActivityForResult(
                            mException.d(),
                            2);

                } catch (IOException mException) {
                    Log.e("DriveCloudService", "IOException: ", mException);
                    if (authCallback != null) {
                        authCallback.onFailed(mException.getMessage());
                    }
                }
            }
        });
        authThread.start();
    }

    void setAuthenticated(boolean value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("gdrive-authenticated", value);
        editor.commit();
        DriveCloudService.authenticated = value;
    }

    /**
     * Streams the file's download URL from file.b() through the shared client; the caller owns and
     * must close the stream.
     */
    protected InputStream openDownloadStream(com.google.a.b.a.a.b_2 file) throws IOException
    {
        return driveService.e().a(new com.google.a.a.c.h(file.b())).r().h();
    }

    /**
     * Lists only files whose parent is the metadata folder. Files without properties, or whose
     * properties fail validation, are logged and skipped, not reported. parentFolderIds is
     * collected but never returned.
     */
    @Override
    public ArrayList<RecordingEntry> listRecordings() {
	    ArrayList<RecordingEntry> items = new ArrayList<>();
        com.google.a.b.a.a.c files = null;
        Set<String> parentFolderIds = new HashSet<>();

        try {
            String query = "'" + getMetadataDirectoryId() + "' in parents and trashed=false";
            files = driveService
                    .l()
                    .a()
                    .a(query)
                    .j();
            for (com.google.a.b.a.a.b_2 file : files.a()) {
                Log.i("GDriveCloudService", file.h());
                ArrayList<com.google.a.b.a.a.f> fileProperties = (ArrayList<com.google.a.b.a.a.f>)file.get("properties");
                Map<String, String> properties = new HashMap<>();
                if (fileProperties == null) {
                    Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.h(), file.f()));
                    continue;
                }
                for (com.google.a.b.a.a.f prop : fileProperties) {
                    String key = prop.a();
                    String value = prop.b();
                    Log.d("GDriveCloudService", String.format("Property %s = %s", key, value));
                    properties.put(key, value);
                }
                // The Drive description, set from the alternate name on upload, becomes
                // comment_body, which is required by createRecordingFromMap.
                properties.put("comment_body", file.a());

                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("metapath", file.f());
                    RecordingEntry e = metadataSerializer.createRecordingFromMap(properties, params);
                    items.add(e);
                    for (com.google.a.b.a.a.d parent : file.g()) {
                        parentFolderIds.add(parent.a());
                    }
                } catch (IllegalArgumentException mException) {
                    Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.h(), file.f()));
                }

            }
        } catch (IOException mException) {
            throw new CloudException(mException);
        } catch (Exception mException) {
            throw new CloudException(mException);
        }

		return items;
	}

    /**
     * recordingId is not used. Deletes the folder only when its child list is empty. A 404 on
     * delete means it is already gone and is ignored.
     */
    private void deleteFolderIfEmpty(String folderId, String recordingId) throws IOException {
        com.google.a.b.a.a.a_2 folder = null;
        folder = driveService
            .k()
            .a(folderId)
            .j();
        if (folder.a().isEmpty()) {
            try {
                driveService
                    .l()
                    .b(folderId)
                    .j();
            } catch (com.google.a.a.b.c.c mException) {
                if (mException.a() != 404) {
                    throw mException;
                }
            }
        }
    }

	@Override
	public void deleteRecording(RecordingEntry e) {
        Log.i("GDriveCloudService", "Get file info");
        com.google.a.b.a.a.b_2 file = null;
        List<String> parents = new ArrayList<>();
        try {
            // Get file info, required to get a list of parent ids
            file = driveService
                .l()
                .a(e.getUriPath())
                .j();

            List<com.google.a.b.a.a.d> parentRefs = file.g();
            if (parentRefs != null) {
                for (com.google.a.b.a.a.d parent : parentRefs) {
                    if (!parent.a().equals(getMetadataDirectoryId())) {
                        parents.add(parent.a());
                    }
                }
            }

            Log.i("GDriveCloudService", String.format("Delete file %s", e.getFilePath()));
            driveService
                .l()
                .b(e.getUriPath())
                .j();
        } catch (com.google.a.a.b.c.c mException) {
            if (mException.a() == 404) {
                Log.e("DriveCloudService", String.format("Delete: Audio file not found (cloudPath='%s')", e.getUriPath()));
            } else {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(mException);
            }
        } catch (IOException mException) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(mException);
        } catch (Exception mException) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(mException);
        }

        // Cleanup of now-empty per-date folders runs only after the file delete. A 404 stops the
        // loop, so folders after that one are not checked.
        try {
            for (String folderId : parents) {
                // Already filtered when the parents were collected; this keeps the shared metadata
                // folder from ever being removed.
                if (folderId.equals(getMetadataDirectoryId())) {
                    continue;
                }
                deleteFolderIfEmpty(folderId, e.getUriPath());
            }
        } catch (com.google.a.a.b.c.c mException) {
            if (mException.a() == 404) {
                Log.i("DriveCloudService", "Delete: Folder not found");
            } else {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(mException);
            }
        } catch (IOException mException) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(mException);
        } catch (Exception mException) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(mException);
        }
	}

    /**
     * Looks up by mime type and title without extension, optionally within one folder. Uploads set
     * the title to the full file name, so a match depends on getFileNameWithoutExtension yielding
     * that same title. Names containing a quote break the query string. Only the first match is
     * used.
     */
    private String findRecordingId(RecordingEntry e, String parentFolderId) throws IOException
    {
        com.google.a.b.a.a.c files;
        // Recording properties
        String mimeType = e.getMimeType();
        String filename = e.getFileNameWithoutExtension();

        String query = "mimeType='" + mimeType + "' and "
                + "trashed=false and "
                + "title='" + filename +  "'";
        // If search in specified folder too
        if (parentFolderId != null) {
            query = query + " and '" + parentFolderId + "' in parents";
        }
        files = driveService
                .l()
                .a()
                .a(query)
                .j();
        if (files != null && !files.a().isEmpty()) {
            // File exists, return its id
            return files.a().get(0).f();
        } else {
            return null;
        }
    }

    @Override
    public void uploadRecording(RecordingEntry e, Object userData) {
        try {
            String folderName = e.getParentFolderName();
            // Resolves the app folder first, which may create the Drive folder tree, then the
            // per-entry subfolder under it.
            String parentFolderId = getOrCreateFolder(folderName, getAppDirectoryId());
            String recordId = findRecordingId(e, parentFolderId);

            // File's binary content
            File fileContent = new File(ServiceUtil.toStoragePath(e.getFilePath()));
            com.google.a.a.c.f mediaContent = new com.google.a.a.c.f(e.getMimeType(), fileContent);

            // File's meta data
            com.google.a.b.a.a.b_2 body = new com.google.a.b.a.a.b_2();
            body.c(e.getFileName());
            body.a(e.getAlternateName());
            body.b(e.getMimeType());
            // Parent folders and extra meta data (contact number, date, duration, call type)
            body.a(
                    Arrays.asList(
                            (new com.google.a.b.a.a.d()).a(parentFolderId),
                            (new com.google.a.b.a.a.d()).a(getMetadataDirectoryId())));
            ArrayList<com.google.a.b.a.a.f> properties = new ArrayList<>();
            Map<String, Object> props = metadataSerializer.toMap(e);
            for (String key : props.keySet()) {
                com.google.a.b.a.a.f prop = new com.google.a.b.a.a.f();
                prop.a(key);
                // Property values are stored as strings; createRecordingFromMap parses date,
                // calltype and recording_duration back with Long/Integer.parseInt. A null label
                // gives a null value here and throws NullPointerException.
                prop.b(props.get(key).toString());
                prop.c("PUBLIC");
                properties.add(prop);
            }
            body.d("properties", properties);

            com.google.a.b.a.a.b_2 file;

            // Existing file: only the local id is set. The metadata built above is not sent, and
            // extra path and state flags are left unchanged.
            if (recordId != null && recordId.length() > 0) {
                // File exists, just update the path
                e.setUriPath(recordId);
            } else {
                // Upload file content
                file = driveService.l().a(body, mediaContent).j();

                // Record was saved in gdrive, extra path needs to be updated
                e.setUriPath(file.f());
                e.setExtraPath(file.f());
                e.updateStateForRecording(true);
                e.updateStateForUpload(false);
            }
		} catch (FileNotFoundException mException) {
            throw new CloudException(mException);
        } catch (com.google.a.a.b.b.a.b.a.d mException) {
            Log.e("GDriveCloudService", "UserRecoverableAuthIOException: ", mException);
            throw new CloudException(mException);
        } catch (IOException mException) {
            Log.e("GDriveCloudService", "IOException: ", mException);
            throw new CloudException(mException);
        } catch (Exception mException) {
            Log.e("GDriveCloudService", "Unepected Exception: ", mException);
            throw new CloudException(mException);
        }
	}

    /**
     * Written from batch callbacks and read right after batch execution. An instance field, so
     * concurrent updates on the same service interfere.
     */
    private boolean updateSucceeded;
    /**
     * Queues one metadata update plus one insert per property into a single batch. parentFolderId
     * is unused. Individual failures arrive through callbacks and only clear updateSucceeded;
     * transport-level errors still throw.
     */
    private void updateProperties(RecordingEntry e, String parentFolderId) throws IOException {
        Map<String, Object> props;
        String id = e.getUriPath();
        String description = e.getAlternateName();
        String filename = e.getFileName();
        String label = e.getLabel();

        updateSucceeded = true;

        // Create a batch request
        com.google.a.a.b.a.b_2 batch = driveService.h();

        // create the callback
        com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.f> callbackProperty =
                new com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.f>() {
                    @Override
                    public void a(com.google.a.b.a.a.f properties, m responseHeaders) {
                    }

                    @Override
                    public void a(com.google.a.a.b.c.a_2 e, m responseHeaders) {
                        Log.e("GDriveCloudService", "Failed to update properties" + e.a());
                        updateSucceeded = false;
                    }
                };

        com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.b_2> callbackFile =
                new com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.b_2>() {
                    @Override
                    public void a(com.google.a.b.a.a.b_2 metaFile, m responseHeaders) {
                        Log.i("GDriveCloudService", String.format("File %s updated", metaFile.h()));
                    }

                    @Override
                    public void a(com.google.a.a.b.c.a_2 e, m responseHeaders) {
                        Log.e("GDriveCloudService", "Failed to update file description" + e.a());
                        updateSucceeded = false;
                    }
                };

        props = metadataSerializer.toMap(e);
        com.google.a.b.a.a.b_2 metafile = new com.google.a.b.a.a.b_2();
        metafile.c(filename);
        metafile.a(description);
        if (label != null) {
            com.google.a.b.a.a.b_2.b_3 labels = new com.google.a.b.a.a.b_2.b_3();
            labels.a(e.getLabel());
            metafile.a(labels);
        }

        driveService.l().a(id, metafile)
                .a(batch, callbackFile);

        for (String key : props.keySet()) {
            com.google.a.b.a.a.f fileProperty = new com.google.a.b.a.a.f();
            fileProperty.a(key);
            fileProperty.b(props.get(key).toString());
            fileProperty.c("PUBLIC");
            driveService.m().a(e.getUriPath(), fileProperty)
                    .a(batch, callbackProperty);
        }

        batch.a();

        // The extra path is set to the id only if every batched request succeeded; on failure the
        // entry is left untouched and nothing is thrown.
        if (updateSucceeded) {
            e.setExtraPath(id);
        } else {
            Log.e("GDriveCloudService", "Properties update unsuccessfull");
        }
    }

    @Override
	public void updateRecording(RecordingEntry e) {
        try {
            // Re-resolves and saves the folder ids on every update. That costs network lookups,
            // but it refreshes stale cached ids.
            initFolders();

            // At most two attempts. A 404 clears the stored extra path in the database before
            // retrying. The retry reuses the same uri id, so a second 404 throws.
            int numTries = 2;
            boolean fileId404 = true;
            while (numTries-- > 0 && fileId404) {
                try {
                    updateProperties(e, getMetadataDirectoryId());
                    fileId404 = false;
                } catch (com.google.a.a.b.c.c mException) {
                    if (mException.a() == 404) {
                        e.setExtraPath("");
                        database.openWritableDatabase();
                        database.updateCloudInfo(e);
                        database.closeDatabase();
                        if (numTries < 1) {
                            throw new CloudException(mException);
                        } else {
                            fileId404 = true;
                        }
                    } else {
                        throw new CloudException(mException);
                    }
                }
            }

            // Uses the raw file path here, while upload resolves it with
            // ServiceUtil.toStoragePath.
            if ((new File(e.getFilePath())).exists()) {
                e.updateStateForFlag(true);
            }
            e.updateStateForRecording(true);
            e.updateStateForUpload(false);
        } catch (IOException mException) {
            throw new CloudException(mException);
        } catch (ParserConfigurationException mException) {
            throw new CloudException(mException);
        } catch (JSONException mException) {
            throw new CloudException(mException);
        } catch (Exception mException) {
            throw new CloudException(mException);
        }
    }


	@Override
    public void downloadRecording(RecordingEntry e, File target, boolean updateState, ProgressDialog dialog) {
        File parentDir = target.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            FileOutputStream out = new FileOutputStream(target);
            downloadFile(e.getUriPath(), out);
            if (updateState) {
                e.updateStateForFlag(true);
                database.openWritableDatabase();
                database.updateCloudInfo(e);
                database.closeDatabase();
            }
		} catch (IOException mException) {
            throw new CloudException(mException);
		} catch (IllegalArgumentException mException) {
            throw new CloudException(mException);
        } finally {
            if (dialog != null) {
                dialog.dismiss();
            }
		}
	}

    /**
     * Download a file's content.
     *
     * @param fileId ID of the Drive file to download.
     * @param out    The OutputStream of the file's downloaded content.
     * @return metadata of the downloaded file
     * @throws IOException if the request or the copy fails
     */
    private com.google.a.b.a.a.b_2 downloadFile(String fileId, OutputStream out) throws IOException {
        // Fetches metadata first, because the content URL comes from the file resource.
        com.google.a.b.a.a.b_2 downloadedFile = driveService.l().a(fileId).j();
        InputStream fileContent = openDownloadStream(downloadedFile);
        n.a(fileContent, out);
        return downloadedFile;
    }	

    @Override
    public synchronized void initialize() {
        if (needsCleanup()) {
            if (credential == null) {
                credential = com.google.a.a.b.b.a.b.a.a_2.a(context.getApplicationContext(), scopes);
                credential.a(accountName);
            }
            if (driveService == null) {
                driveService = buildDriveService(credential);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (appDirId == null) {
                appDirId = preferences.getString("gdrive-dirs-app", null);
            }
            if (metadataDirId == null) {
                metadataDirId = preferences.getString("gdrive-dirs-metadata", null);
            }
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean needsCleanup() {
        if (authenticated == null || !authenticated) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            authenticated = preferences.getBoolean("gdrive-authenticated", false);
        }
        return authenticated;
    }

    @Override
    public void disconnect() {
        // Select account action
        Intent intent = new Intent(context, GoogleAccountSelectActivity.class);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void clearCache() {
        DriveCloudService.accountName = null;
        saveAccountName(null);
        setAuthenticated(false);
        saveFolderIds(null, null);
    }

    @Override
    public int getServiceType() {
        return 1;
    }

    private String getOrCreateRootFolder(String folderName) throws IOException {
         return getOrCreateFolder(folderName, null);
    }

    // Retrieve a specified folder id, create it if necessary and return the id
    private String getOrCreateFolder(String folderName, String parentFolderId) throws IOException {
        com.google.a.b.a.a.c files;
        String folderId;
        String query = "mimeType='" + "application/vnd.google-apps.folder" + "' and trashed=false and title='" + folderName +  "'";
        if (parentFolderId != null) {
            query = query + " and '" + parentFolderId + "' in parents";
        }

        files = driveService
                    .l()
                    .a()
                    .a(query)
                    .j();
        if ( files == null  || files.a().isEmpty() ) {
            // No folder found, create a new one
            com.google.a.b.a.a.b_2 folder = new com.google.a.b.a.a.b_2();
            folder.c(folderName);
            folder.a("Audio Recordings");
            folder.b("application/vnd.google-apps.folder");
            if (parentFolderId != null) {
                folder.a(Arrays.asList((new com.google.a.b.a.a.d()).a(parentFolderId)));
            }

            com.google.a.b.a.a.b_2 newFolder = driveService.l().a(folder).j();
            folderId = newFolder.f();
        } else {
            // Use folder id from result
            folderId = files.a().get(0).f();
        }
        return folderId;
    }

    /**
     * Creates or finds the root folder, then "All" beneath it. Both ids are cached and saved.
     */
    private void initFolders() throws IOException
    {
         context.getResources();
         String rootDirName = "Auto Call Recorder";
         String appDirName = "All";

        String rootDirId = getOrCreateRootFolder(rootDirName);
        String appDirId = getOrCreateFolder(appDirName, rootDirId);

        // The order swaps roles: root becomes appDirId (the parent of date folders), and "All"
        // becomes metadataDirId, which every recording also has as a parent.
        saveFolderIds(rootDirId, appDirId);
    }

    private void saveFolderIds(String folderId, String appFolderId)
    {
        DriveCloudService.appDirId = folderId;
        DriveCloudService.metadataDirId = appFolderId;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gdrive-dirs-app", DriveCloudService.appDirId);
        editor.putString("gdrive-dirs-metadata", DriveCloudService.metadataDirId);

        editor.commit();
    }

}
