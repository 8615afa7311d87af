/*
 * Base activity for recording lists. Each resume clears the call notification, builds a cloud
 * session and registers two local broadcast receivers that call refreshUi when a sync or the
 * utility service finishes; onPause unregisters them. Subclasses get RecordListener loaders from
 * createLoaderByType or createLoaderByNumber. These loaders use the activity's RecordingsManager
 * under a lock on it, opening and closing the database around each operation. The database and
 * progress dialog are created in onCreate, so loaders must not run before it.
 */
package com.raldatix.callrecordercore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.raldatix.callrecordercore.RecordListAdapter.RecordListener;
import com.raldatix.callrecordercore.cloud.CloudService;
import com.raldatix.callrecordercore.cloud.CloudServiceFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
	protected CloudService cloudSession;
	private RecordingsManager database;
	protected SyncReceiver syncReceiver;	
	protected SyncReceiver utilsReceiver;
	protected ProgressDialog progressDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new RecordingsManager(this);
        progressDialog = new ProgressDialog(this);
	}

    @Override
	public void onResume()
	{
		RecordingNotificationManager manager = RecordingNotificationManager.getInstance(this);
		manager.clearCallNotification();

		// init sync receiver
		syncReceiver = new SyncReceiver();
		utilsReceiver = new SyncReceiver();

		// New receivers are registered on every resume and unregistered in onPause, so refreshUi
		// is not called while the activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.raldatix.broadcast.sync.finished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(utilsReceiver, new IntentFilter("com.raldatix.broadcast.utils_intent_service.finished"));

		// init the cloud session
		CloudServiceFactory factory = new CloudServiceFactory(this);
		// The factory may return null; the loaders below check cloudSession for null before using
		// it.
		cloudSession = factory.createCloudService();
		if (cloudSession != null) {
			cloudSession.initialize();
		}

		super.onResume();
	}

    @Override
	public void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(utilsReceiver);
		super.onPause();
	}

	public RecordListener createLoaderByType(int type) {
		return new RecordLoader(type);
	}

	public RecordListener createLoaderByNumber(String number) {
		return new RecordLoader(2, number);
	}

	/**
	 * Both actions trigger refreshUi; any other action is ignored.
	 */
	protected class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.raldatix.broadcast.sync.finished"))
			{
				refreshUi();
			} else if (intent.getAction().equals("com.raldatix.broadcast.utils_intent_service.finished"))
			{
				refreshUi();
			}
		}
	}


	/**
	 * loadType 0 loads the inbox, 1 loads saved recordings and 2 filters by numberFilter; any
	 * other type yields an empty list.
	 */
	private class RecordLoader implements RecordListener {
		private int loadType;
		private String numberFilter;

		public RecordLoader(int type) {
			loadType = type;
		}

		public RecordLoader(int type, String number) {
			loadType = type;
			numberFilter = number;
		}

		@Override
		public CloudService getCloudService()
		{
			return cloudSession;
		}

		@Override
		public int getCloudServiceType()
		{
			return (cloudSession != null) ? cloudSession.getServiceType() : -1;
		}

		@Override
		public boolean isCloudConnected()
		{
			return (cloudSession != null) && (
					(cloudSession.isSignedIn() || cloudSession.isConnected()));
		}

		@Override
		public ArrayList<Recording> loadRecords()
		{
			ArrayList<Recording> records = null;

			// Locking on the shared database keeps loaders from interleaving each other's open and
			// close calls.
			synchronized (database) {
				switch (loadType) {
					case 0:
						try {
							database.openReadableDatabase();
							records = database.getInboxRecordings();
						} finally {
							database.closeDatabase();
						}
						break;

					case 1:
						try {
							database.openReadableDatabase();
							records = database.getSavedRecordings();
						} finally {
							database.closeDatabase();
						}
						break;

					case 2:
						try {
							database.openReadableDatabase();
							records = database.getRecordingsByPhoneNumbers(BaseActivity.this, numberFilter, false);
						} finally {
							database.closeDatabase();
						}
						break;
				}
			}

			// Guarantees a non-null list, even for an unknown loadType.
			if (records == null) {
				records = new ArrayList<Recording>();
			}

			return records;
		}

		@Override
		public void updateCloudStatus(List<Recording> entries, boolean synced, boolean syncedUpdated)
		{
			// A null or empty list does nothing, and no upload is started.
			if (entries != null && entries.size() >= 1)
			{
				synchronized (database) {
					try {
						database.openWritableDatabase();
						for (Recording entry : entries) {
							database.updateCloudStatus(entry, synced, syncedUpdated);
						}
					} finally {
						database.closeDatabase();
					}
				}
				// Called after the lock is released and the database closed.
				database.startCloudUpload();
			}
		}

		@Override
		public void saveRecords(List<Recording> entries, boolean markPending)
		{
			if (entries != null && entries.size() >= 1)
			{
				synchronized (database) {
					try {
						database.openWritableDatabase();

						for (Recording entry : entries) {
							// Only entries that are not incoming get the saved status; when
							// markPending is set, unsynced entries are also queued for the cloud.
							if (!entry.isIncoming()) {
								database.setSavedStatus(entry.getRecordingId());
							}
							if (markPending && !entry.isSynced()) {
								database.markCloudPending(entry);
							}
						}
					} finally {
						database.closeDatabase();
					}
				}

				// The UI is refreshed from the new statuses before the cloud download starts.
				refreshUi();
				database.startCloudDownload();
			}
		}

        @Override
        public void updateContactName(String number, String name)
        {
            synchronized (database) {
                try {
                    database.openWritableDatabase();
                    database.updateContactName(number, name);
                } finally {
                    database.closeDatabase();
                }
            }
        }
	}

	protected abstract void refreshUi();

	/**
	 * Subclasses override this to allow selection for particular load types.
	 */
	public boolean supportsSelection(int loadType) {
		return false;
	}


}
