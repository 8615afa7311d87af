package com.raldatix.callrecordercore;

import android.content.Context;

import java.util.HashMap;

/**
 * Caches entries keyed by contact id; subclasses must set database and the table name before
 * loading or saving.
 */
public abstract class RecordStore {
	protected HashMap<Long, RecordingInfo> entries = null;
	private String tableName = "";
	protected RecordingsManager database;
	
	protected RecordStore() {
		entries = new HashMap<Long, RecordingInfo>();
	}

	protected HashMap<Long, RecordingInfo> getEntries() {
		return entries;
	}

	protected void setEntries(HashMap<Long, RecordingInfo> entities) {
		entries = entities;
	}
	
	protected void setTableName(String name) {
		tableName = name;
	}
	
	protected void loadEntries(Context context) {
		database.openWritableDatabase();
		setEntries(database.getContactsMap(tableName));
    	database.closeDatabase();
	}
	
	public boolean containsNumber(Context context, String number) {
		return hasEntryFor(context, number);
	}

	/**
	 * A lookup id of 0 means no matching contact, which counts as absent.
	 */
	private boolean hasEntryFor(Context context, String number) {
		StringBuilder localName = new StringBuilder("");
	    long id = ContactsUtils.lookupContactId(context, number, localName);
	    if (id == 0) {
	        return false;
	    }
	    else return containsId(id);
	}
	
	/**
	 * Checks only the in-memory map, so loadEntries must have run for stored entries to be seen.
	 */
	public boolean containsId(long id) {
		return entries.containsKey(id);
	}
	
	public void saveEntry(String number) {
		database.openWritableDatabase();
		database.addContactKey(tableName, entries, number);
    	database.closeDatabase();
	}
	
	public void saveEntryWithTime(String number, long time) {
		database.openWritableDatabase();
		database.removeContactKey(tableName, entries, number, time);
    	database.closeDatabase();
	}
}
