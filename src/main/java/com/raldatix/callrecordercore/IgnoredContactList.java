/*
 * Keeps one lazily created store over the "contacts_to_ignore" table. Toggling an ignored contact
 * moves it into RecordContactList straight away. Toggling a contact that is not ignored only asks
 * for confirmation.
 */
package com.raldatix.callrecordercore;

import android.content.Context;

import com.raldatix.callrecorder.R;

public class IgnoredContactList extends RecordStore
{	
	private static IgnoredContactList instance = null;
	
	/**
	 * Returns null until the Context overload has created the store.
	 */
	public static IgnoredContactList getInstance()
	{
		return instance;
	}
	
	public static IgnoredContactList getInstance(Context context)
	{
		if (null == instance)
		{
			instance = new IgnoredContactList(context);
		}
		return instance;
	}
	
	private IgnoredContactList(Context context)
	{
		super();
		super.setTableName("contacts_to_ignore");
		super.database = new RecordingsManager(context);
		super.reload(context);
	}
	
	public void toggleContact(Context context, String contactKey, long contactId)
	{
		// either stop ignoring this contact and record it
		if (contains(contactId))
		{
			// go ahead, unignore it
			remove(contactKey, contactId);
			// Removing from this list and then adding by key to the record list moves the contact
			// across. The details screen is refreshed afterwards so it shows the new state.
			RecordContactList.getInstance(context).add(contactKey);
			RecordingDetailsActivity.getInstance().refreshOnSettingsChanged();
		}
		else
			// display dialog about the consequences
			RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_record_contact, contactKey, contactId);
	}
}
