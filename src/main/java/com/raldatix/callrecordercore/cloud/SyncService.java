/*
 * Runs cloud sync jobs, one Intent at a time on the IntentService worker thread. Each job rebuilds
 * the backend, clears both recording caches and opens the database. It then picks work from the
 * "action" extra: uploads, metadata pull, queued deletes, all three, or deletes plus uploads by
 * default. Cloud work runs with a foreground notification; at the end the job closes the database,
 * drops foreground, messages bound clients and sends a local broadcast.
 */
package com.raldatix.callrecordercore.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.NetworkChecker;
import com.raldatix.callrecordercore.Recording;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.ServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncService extends IntentService {

	public class LocalBinder extends Binder {
	}

	/**
	 * Created while the service object is built, so it uses the main looper; registrations arrive
	 * on a thread other than the one running onHandleIntent.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				if (msg.replyTo != null) {
					// A client registered twice is kept twice and notified once per entry.
					clients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				if (msg.replyTo != null) {
					clients.remove(msg.replyTo);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private static boolean running = false;
	/**
	 * True between onCreate and onDestroy; decides whether a NullPointerException during a job is
	 * rethrown.
	 */
	private static boolean alive = false;

	private RecordingsManager recordingDatabase;
	private CloudService cloudService;

	/**
	 * Lazily filled; null means reload on next access, and both are cleared at the start of each
	 * job.
	 */
	private ArrayList<Recording> cachedLocalRecordings;
	private ArrayList<Recording> cachedCloudRecordings;

	private int syncAction;
	private List<Messenger> clients;
	/**
	 * Lets startForeground run once per job and stopForeground only when needed.
	 */
	private boolean isForeground;

	private final IBinder binder = new LocalBinder();
	private static int NOTIFICATION_ID = 1001;

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 3;

	public final Messenger messenger = new Messenger(new IncomingHandler());

	public SyncService() {
		super("SyncService");
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alive = true;
		running = false;
		isForeground = false;
		AppSettings.initForCurrentApp(this);

		syncAction = 1;
		clients = new ArrayList<Messenger>();
		recordingDatabase = new RecordingsManager(this);

		initCloudService();
	}

	private void initCloudService() {
		// Trigger creation of service instance
		cloudService = new CloudServiceFactory(this).createCloudService();
		// With no stored backend type this stays null and every null-guarded cloud step is
		// skipped.
		if (cloudService != null) cloudService.initialize();
	}

	private void startForegroundNotification() {
		if (!isForeground) {
			Intent notifyIntent = new Intent(this, AppSettings.mainActivityClass);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

			NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
			notification.setSmallIcon(R.drawable.ic_sync_notification);
			notification.setContentTitle(getResources().getString(R.string.call_recorder));
			notification.setWhen(System.currentTimeMillis());
			notification.setContentIntent(intent);
			notification.setContentText(getResources().getString(R.string.drop_box_syncing));

			Notification n = notification.build();
			n.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(NOTIFICATION_ID, n);

			isForeground = true;
		}
	}

	private void stopForegroundNotification() {
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	/**
	 * Reads entries from the local database. meteredLimit holds back only cloud deletes and
	 * cleanup; local deletes and status resets still run.
	 */
	private void processPendingOperations(boolean meteredLimit) {
		ArrayList<Recording> cloudRecordings = recordingDatabase.getCloudRecordings();

		for (Recording entry : cloudRecordings) {
			switch (entry.getState()) {
				// State 6: removed from the database only, with no cloud call.
				case 6: {
					recordingDatabase.deleteRecording(entry);
					break;
				}
				case 7: {
					// Without a signed-in cloud the entry waits for a later sync.
					if (!meteredLimit && cloudService != null) {
						startForegroundNotification();
						try {
							// The cloud delete goes first; if it throws, the database row stays
							// and the next job tries again.
							cloudService.deleteRecording(entry);
							recordingDatabase.deleteRecording(entry);
						} catch (CloudException e) {
							Log.e("ERROR", "Failed to delete from cloud", e);
						}
					}
					break;
				}
				case 8: {
					recordingDatabase.resetRecordingStatus(entry);
					break;
				}
			}
		}

		// After all cloud recordings are deleted, let the cloud service clean up
		if (!meteredLimit && cloudService != null && cloudService.isSignedIn()) {
			// Runs on every unmetered, signed-in call, whether or not anything was deleted; a
			// failure is only logged.
			try {
				cloudService.cleanup();
			} catch (CloudException e) {
				Log.e("SyncService", "Cleanup after delete failed", e);
			}
		}
	}

	private synchronized ArrayList<Recording> getLocalRecordings() {
		if (cachedLocalRecordings == null) {
			cachedLocalRecordings = recordingDatabase.getSavedRecordings();
		}
		return cachedLocalRecordings;
	}

	/**
	 * Needs a non-null cloudService; a listing failure leaves the cache null so the next call
	 * retries.
	 */
	private synchronized ArrayList<Recording> getCloudRecordings() throws CloudException {
		if (cachedCloudRecordings == null) {
			cachedCloudRecordings = cloudService.listRecordings();
		}
		return cachedCloudRecordings;
	}

	private synchronized void clearLocalCache() {
		cachedLocalRecordings = null;
	}

	private synchronized void clearCloudCache() {
		cachedCloudRecordings = null;
	}

	/**
	 * Linear search by Recording.equals; returns the element from recordings, not entry.
	 */
	private Recording findMatchingRecording(Recording entry, ArrayList<Recording> recordings) {
		for (Recording recording : recordings) {
			if (recording.equals(entry)) return recording;
		}

		return null;
	}

	/**
	 * Imports cloud entries missing locally and copies state onto local entries whose state
	 * differs. It then deletes synced local entries that are absent from the cloud list.
	 */
	private void syncMetadata() throws CloudException {
		if (cloudService != null) {
			startForegroundNotification();
			ArrayList<Recording> recordings = getLocalRecordings();
			ArrayList<Recording> cloudList = getCloudRecordings();

			// @Improve - This seems too expensive/time consuming for large sets
			for (Recording entry : cloudList) {
				Recording existingRecording = findMatchingRecording(entry, recordings);
				if (existingRecording == null) {
					recordingDatabase.importRecording(entry);

					synchronized (AppSettings.lock) {
						ServiceUtil.setLongPref(getBaseContext(), "lastContactsCheckTimeInbox", 0L);
						ServiceUtil.setLongPref(getBaseContext(), "lastContactsCheckTimeSaved", 0L);
						ServiceUtil.setLongPref(getBaseContext(), "lastContactsCheckTimeHistory", 0L);
					}
				} else if (entry.getState() != existingRecording.getState()) {
					// The cloud entry takes the local id before its state is copied onto the local
					// entry, which is then written back.
					entry.setRecordingId(existingRecording.getRecordingId());
					existingRecording.updateStateForRecording(true);
					existingRecording.copyStateFrom(entry);

					recordingDatabase.updateCloudInfo(existingRecording);
				}
			}

			// Iterates the list fetched above even after clearLocalCache, so every entry is
			// checked against one snapshot.
			for (Recording entry : recordings) {
				if (entry.isSynced() && findMatchingRecording(entry, cloudList) == null) {
					recordingDatabase.deleteRecording(entry);
					clearLocalCache();
				}
			}
		}
	}

	private void uploadChangedRecordings() throws CloudException {
		// Does nothing unless some saved recording is in state 3, 4 or 5.
		if (cloudService != null && hasActiveTransfer()) {
			startForegroundNotification();
			ArrayList<Recording> recordings = getLocalRecordings();

			for (Recording entry : recordings) {
				// A CloudException from one entry ends the loop and propagates; later entries wait
				// for the next job.
				if (entry.isPending() || entry.isUploading()) uploadRecording(entry);
			}
		}
	}

	public boolean hasActiveTransfer() {
		ArrayList<Recording> recordings = recordingDatabase.getSavedRecordings();

		for (Recording entry : recordings) {
			switch (entry.getState()) {
			case 3:
			case 4:
			case 5:
				return true;
			}
		}

		return false;
	}

	private void uploadRecording (Recording entry) throws CloudException {
		if (cloudService != null && hasActiveTransfer()) {
			startForegroundNotification();
			try {
				// Cloud info is saved right after each step, so an upload stays recorded even if
				// the following update fails.
				if (!entry.isSynced()) {
					Log.d("SyncService", "Uploading...");
					cloudService.uploadRecording(entry, null);
					recordingDatabase.updateCloudInfo(entry);
				}
				// Read after the upload, so it sees whatever state the upload left on entry.
				if (!entry.isSynced() || entry.isUploading()) {
					Log.d("SyncService", "Updating...");
					cloudService.updateRecording(entry);
					recordingDatabase.updateCloudInfo(entry);
				}
			} catch (CloudException e) {
				Log.e("SyncService", "Failed to upload recording:", e);
				throw e;
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean isOnMeteredNetwork;
		// Rebuilt per job, so a backend type changed since onCreate takes effect.
		initCloudService();

		running = true;
		Log.d("SyncService", "Sync is running.");
		clearCloudCache();
		clearLocalCache();

		try {
			recordingDatabase.openWritableDatabase();
		} catch (SQLiteException e) {
			Log.e("Sync Service", "Failed to open database file", e);
			return;
		}

		// A missing extra gives 1, which falls to the default branch.
		syncAction = intent.getIntExtra("action", 1);
		NetworkChecker nc = new NetworkChecker(this);
		// True only when the Wi-Fi-only setting is on and Wi-Fi is not connected; cases 2 and 3 and
		// the default case skip uploads and metadata sync when it is true.
		isOnMeteredNetwork = AppSettings.getSyncCloudWifiOnly(this) && !nc.isWifiConnected();
		// Reset so the first cloud step of this job posts the notification again.
		isForeground = false;

		try {
			switch (syncAction) {
			case 2:
				if (!isOnMeteredNetwork) {
					uploadChangedRecordings();
				}
				break;
			case 3:
				if (!isOnMeteredNetwork) {
					syncMetadata();
				}
				break;
			case 4:
				processPendingOperations(isOnMeteredNetwork);
				break;
			// Ignores the Wi-Fi-only setting; the new sync time is saved first and restored only
			// on CloudException, so a database error keeps it.
			case 5: {
				Date lastSuccessfulSync = AppSettings.getLastSyncTime(this);

				try {
					AppSettings.setLastSyncTime(this, new Date());
					processPendingOperations(false);
					uploadChangedRecordings();
					syncMetadata();
				} catch (CloudException e) {
					Log.e("SyncService", "Sync operation failed", e);
					AppSettings.setLastSyncTime(this, lastSuccessfulSync);
				} catch (SQLiteException e) {
					Log.e("Sync Service", "Failed to insert to database", e);
				}
				break;
			}

			default:
				processPendingOperations(isOnMeteredNetwork);
				if (!isOnMeteredNetwork) {
					uploadChangedRecordings();
				}
				break;
			}
		} catch (CloudException e) {
			// After a caught CloudException or SQLiteException the job still finishes below, so
			// clients hear about failed runs too.
			Log.e("SyncService", "Sync operation failed", e);
		} catch (SQLiteException e) {
			Log.e("Sync Service", "Database operation failed", e);
		} catch (NullPointerException e) {
			// Rethrow only while the service is still alive
			if (alive) throw e;
			else return;
		}

		recordingDatabase.closeDatabase();
		stopForegroundNotification();
		running = false;
		Log.d("SyncService", "Sync is not running.");
		notifyClientsAndBroadcast();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * Each client is removed after its message, so it must register again to hear about the next
	 * job.
	 */
	private void notifyClientsAndBroadcast() {
		// Notify service bound clients
		while (clients.size() > 0) {
			try {
				// Code 2 signals a finished sync; a RemoteException is ignored and the client is
				// still removed.
				clients.get(0).send(Message.obtain(null, 2));
			} catch (RemoteException e) {
				// Doing nothing
			}
			clients.remove(0);
		}
		// Notify other listeners
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent();
		intent.setAction("com.raldatix.broadcast.sync.finished");
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// After this, a NullPointerException from a job still in progress is dropped instead of
		// rethrown.
		alive = false;
		running = false;
		Log.d("SyncService", "Sync is not running.");
		super.onDestroy();
	}
}
