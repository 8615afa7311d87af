/*
 * Keeps one lazily created store over the "contacts_to_record" table, mirroring
 * IgnoredContactList. Adding a contact here also removes it from the ignored store. Removing a
 * contact here only opens a confirmation prompt.
 */
package com.raldatix.callrecordercore;

import android.content.Context;

import com.raldatix.callrecorder.R;

public class RecordContactList extends RecordStore
{	
	private static RecordContactList instance = null;
	
	/**
	 * Returns null until the Context overload has created the store.
	 */
	public static RecordContactList getInstance()
	{
		return instance;
	}
	
	public static RecordContactList getInstance(Context context)
	{
		if (null == instance)
		{
			instance = new RecordContactList(context);
		}
		return instance;
	}
	
	private RecordContactList(Context context)
	{
		super();
		super.setTableName("contacts_to_record");
		super.database = new RecordingsManager(context);
		super.reload(context);
	}
	
	public void toggleContact(Context context, String contactKey, long contactId)
	{
		// either add this contact id to be recorded
		if (contains(contactId))
		{
			RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_record_contact, contactKey, contactId);
		}
		else
		{
			add(contactKey);
			// Removing the contact from the ignored store right after the add moves it from one
			// list to the other before the screen refresh.
			IgnoredContactList.getInstance(context).remove(contactKey, contactId);
			RecordingDetailsActivity.getInstance().refreshOnSettingsChanged();
		}
	}
}
