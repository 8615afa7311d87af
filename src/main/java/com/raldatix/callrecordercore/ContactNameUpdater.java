package com.raldatix.callrecordercore;

import com.raldatix.callrecordercore.RecordListAdapter.RecordListener;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates the contact names shown for a list of recordings. Where contact timestamps are
 * supported, only contacts changed since the last saved check time are queried; that time is
 * stored under a key ending in the suffix given here.
 */
public class ContactNameUpdater
{
	/*
	 * updates the display names of the recordings in a list.
	 * where the platform supports it, only contacts changed since the last check are queried;
	 * the time of the last check is stored per key suffix.
	 */
	
	private HashMap<String, String> contactNames = null;
	private String prefKeySuffix;
	
	public ContactNameUpdater(String prefKeySuffix)
	{
		this.prefKeySuffix = prefKeySuffix;
	}
	
	private static final Object stateLock = new Object();
	/**
	 * Shared by every instance, so a state set by one updater is seen by all of them; reads and
	 * writes go through stateLock.
	 */
	private static int state = ContactNameUpdater.STATE_NOT_STARTED;
	
	private static final int STATE_NOT_STARTED = 0;
	private static final int STATE_STARTED = 1;
	private static final int STATE_ABORTED = 2;
	private static final int STATE_FINISHED = 3;
	
	public void setState(int state)
	{
		synchronized (ContactNameUpdater.stateLock)
		{
			ContactNameUpdater.state = state;
		}
	}
	
	public void updateContactNames(Context context, RecordListener listener, List<Recording> entryList)
	{
		// see if we can find anything to update in the list passed in
		HashMap<String, String> updateList = new HashMap<String, String>();
		// Runs first because it fills contactNames, which the loop over unnamed entries further
		// down reads.
		loadContacts(context, listener, updateList, entryList);
		
		// try updating the list passed in
		for (Recording info : entryList)
		{
			String key = info.getContactKey();
			if (updateList.containsKey(key))
			{
				// The new name is stored through setPhotoKey, and getPhotoKey is what
				// saveCurrentUnknownNames compares against on the next run.
				info.setPhotoKey(updateList.get(key));
			}
		}
		
		// if we touched anything in this first part
		if (!updateList.isEmpty())
		{
			// notify the listener
			for (Map.Entry<String, String> updatedName : updateList.entrySet())
			{
				// The state is set before each callback, so a listener that calls markFinished
				// sees STATE_STARTED.
				setState(STATE_STARTED);
				listener.updateContactName(updatedName.getKey(), updatedName.getValue());
			}
		}

		// entries without a name get their own key, or "unknown" if the key is empty
		if (!contactNames.isEmpty()) 
		{
			for (Map.Entry<String, String> pair : contactNames.entrySet())
			{
				// Only entries whose stored value is empty are reported here, under their own key,
				// so a number with no contact still gets a label.
				if (pair.getValue().equals("") == true)
				{
					setState(STATE_STARTED);
					try
					{
						String seek = pair.getKey();
						if (seek.equals(""))
							seek = context.getResources().getString(R.string.unknown);
						listener.updateContactName(pair.getKey(), seek);
					}
					catch (SQLiteException ex)
					{
						Log.e("RecordingAdapter", "Failed to update contact name", ex);
					}
				}
			}
		}
	}
	
	public void release()
	{ }
	
	/**
	 * Moves to finished only from started or aborted; a run that never began stays not started.
	 */
	public void markFinished()
	{
		synchronized (ContactNameUpdater.stateLock)
		{
			if (state == STATE_STARTED || state == STATE_ABORTED)
				state = STATE_FINISHED;
		}
	}
	
	public boolean canRun()
	{
		return true;
	}
	
	private void loadContacts(Context context, RecordListener listener, HashMap<String, String> toUpdateList, List<Recording> entryList)
	{
		Long timeLimit = Long.valueOf(0);
		
		Uri baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
		String selection = "";
		// The check time is taken before the query, so a contact changed while the query is read
		// is picked up again next time instead of being missed.
		long checkTime = System.currentTimeMillis();

		if (supportsContactTimestamps())
		{
			synchronized (AppSettings.lock)
			{
				// Defaults to 0, so the first run with timestamps asks for every contact changed
				// since the epoch.
				timeLimit = ServiceUtil.getLongPref(context.getApplicationContext(), "lastContactsCheckTime" + prefKeySuffix, Long.valueOf(0L));
			}

			// look at contact changes after this time
			selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
			String timeLimitString = String.valueOf(timeLimit);

			Cursor timeOptimized = context.getApplicationContext().getContentResolver().query(baseUri, projection, selection, new String[]{timeLimitString}, null);
			contactNames = new HashMap<String, String>();

			saveCurrentUnknownNames(contactNames, entryList);
			updateContacts(context, contactNames, toUpdateList, timeOptimized);
			saveCheckTime(context, checkTime);
		}
		else
		{
			// The selection stays empty on SDK 10 and below, so every phone row is queried there.
			if (DeviceInfo.getSdkVersion() > 10)
				selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";

			Cursor tryEveryone = context.getApplicationContext().getContentResolver().query(baseUri, projection, selection, null, null);
			contactNames = new HashMap<String, String>();

			saveCurrentUnknownNames(contactNames, entryList);
			updateContacts(context, contactNames, toUpdateList, tryEveryone);
			saveCheckTime(context, checkTime);
		}
	}
	
	private void saveCheckTime(Context context, long makeSureHigher)
	{
		if (supportsContactTimestamps())
		{
			synchronized (AppSettings.lock)
			{
				ServiceUtil.setLongPref(context.getApplicationContext(), "lastContactsCheckTime" + prefKeySuffix, Long.valueOf(makeSureHigher));
			}
		}
	}

	public void resetCheckTime(Context context)
	{
		saveCheckTime(context, 0L);
	}

	/**
	 * Contact update timestamps are only queried from SDK 18 on; below that every run reads the
	 * full list.
	 */
	private boolean supportsContactTimestamps()
	{
		return (DeviceInfo.getSdkVersion() >= 18);
	}
	
	/**
	 * Keeps the first value seen for each contact key; a later entry with the same key does not
	 * overwrite it.
	 */
	private void saveCurrentUnknownNames(Map<String, String> saveHere, List<Recording> recordingEntries)
	{
		for (Recording recordingEntry : recordingEntries)
		{
			String key = recordingEntry.getContactKey();
			if (!saveHere.containsKey(key))
			{
				String photoData = recordingEntry.getPhotoKey();
				saveHere.put(key, photoData);
			}
		}
	}
	
	private void updateContacts(Context context, Map<String, String> currentList, Map<String, String> namesToUpdate, Cursor cursor)
	{
		// A null cursor returns at once; an empty one is closed first.
		if (cursor == null) return;
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		
		int columnIndexForName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int columnIndexForNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		cursor.moveToFirst();
		do {
			// Separators are stripped so a formatted number matches the plain key held for a
			// recording.
			String currentNumber = PhoneNumberUtils.stripSeparators(cursor.getString(columnIndexForNumber));
			String currentName = cursor.getString(columnIndexForName);
			if (currentList.containsKey(currentNumber))
			{
				// found existing contact that may need updating
				if (currentName != null && (!currentName.equals(currentList.get(currentNumber))))
				{
					// The first name found for a number wins when several phone rows share that
					// number.
					if (namesToUpdate.containsKey(currentNumber) == false)
						namesToUpdate.put(currentNumber, currentName);
				}
			}
			
		} while (cursor.moveToNext());
		cursor.close();
		Log.d("ContactInfoTracker", String.format("Contact in need for update: %d", namesToUpdate.size()));
	}
}
