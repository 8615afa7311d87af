package com.raldatix.callrecordercore.cloud;

import android.app.ProgressDialog;

import com.raldatix.callrecordercore.RecordingEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * One cloud storage backend. Sync calls initialize once after creation, before any other call.
 */
public interface CloudService {
	public void initialize();

	public boolean isAuthenticated();

	public boolean isConnected();

	public void disconnect();

	public void uploadRecording(RecordingEntry recording, Object cloudRecording) throws CloudException;

	public void downloadRecording(RecordingEntry entry, File destinationFile, boolean overwrite,
								  ProgressDialog progressDialog) throws CloudException;

	public void updateRecording(RecordingEntry entry) throws CloudException;

	public void deleteRecording(RecordingEntry recording) throws CloudException;

	/**
	 * Not declared to throw, unlike the upload, update and delete calls.
	 */
	public ArrayList<RecordingEntry> listRecordings();

	public int getServiceType();

	public boolean needsCleanup();

	public void cleanup() throws CloudException;

	public void clearCache();
}
