/*
 * Keeps one lazily created store of contacts, backed by the "contacts_to_autosave" table and
 * loaded on creation. Toggling a contact only opens a confirmation prompt, whose message depends
 * on whether the contact's id is already stored.
 */
package com.raldatix.callrecordercore;

import android.content.Context;

import com.raldatix.callrecorder.R;

public class AutoSaveContactList extends RecordStore
{
	private static AutoSaveContactList instance = null;
	
	/**
	 * Returns null until getInstance(Context) has created the store at least once.
	 */
	public static AutoSaveContactList getInstance()
	{
		return instance;
	}
	
	public static AutoSaveContactList getInstance(Context context)
	{
		if (null == instance)
		{
			instance = new AutoSaveContactList(context);
		}
		return instance;
	}
	
	private AutoSaveContactList(Context context)
	{
		super();
		super.setTableName("contacts_to_autosave");
		super.database = new RecordingsManager(context);
		super.reload(context);
	}
	
	public void toggleContact(Context context, String contactKey, long contactId)
	{
		if (contains(contactId))
		{
			// The contact is already stored, so the removal prompt is shown. Nothing in the store
			// changes in this method.
			RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_save_contact, contactKey, contactId);
		}
		else
		{
			RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_save_contact, contactKey, contactId);
		}
	}
}
