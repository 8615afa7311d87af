/*
 * Syncs call recordings with Google Drive through the Drive v2 client. Each upload becomes one
 * Drive file with two parents: a folder named after the recording's parent folder under the "Auto
 * Call Recorder" root, and the "All" folder inside that root. The recording's metadata is stored
 * as public custom properties, and listing reads those properties back through
 * JsonMetadataSerializer to rebuild Recording objects. The Drive client, credential, account name,
 * folder ids and authentication flag are static, so every instance shares them, and most of them
 * mirror SharedPreferences keys. Either initialize() on a signed-in install, or getCredential()
 * followed by authenticate(), must run before any Drive call, because only those set driveService.
 */
package com.raldatix.callrecordercore.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;
import com.raldatix.callrecordercore.Recording;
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

public class DriveCloudService implements CloudService {

    /**
     * Shared by all instances. It stays null until authenticate() or initialize() builds it, and
     * every Drive call below dereferences it without a check.
     */
    private static Drive driveService;
    /**
     * Replaced on each getCredential() call. authenticate() uses whichever credential was created
     * last, so getCredential() must run before it.
     */
    private static GoogleAccountCredential credential;
    private Context context;

    /**
     * OAuth scopes for the credential: per-file access plus read-only metadata.
     */
    private List<String> scopes;
    /**
     * Mirrors the gdrive-account-name preference. It is cleared by a recoverable auth failure and
     * by clearCache().
     */
    private static String accountName;
    /**
     * Id of the "All" folder, kept in preference gdrive-dirs-metadata. Every uploaded file is also
     * parented here, and listRecordings() lists only this folder's children.
     */
    private static String metadataDirId;
    /**
     * Id of the "Auto Call Recorder" root folder, kept in preference gdrive-dirs-app.
     * Per-recording folders are created under it.
     */
    private static String appDirId;
    /**
     * Boxed so that isSignedIn() can tell "not loaded yet" (null) apart from false. Mirrors the
     * gdrive-authenticated preference.
     */
    private static Boolean authenticated;

    private JsonMetadataSerializer metadataSerializer;
    private RecordingsManager database;

    /**
     * Reloads authenticated and accountName from preferences on every construction, overwriting
     * the static values another instance may have set. Neither the credential nor the Drive client
     * is built here.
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
     * Resolves the root folder id from the static cache first, then from preferences. If both are
     * empty it calls initFolders(), which finds or creates the folders on Drive and stores both
     * ids before this returns.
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
     * Unlike getAppDirectoryId, this never contacts Drive. It returns null when neither the cache
     * nor preferences hold the id, and a query built from that null contains the literal text
     * 'null' as the parent.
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
     * Builds a fresh credential with no account selected and stores it in the static field that
     * authenticate() and initialize() use.
     */
    GoogleAccountCredential getCredential() {
        credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), scopes);
        return credential;
    }

    private Drive buildDriveService(GoogleAccountCredential mCredential)
    {
        // The platform HTTP transport and the Android JSON factory carry the requests, and the
        // credential authorizes each one.
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), mCredential);
        // The setting cloud.server.url sends every request to that server instead of Google's.
        String server = System.getProperty("cloud.server.url");
        if (server != null) {
            builder.setRootUrl(server + "/");
        }
        return builder.build();
    }

    /**
     * commit() writes synchronously. Passing null removes the key, and clearCache() relies on
     * that.
     */
    private void saveAccountName(String accountName)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gdrive-account-name", accountName);
        editor.commit();
    }

    /**
     * Selects the account, builds the shared Drive client and saves the name on the calling
     * thread. Finding or creating the folders then runs on a new thread, and authCallback fires on
     * that thread. context must be an Activity: on a recoverable auth error this calls onCancelled
     * first and then launches the consent intent with request code 2.
     */
    void authenticate(String accountName, final CloudCallback authCallback)
    {
        DriveCloudService.accountName = accountName;
        credential.setSelectedAccountName(DriveCloudService.accountName);
        driveService = buildDriveService(credential);

        saveAccountName(accountName);

        Thread authThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initFolders();
                    // Set only after initFolders succeeds, so a failed folder lookup leaves the
                    // stored flag unchanged.
                    setAuthenticated(true);
                    if (authCallback != null) {
                        authCallback.onCompleted();
                    }
                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException mException) {
                    Log.e("DriveCloudService", "UserRecoverableAuthIOException: ", mException);
                    // Only the static name is cleared; the preference saved above still holds the
                    // chosen account.
                    DriveCloudService.accountName = null;
                    if (authCallback != null) {
                        authCallback.onCancelled();
                    }
                    ((Activity) context).startActivityForResult(
                            mException.getIntent(),
                            2);

                } catch (IOException mException) {
                    // Any other I/O failure reports its message to onFailed, launches no activity
                    // and leaves the flag unset.
                    Log.e("DriveCloudService", "IOException: ", mException);
                    if (authCallback != null) {
                        authCallback.onFailed(mException.getMessage());
                    }
                }
            }
        });
        authThread.start();
    }

    /**
     * Writes the preference synchronously first, then the static cache that isSignedIn() reads.
     */
    void setAuthenticated(boolean value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("gdrive-authenticated", value);
        editor.commit();
        DriveCloudService.authenticated = value;
    }

    /**
     * Streams the file's download URL from file.getDownloadUrl() through the shared client; the caller owns and
     * must close the stream.
     */
    protected InputStream openDownloadStream(com.google.api.services.drive.model.File file) throws IOException
    {
        return driveService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute().getContent();
    }

    @Override
    public ArrayList<Recording> listRecordings() throws CloudException {
	    ArrayList<Recording> items = new ArrayList<>();
        FileList files = null;
        Set<String> parentFolderIds = new HashSet<>();

        try {
            String query = "'" + getMetadataDirectoryId() + "' in parents and trashed=false";
            // This is a single list call, and only the page of results it returns is read.
            files = driveService
                    .files()
                    .list()
                    .setQ(query)
                    .execute();
            for (com.google.api.services.drive.model.File file : files.getItems()) {
                Log.i("GDriveCloudService", file.getTitle());
                // Custom properties are read from the generic field map by key; the cast assumes
                // the client parsed them as an ArrayList of Property.
                ArrayList<Property> fileProperties = (ArrayList<Property>)file.get("properties");
                Map<String, String> properties = new HashMap<>();
                if (fileProperties == null) {
                    Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.getTitle(), file.getId()));
                    continue;
                }
                for (Property prop : fileProperties) {
                    String key = prop.getKey();
                    String value = prop.getValue();
                    Log.d("GDriveCloudService", String.format("Property %s = %s", key, value));
                    // If two properties share a key, the later one wins.
                    properties.put(key, value);
                }
                // Overwrites any comment_body property with the file description, which is where
                // uploads and updates store the alternate name.
                properties.put("comment_body", file.getDescription());

                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("metapath", file.getId());
                    Recording e = metadataSerializer.createRecordingFromMap(properties, params);
                    items.add(e);
                    for (ParentReference parent : file.getParents()) {
                        parentFolderIds.add(parent.getId());
                    }
                } catch (IllegalArgumentException mException) {
                    Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.getTitle(), file.getId()));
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
     * Deletes the folder only when listing its children returns nothing. A 404 on the delete
     * counts as already done, but a 404 on the listing propagates to the caller.
     */
    private void deleteFolderIfEmpty(String folderId, String recordingId) throws IOException {
        ChildList folder = null;
        folder = driveService
            .children()
            .list(folderId)
            .execute();
        if (folder.getItems().isEmpty()) {
            try {
                driveService
                    .files()
                    .delete(folderId)
                    .execute();
            } catch (GoogleJsonResponseException mException) {
                if (mException.getStatusCode() != 404) {
                    throw mException;
                }
            }
        }
    }

	@Override
	public void deleteRecording(Recording e) throws CloudException {
        Log.i("GDriveCloudService", "Get file info");
        com.google.api.services.drive.model.File file = null;
        List<String> parents = new ArrayList<>();
        try {
            // Get file info, required to get a list of parent ids
            file = driveService
                .files()
                .get(e.getUriPath())
                .execute();

            List<ParentReference> parentRefs = file.getParents();
            if (parentRefs != null) {
                for (ParentReference parent : parentRefs) {
                    // "All" is shared by every recording, so it is never a candidate for removal.
                    if (!parent.getId().equals(getMetadataDirectoryId())) {
                        parents.add(parent.getId());
                    }
                }
            }

            Log.i("GDriveCloudService", String.format("Delete file %s", e.getFilePath()));
            driveService
                .files()
                .delete(e.getUriPath())
                .execute();
        } catch (GoogleJsonResponseException mException) {
            if (mException.getStatusCode() == 404) {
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

        try {
            for (String folderId : parents) {
                if (folderId.equals(getMetadataDirectoryId())) {
                    continue;
                }
                deleteFolderIfEmpty(folderId, e.getUriPath());
            }
        } catch (GoogleJsonResponseException mException) {
            if (mException.getStatusCode() == 404) {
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
     * Looks up by mime type and title, optionally within one folder. Uploads set the title to the
     * full file name, which is searched for here. Names containing a quote break the query string.
     * Only the first match is used.
     */
    private String findRecordingId(Recording e, String parentFolderId) throws IOException
    {
        FileList files;
        // Recording properties
        String mimeType = e.getMimeType();
        String filename = e.getFileName();

        // For a file a.amr of type audio/amr in folder p, the final query reads:
        // mimeType='audio/amr' and trashed=false and title='a.amr' and 'p' in parents.
        String query = "mimeType='" + mimeType + "' and "
                + "trashed=false and "
                + "title='" + filename +  "'";
        // If search in specified folder too
        if (parentFolderId != null) {
            query = query + " and '" + parentFolderId + "' in parents";
        }
        files = driveService
                .files()
                .list()
                .setQ(query)
                .execute();
        if (files != null && !files.getItems().isEmpty()) {
            // File exists, return its id
            return files.getItems().get(0).getId();
        } else {
            return null;
        }
    }

    @Override
    public void uploadRecording(Recording e, Object userData) throws CloudException {
        try {
            String folderName = e.getParentFolderName();
            // On first use getAppDirectoryId may itself create the root and "All" folders. A
            // recording whose parent folder is "Calls" ends up in Auto Call Recorder/Calls and
            // also in All.
            String parentFolderId = getOrCreateFolder(folderName, getAppDirectoryId());
            String recordId = findRecordingId(e, parentFolderId);

            // File's binary content
            File fileContent = new File(ServiceUtil.toStoragePath(e.getFilePath()));
            FileContent mediaContent = new FileContent(e.getMimeType(), fileContent);

            // File's meta data
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(e.getFileName());
            body.setDescription(e.getAlternateName());
            body.setMimeType(e.getMimeType());
            // Parent folders and extra meta data (contact number, date, duration, call type)
            body.setParents(
                    Arrays.asList(
                            (new ParentReference()).setId(parentFolderId),
                            (new ParentReference()).setId(getMetadataDirectoryId())));
            ArrayList<Property> properties = new ArrayList<>();
            Map<String, Object> props = metadataSerializer.toMap(e);
            for (String key : props.keySet()) {
                Property prop = new Property();
                prop.setKey(key);
                prop.setValue(props.get(key).toString());
                // PUBLIC properties can be read by any app with access to the file, not only this
                // one.
                prop.setVisibility("PUBLIC");
                properties.add(prop);
            }
            body.set("properties", properties);

            com.google.api.services.drive.model.File file;

            // An existing file is neither re-uploaded nor re-tagged, so its Drive properties keep
            // their earlier values.
            if (recordId != null && recordId.length() > 0) {
                // File exists, just update the path
                e.setUriPath(recordId);
            } else {
                // Upload file content
                file = driveService.files().insert(body, mediaContent).execute();

                // Record was saved in gdrive, extra path needs to be updated
                e.setUriPath(file.getId());
                e.setExtraPath(file.getId());
                e.updateStateForRecording(true);
                e.updateStateForUpload(false);
            }
		} catch (FileNotFoundException mException) {
            throw new CloudException(mException);
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException mException) {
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
     * Shared between updateProperties and its batch callbacks. Each call resets it to true, and
     * any failed request in the batch clears it.
     */
    private boolean updateSucceeded;
    /**
     * Queues one patch (title, description, label) plus one property insert per metadata key into
     * a single batch and runs it. For k keys that is k + 1 requests in one HTTP call. Errors on
     * individual requests, including a 404 for one item, go to the callbacks and are not thrown.
     * The extra path is set to the id only when every request succeeded.
     */
    private void updateProperties(Recording e, String parentFolderId) throws IOException {
        Map<String, Object> props;
        String id = e.getUriPath();
        String description = e.getAlternateName();
        String filename = e.getFileName();
        String label = e.getLabel();

        updateSucceeded = true;

        // Create a batch request
        BatchRequest batch = driveService.batch();

        // create the callback
        JsonBatchCallback<Property> callbackProperty =
                new JsonBatchCallback<Property>() {
                    @Override
                    public void onSuccess(Property properties, HttpHeaders responseHeaders) {
                    }

                    @Override
                    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                        Log.e("GDriveCloudService", "Failed to update properties" + e.getMessage());
                        updateSucceeded = false;
                    }
                };

        JsonBatchCallback<com.google.api.services.drive.model.File> callbackFile =
                new JsonBatchCallback<com.google.api.services.drive.model.File>() {
                    @Override
                    public void onSuccess(com.google.api.services.drive.model.File metaFile, HttpHeaders responseHeaders) {
                        Log.i("GDriveCloudService", String.format("File %s updated", metaFile.getTitle()));
                    }

                    @Override
                    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                        Log.e("GDriveCloudService", "Failed to update file description" + e.getMessage());
                        updateSucceeded = false;
                    }
                };

        props = metadataSerializer.toMap(e);
        com.google.api.services.drive.model.File metafile = new com.google.api.services.drive.model.File();
        metafile.setTitle(filename);
        metafile.setDescription(description);
        // The Labels object is patched only when the recording has a label; otherwise Drive's
        // labels are left as they are.
        if (label != null) {
            com.google.api.services.drive.model.File.Labels labels = new com.google.api.services.drive.model.File.Labels();
            labels.set("label", e.getLabel());
            metafile.setLabels(labels);
        }

        driveService.files().patch(id, metafile)
                .queue(batch, callbackFile);

        for (String key : props.keySet()) {
            Property fileProperty = new Property();
            fileProperty.setKey(key);
            fileProperty.setValue(props.get(key).toString());
            fileProperty.setVisibility("PUBLIC");
            // Inserting a property whose key and visibility already exist replaces its value on
            // Drive, so repeated updates do not pile up duplicates.
            driveService.properties().insert(e.getUriPath(), fileProperty)
                    .queue(batch, callbackProperty);
        }

        batch.execute();

        if (updateSucceeded) {
            e.setExtraPath(id);
        } else {
            Log.e("GDriveCloudService", "Properties update unsuccessfull");
        }
    }

    @Override
	public void updateRecording(Recording e) throws CloudException {
        try {
            initFolders();

            // Trace: the first check turns 2 into 1, and a 404 then sees 1 and retries. The second
            // check turns 1 into 0, and a 404 then sees 0 and throws.
            int numTries = 2;
            boolean fileId404 = true;
            while (numTries-- > 0 && fileId404) {
                try {
                    updateProperties(e, getMetadataDirectoryId());
                    fileId404 = false;
                } catch (GoogleJsonResponseException mException) {
                    if (mException.getStatusCode() == 404) {
                        e.setExtraPath("");
                        // The database is opened and closed around this single write.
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

            // The stored path is resolved with ServiceUtil.toStoragePath, as upload does.
            if ((new File(ServiceUtil.toStoragePath(e.getFilePath()))).exists()) {
                e.updateStateForFlag(true);
            }
            e.updateStateForRecording(true);
            e.updateStateForUpload(false);
        } catch (IOException mException) {
            throw new CloudException(mException);
        } catch (Exception mException) {
            throw new CloudException(mException);
        }
    }


	@Override
    public void downloadRecording(Recording e, File target, boolean updateState, ProgressDialog dialog) throws CloudException {
        File parentDir = target.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                downloadFile(e.getUriPath(), out);
            } finally {
                out.close();
            }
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
    private com.google.api.services.drive.model.File downloadFile(String fileId, OutputStream out) throws IOException {
        // Two requests are made: one for the metadata that holds the download URL, then one for
        // the content itself.
        com.google.api.services.drive.model.File downloadedFile = driveService.files().get(fileId).execute();
        InputStream fileContent = openDownloadStream(downloadedFile);
        IOUtils.copy(fileContent, out);
        return downloadedFile;
    }	

    @Override
    public synchronized void initialize() {
        if (isSignedIn()) {
            if (credential == null) {
                credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), scopes);
                credential.setSelectedAccountName(accountName);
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
    public boolean isSignedIn() {
        if (authenticated == null || !authenticated) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            authenticated = preferences.getBoolean("gdrive-authenticated", false);
        }
        return authenticated;
    }

    @Override
    public void startSignIn() {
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
        FileList files;
        String folderId;
        String query = "mimeType='" + "application/vnd.google-apps.folder" + "' and trashed=false and title='" + folderName +  "'";
        if (parentFolderId != null) {
            query = query + " and '" + parentFolderId + "' in parents";
        }

        files = driveService
                    .files()
                    .list()
                    .setQ(query)
                    .execute();
        // When several folders share the title, the first match is reused. With a null parent, any
        // visible folder with that title matches, wherever it sits.
        if ( files == null  || files.getItems().isEmpty() ) {
            // No folder found, create a new one
            com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
            folder.setTitle(folderName);
            folder.setDescription("Audio Recordings");
            folder.setMimeType("application/vnd.google-apps.folder");
            if (parentFolderId != null) {
                // Without a parent reference, Drive places the new folder in the user's root.
                folder.setParents(Arrays.asList((new ParentReference()).setId(parentFolderId)));
            }

            com.google.api.services.drive.model.File newFolder = driveService.files().insert(folder).execute();
            folderId = newFolder.getId();
        } else {
            // Use folder id from result
            folderId = files.getItems().get(0).getId();
        }
        return folderId;
    }

    /**
     * Finds or creates "Auto Call Recorder" and then "All" inside it, storing the root id as the
     * app directory and the "All" id as the metadata directory. Each call makes at least two list
     * requests, and updateRecording() calls it on every update.
     */
    private void initFolders() throws IOException
    {
         context.getResources();
         String rootDirName = "Auto Call Recorder";
         String appDirName = "All";

        String rootDirId = getOrCreateRootFolder(rootDirName);
        String appDirId = getOrCreateFolder(appDirName, rootDirId);

        saveFolderIds(rootDirId, appDirId);
    }

    /**
     * The first argument becomes the app directory id and the second the metadata directory id.
     * The statics are set before the preferences, and passing nulls removes both keys.
     */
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
