/*
 * Contract a cloud backend meets so sync code can work without knowing which backend is in use. It
 * covers setup and sign-in checks, upload, download with an optional progress dialog, metadata
 * update, delete and listing of Recording entries, and cleanup and cache clearing. Failures
 * surface as CloudException, and download can also raise FileNotFoundException.
 */
package com.raldatix.callrecordercore.cloud;

import android.app.ProgressDialog;

import com.raldatix.callrecordercore.Recording;

import java.io.File;
import java.util.ArrayList;

public interface CloudService {
	public void initialize();

	public boolean isAuthenticated();

	public boolean isConnected();

	public void startSignIn();

	public void uploadRecording(Recording recording, Object cloudRecording) throws CloudException;

	public void downloadRecording(Recording entry, File destinationFile, boolean overwrite,
								  ProgressDialog progressDialog) throws CloudException, java.io.FileNotFoundException;

	public void updateRecording(Recording entry) throws CloudException;

	public void deleteRecording(Recording recording) throws CloudException;

	public ArrayList<Recording> listRecordings() throws CloudException;

	public int getServiceType();

	public boolean isSignedIn();

	public void cleanup() throws CloudException;

	public void clearCache();
}
