/*
 * Stores call recordings and their serialized metadata in Dropbox, and implements CloudService
 * with the Dropbox v2 client. Each recording has an audio file, uploaded by uploadRecording, and a
 * separate metadata file under the metadata root, written by updateRecording. listRecordings
 * rebuilds Recording objects by downloading and parsing every metadata file. The sign-in state
 * lives in the default SharedPreferences under dropbox_auth_key and dropbox_auth_secret. dbxClient
 * is only set by initSession, through initialize or isAuthenticated, so one of those must succeed
 * before any file call. Dropbox, I/O and parse failures are rethrown wrapped in CloudException.
 */
package com.raldatix.callrecordercore.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.raldatix.callrecordercore.Recording;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.simple.parser.ParseException;

class DropboxService implements CloudService {
    private static final String LOGTAG = "DropboxService";
    private Context context;
    private String authKey;
    private SharedPreferences prefs;
    /**
     * Null until initSession obtains a client from DropboxClientHolder, and set back to null by
     * clearCache.
     */
    private DbxClientV2 dbxClient;
    /**
     * Converts between Recording objects and metadata byte streams; shared by listRecordings for
     * reading and updateRecording for writing.
     */
    private RecordingSerializer metadataParser;
    /**
     * Only touched by downloadRecording when the caller asks for the local database to be updated.
     */
    private RecordingsManager localStore;

    /**
     * Only sets up preferences and helpers; no client exists until initialize is called.
     */
    public DropboxService(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        metadataParser = new RecordingSerializer();
        localStore = new RecordingsManager(context);
    }

    @Override
    public ArrayList<Recording> listRecordings() throws CloudException {
        // Any exception on any page aborts the whole listing, so the caller gets either every
        // entry or a CloudException, never a partial list.
        ArrayList<Recording> result = new ArrayList<>();
        try {
            Log.d(LOGTAG, "Reading metadata directory");

            ListFolderResult listing =
                    dbxClient.files().listFolder(Recording.getMetadataRoot());

            while (true) {
                List<Metadata> matches = listing.getEntries();
                final int matchNum = matches.size();
                Log.d(LOGTAG, String.format("%d matches", matchNum));

                int i = 0;
                for (Metadata match : matches) {
                    ++i;
                    String path = match.getPathLower();
                    Log.d(LOGTAG, String.format("Reading file %s (%d/%d)", path, i, matchNum));
                    // The metadata file is downloaded into memory whole, then read back.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    // The returned FileMetadata describes the metadata file itself, so the size
                    // below is that file's byte count, not the recording's.
                    FileMetadata meta =
                            dbxClient.files()
                                    .download(match.getPathLower())
                                    .download(os);
                    os.close();
                    ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());

                    // Extra facts the parser cannot find in the file contents: where the metadata
                    // lives and how large it is.
                    HashMap<String, Object> metadata = new HashMap<>();
                    metadata.put("metapath", path);
                    metadata.put("size", meta.getSize());

                    Recording r = metadataParser.readRecording(is, metadata);

                    // A failed close is only logged, because the entry has already been parsed.
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(LOGTAG, "Failed to close file input stream");
                    }

                    result.add(r);
                }

                // The listing is paged; the cursor from listing.getCursor() fetches the next page
                // until listing.getHasMore() reports no more.
                if (!listing.getHasMore()) {
                    break;
                }

                Log.d(LOGTAG, "More matches");
                listing = dbxClient.files()
                        .listFolderContinue(listing.getCursor());
            }

        } catch (DbxException exception) {
            Log.e(LOGTAG, "DropboxException", exception);
            throw new CloudException(exception);
        } catch (IOException exception) {
            Log.e(LOGTAG, "IOException", exception);
            throw new CloudException(exception);
        } catch (ParseException exception) {
            Log.e(LOGTAG, "ParseException", exception);
            throw new CloudException(exception);
        } catch (JSONException exception) {
            Log.e(LOGTAG, "JSONException", exception);
            throw new CloudException(exception);
        }

        Log.d(LOGTAG, "list() Done");

        return result;
    }

    @Override
    public void deleteRecording(Recording toDelete) throws CloudException {
        try {
            dbxClient.files().delete(toDelete.getUriPath());
        } catch (DeleteErrorException e) {
            if (!e.errorValue.getPathLookupValue().isNotFound())
                throw new CloudException(e);

            Log.i(LOGTAG, "Already deleted.");
        } catch (DbxException e) {
            throw new CloudException(e);
        }

        try {
            dbxClient.files().delete(toDelete.getExtraPath());
        } catch (DeleteErrorException e) {
            if (!e.errorValue.getPathLookupValue().isNotFound())
                throw new CloudException(e);

            Log.i(LOGTAG, "Already deleted.");
        } catch (DbxException e) {
            throw new CloudException(e);
        }

        try {
            deleteIfEmpty(toDelete.getParentDirectory());
        } catch (DeleteErrorException e) {
            if (!e.errorValue.getPathLookupValue().isNotFound())
                throw new CloudException(e);

            Log.i(LOGTAG, "Already deleted.");
        } catch (DbxException e) {
            throw new CloudException(e);
        }
    }

    /**
     * Looks only at the first page of the listing, and deletes the folder only when that page has
     * no entries.
     */
    private void deleteIfEmpty(String parentDirectory) throws DbxException {
        if (dbxClient.files().listFolder(parentDirectory).getEntries().size() == 0)
            dbxClient.files().delete(parentDirectory);
    }

    @Override
    public void initialize() {
        initSession(false);
    }

    /**
     * With force set, the holder builds a new client from the stored key. Otherwise an existing
     * client is reused. With no stored key, or when getClient throws IllegalStateException,
     * dbxClient keeps its previous value.
     */
    public void initSession(boolean force) {

        authKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_key", null);

        if (authKey != null && authKey.length() > 0) {
            if (force) {
                DropboxClientHolder.createClient(authKey);
            } else {
                DropboxClientHolder.initIfNeeded(authKey);
            }

            try {
                dbxClient = DropboxClientHolder.getClient();
            } catch (IllegalStateException e) {
                Log.i(LOGTAG, "Not initialized");
            }
        }
    }

    @Override
    public boolean isSignedIn() {
        // Preferences are read again on every call, and as a side effect the authKey field is
        // refreshed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String secret = prefs.getString("dropbox_auth_secret", null);
        authKey = prefs.getString("dropbox_auth_key", null);
        // A key without a secret marks a stored sign-in; isConnected is the opposite case with
        // both present.
        return (authKey != null && authKey.length() > 0) && (secret == null || secret.length() == 0);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void startSignIn() {
        // Starts the Dropbox OAuth activity; its token is picked up afterwards by isAuthenticated.
        Auth.startOAuth2Authentication(context, "DROPBOX_APP_KEY_PLACEHOLDER");
    }

    @Override
    public boolean isAuthenticated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        authKey = prefs.getString("dropbox_auth_key", null);
        // A null token means the OAuth flow has not completed, and nothing is stored.
        authKey = Auth.getOAuth2Token();
        if (authKey != null) {
            // Clearing the secret while storing the new key means isSignedIn reports true and
            // isConnected reports false from now on.
            prefs.edit().putString("dropbox_auth_key", authKey).putString("dropbox_auth_secret", null).commit();
            // Forcing a new client makes the holder use the newly issued token instead of keeping
            // any client it already had.
            initSession(true);
            return true;
        }
        return false;
    }

    @Override
    public void clearCache() {
        // After this, isSignedIn and isConnected both report false, since each requires a
        // non-empty key. The stored secret is left unchanged.
        authKey = null;
        dbxClient = null;
        prefs.edit().putString("dropbox_auth_key", authKey).commit();
    }

    /**
     * A path conflict means the folder already exists, which counts as success, so repeated calls
     * are harmless. Any other folder error is rethrown.
     */
    public void createFolder(String fullPath) throws DbxException {
        try {
            dbxClient.files().createFolder(fullPath);
        } catch (CreateFolderErrorException e) {
            if (!e.errorValue.getPathValue().isConflict())
                throw e;

            Log.d(LOGTAG, "Folder already exists");
        }
    }

    @Override
    public void uploadRecording(Recording entry, Object updateObject) throws CloudException {
        try {
            // The local audio file is uploaded to the path from getParentAndFileName with the
            // builder's default write mode.
            File file = new File(ServiceUtil.toStoragePath(entry.getFilePath()));
            FileInputStream inputStream = new FileInputStream(file);
            String targetPath = entry.getParentAndFileName();

            FileMetadata fileMetadata;
            try {
                fileMetadata = dbxClient.files().uploadBuilder(targetPath)
                        .uploadAndFinish(inputStream);
            } finally {
                // Closing in finally releases the file handle whether the upload succeeds or
                // throws.
                inputStream.close();
            }

            // The lower-cased remote path becomes the uri path, which deleteRecording and
            // downloadRecording later use to find the file.
            entry.setUriPath(fileMetadata.getPathLower());

        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (FileNotFoundException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void updateRecording(Recording r) throws CloudException {
        try {
            // As in listing, the whole serialized entry is held in memory before upload reads it.
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            metadataParser.writeRecording(r, ostream);

            ostream.close();
            ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());

            String metaPath = r.getMetadataPath();
            // The metadata root is created first so the upload has a folder to land in. An
            // existing folder is not an error.
            createFolder(String.format(Recording.getMetadataRoot()));

            FileMetadata meta =
                    dbxClient.files().uploadBuilder(metaPath)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(istream);

            // This is the path deleteRecording removes as the second file.
            r.setExtraPath(metaPath);
            // The flag state is set only when the audio still exists locally. The recording and
            // upload states are set whatever the outcome of that check.
            if (new File(ServiceUtil.toStoragePath(r.getFilePath())).exists()) {
                r.updateStateForFlag(true);
            }
            r.updateStateForRecording(true);
            r.updateStateForUpload(false);

        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (FileNotFoundException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void downloadRecording(Recording entry,
                                  File targetFile,
                                  boolean updateLocalDb,
                                  ProgressDialog dialog) throws FileNotFoundException, CloudException {
        // Missing parent folders are created so the FileOutputStream below can open the target.
        File directory = targetFile.getParentFile();
        if (!directory.exists())
            directory.mkdirs();

        // A FileNotFoundException here propagates unwrapped, as the method signature allows.
        FileOutputStream outputStream = new FileOutputStream(targetFile);

        try {
            FileMetadata downloadResult =
                    dbxClient.files()
                            .downloadBuilder(entry.getUriPath())
                            .download(outputStream);

            Log.i("AutoCallRecorderLog", "The file's rev is: " + downloadResult.getRev());

            // The entry is marked as present locally, and the database is opened and closed around
            // just this one update.
            if (updateLocalDb) {
                entry.updateStateForFlag(true);
                localStore.openWritableDatabase();
                localStore.updateCloudInfo(entry);
                localStore.closeDatabase();
            }
        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } finally {
            // Runs on success and on failure, so the stream is always closed and any progress
            // dialog is always dismissed.
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(LOGTAG, "Failed to close file output stream");
            }
            if (dialog != null)
                dialog.dismiss();
        }
    }

    @Override
    public boolean isConnected() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String secret = prefs.getString("dropbox_auth_secret", null);
        authKey = prefs.getString("dropbox_auth_key", null);
        // Reports true only when both key and secret are non-empty, which is the opposite case to
        // isSignedIn.
        return (authKey != null && authKey.length() > 0) && (secret != null && secret.length() > 0);
    }

    @Override
    public int getServiceType() {
        return 0;
    }
}
