package com.raldatix.callrecordercore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ContactsUtils
{
	private static RecordingInfo emptyContact = new RecordingInfo();
	private static ReentrantLock lock = new ReentrantLock();
	private static final String TAG = "ContactsUtils";
	
	/**
	 * Appends the lookup key to the builder when one is given, and returns 0 when no contact
	 * matches.
	 */
	public static long lookupContactId(Context context, String phoneNumber, StringBuilder lookupKey)
	{
		String key = lookupKey(context, phoneNumber);
		if (lookupKey != null)
		{
			lookupKey.append(key);
		}
		return key.isEmpty() ? 0 : getContactId(context, key, null);
	}
	
	/**
	 * returns an empty string or non-empty lookup key from phone number
	 */
	public static String lookupKey(Context context, String phoneNumber)
	{
		if (!PermissionChecker.hasContactsPermission(context))
		{
			return "";
		}
		String key;
		StringBuilder keyBuilder = new StringBuilder();
		lookupContact(context, phoneNumber, keyBuilder, null);
		key = keyBuilder.toString();
		return key;
	}
	
	/**
	 * returns the display name for a phone number and appends the lookup key and contact id when found
	 * returns an empty string if no contact was found
	 */
	public static String lookupContact(Context context, String number, StringBuilder lookupKey, StringBuilder id)
	{
		if (!PermissionChecker.hasContactsPermission(context))
		{
			return "";
		}

		String contactName = "";
		
		if (number == null)
		{
			return contactName;
		}
		if (number.length() == 0)
		{
			return contactName;
		}

		ContentResolver cr = context.getContentResolver();
		Cursor pCur = null;
		try
		{
			// The number is URI encoded so characters such as '#' or '+' stay part of the path.
			Uri attempt = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			// attempt a lookup match this phone string to some contact
			pCur = cr.query(attempt, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.debug(TAG, "IllegalArgumentException");
		}
		
		if (pCur != null)
		{
			try
			{
				// Only the first matching row is used when several contacts share the number.
				if (pCur.moveToNext())
				{
					if (lookupKey != null)
					{
						lookupKey.append(pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY)));
					}
					long contactIdNumber = Long.parseLong(pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)));
					if (id != null)
					{
						id.append(contactIdNumber);
					}
					contactName = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			} finally
			{
				pCur.close();
			}
		}
		// A display name column may hold null; callers always get a non-null string.
		if (contactName == null)
		{
			contactName = "";
		}
		
		return contactName;
	}
	
	/**
	 * returns null if no permission, or if this contact doesn't exist any longer.
	 */
	public static RecordingInfo getContact(Context context, String contactLookupKey, StringBuilder contactId)
	{
		if (!PermissionChecker.hasContactsPermission(context))
		{
			return null;
		}
		
		RecordingInfo ci = null;

		StringBuilder displayName = new StringBuilder();
		long contactIdNumber = 0;
		try
		{
			contactId.append(ContactsUtils.getContactId(context, contactLookupKey, displayName));
			// A non-numeric id is logged and the contact is still built with id 0, since only a
			// parsed 0 returns null.
			contactIdNumber = Long.parseLong(contactId.toString());
			if (contactIdNumber == 0)
				return null;
		} catch (NumberFormatException ex)
		{
			Log.e("RecordingSettings", "String to Long NumberFormatException", ex);
		}
		ci = new RecordingInfo(contactLookupKey, contactIdNumber, displayName.toString());
		
		return ci;
	}

	/**
	 * returns 0 if this contact is not found
	 */
	public static long getContactId(Context c, String lookup, StringBuilder displayName)
	{
		if (!PermissionChecker.hasContactsPermission(c))
		{
			return 0;
		}
		long ret = 0;
		// query database for _id and display name with fast lookup key index
		final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
		final String[] mProjection = {ContactsContract.Contacts._ID,
				DeviceInfo.getSdkVersion() >= 11 ? ContactsContract.Contacts.DISPLAY_NAME : ContactsContract.Contacts.DISPLAY_NAME};
		Cursor cursor = null;
		try
		{
			cursor = c.getContentResolver().query(uri, mProjection, null, null, null);
			if (cursor == null)
				return 0;

		} catch (SQLiteException ex)
		{
			// On this path the cursor was never assigned, so nothing is closed.
			if (cursor != null) cursor.close();
			return 0;
		}
		try
		{
			if (cursor.moveToNext())
			{
				ret = Long.parseLong(cursor.getString(0));
				String found = cursor.getString(1);
				if (displayName != null)
				{
					displayName.append(found);
				}
			} else
			{
				ret = 0;
			}
		} finally
		{
			cursor.close();
		}
		return ret;
	}

	public static String getFirstPhoneNumber(Context c, String lookup)
	{
		if (!PermissionChecker.hasContactsPermission(c))
		{
			return "";
		}
		String result = "";
		ArrayList<String> numbers = getPhoneNumbers(c, lookup, true);
		// Returns "" when the contact has no number.
		if (numbers.isEmpty()==false)
		{
			result = numbers.get(0);
		}
		return result;
	}

	public static ArrayList<String> getPhoneNumbers(Context c, String lookup, boolean justFirst)
	{
		ArrayList<String> ret = new ArrayList<String>();
		if (!PermissionChecker.hasContactsPermission(c))
		{
			return ret;
		}
		
		Cursor query = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[] { lookup }, null);
		if (query != null)
		{
			while (query.moveToNext())
			{
				ret.add(query.getString(query.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				// With justFirst the loop stops after the first row, so the result holds at most
				// one number.
				if (justFirst)
				{
					break;
				}
			}
			query.close();
		}
		return ret;
	}

	public static String getLookupKey(Context c, String contactId)
	{
		if (!PermissionChecker.hasContactsPermission(c))
		{
			return "";
		}
		String ret = "";
		// query the lookup key of this contact id
		final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
		Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
		// A provider that cannot answer gives null, and so an empty key.
		if (cursor == null)
			return ret;
		if (cursor.moveToNext())
		{
			ret = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * checks if we have support for getting contacts and if the number has a
	 * some contact name linked to it that is different from the number string
	 * itself
	 * 
	 * @param phoneNumber
	 * @return boolean the answer to the question
	 */
	public static boolean hasDifferentDisplayName(Context c, String phoneNumber)
	{
		if (!PermissionChecker.hasContactsPermission(c))
		{
			return false;
		}
		boolean ret = false;

		String name = ContactsUtils.lookupContact(c, phoneNumber, null, null);
		if (name != null)
		{
			if (name.length() != 0)
			{
				// A name equal to the number itself, as some contacts store it, counts as no
				// different name.
				ret = name.equals(phoneNumber) == false;
			}
		}
		return ret;
	}
}
