package com.raldatix.callrecordercore;

import android.content.Context;

import java.util.HashMap;

/**
 * Caches contacts keyed by contact id; subclasses must set database and the table name before
 * loading or saving.
 */
public abstract class RecordStore {
	protected HashMap<Long, RecordingInfo> contacts = null;
	private String tableName = "";
	protected RecordingsManager database;
	
	protected RecordStore() {
		contacts = new HashMap<Long, RecordingInfo>();
	}

	protected HashMap<Long, RecordingInfo> getContacts() {
		return contacts;
	}

	protected void setEntries(HashMap<Long, RecordingInfo> entities) {
		contacts = entities;
	}
	
	protected void setTableName(String name) {
		tableName = name;
	}
	
	protected void reload(Context context) {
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
	    else return contains(id);
	}
	
	/**
	 * Checks only the in-memory map, so loadEntries must have run for stored contacts to be seen.
	 */
	public boolean contains(long id) {
		return contacts.containsKey(id);
	}
	
	public void add(String number) {
		database.openWritableDatabase();
		database.addContactKey(tableName, contacts, number);
    	database.closeDatabase();
	}
	
	public void remove(String number, long id) {
		database.openWritableDatabase();
		database.removeContactKey(tableName, contacts, number, id);
    	database.closeDatabase();
	}
}
