/*
 * Keeps a SQLite table of call recordings, the audio files its rows point to, several contact-key
 * tables and a home-screen widget in step with each other. A caller builds the manager with a
 * database mode, or opens one later, before calling any query or update, because every such method
 * uses the shared database field. Rows are split by Status (0 for the inbox queries, 1 for the
 * saved ones) and by a CloudLocation number that the cloud methods move between states. Methods
 * that change those counts end with updateWidget, which re-queries the counts and pushes new
 * views. readContacts turns stored contact keys into a map keyed by contact id, renaming keys on
 * the way.
 */
package com.raldatix.callrecordercore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.SyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class RecordingsManager
{
	/**
	 * Used for preferences, resources, contact lookups and the widget's intents; set once in init.
	 */
	private Context context;
	/**
	 * Stays null until setDatabaseMode opens a database; it is replaced when a read-only database
	 * is swapped for a writable one.
	 */
	private SQLiteDatabase database;
	private RecordingDatabaseHelper dbHelper;
	// Guards readContacts.
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Cached in init; blankIfUnknown and updateWidget read localized strings from it.
	 */
	private Resources resources = null;
	
	/**
	 * Mode 2 opens only when nothing is open, so a writable database that is already open stays
	 * writable.
	 */
	public void openReadableDatabase()
	{
		setDatabaseMode(2);		
	}
	
	/**
	 * Mode 1 also upgrades an open read-only database by closing it and reopening it writable.
	 */
	public void openWritableDatabase()
	{
		setDatabaseMode(1);
	}
	
	/**
	 * Does nothing when no database was ever opened or it is already closed; the field still holds
	 * the closed object afterwards.
	 */
	public void closeDatabase()
	{
		if(isDatabaseOpen())
			this.database.close();
	}
		
	/**
	 * Also false when the database is closed, so on its own this cannot tell a closed database
	 * from a writable one.
	 */
	public boolean isReadOnly()
	{
		return isDatabaseOpen() && this.database.isReadOnly();
	}
	
	public boolean isDatabaseOpen()
	{
		return this.database != null && this.database.isOpen();
	}
	
	// 0 closes the database, 1 opens it writable, 2 opens it read-only.
	public void setDatabaseMode(int mode)
	{
		// Mode values other than 0, 1 or 2 match no case and change nothing. For example, mode 1
		// with a read-only database open closes it and reopens it writable, while mode 1 with a
		// writable one open leaves it as it is.
		switch(mode)
		{
		case 0:
			closeDatabase();
			break;
		case 1:
			if(isDatabaseOpen())
			{
				if(this.isReadOnly())
				{
					closeDatabase();
					this.database = this.dbHelper.getWritableDatabase();
				}
			}
			else
				this.database = this.dbHelper.getWritableDatabase();
			break;
		case 2:
			if(!isDatabaseOpen())
				this.database = this.dbHelper.getReadableDatabase();
			break;
		}					
	}
	
	/**
	 * Closes the database only when the garbage collector finalizes this object, so code should
	 * not rely on this to release it promptly.
	 */
	@Override
	public void finalize() throws Throwable 
	{
		closeDatabase();
		super.finalize();
	}

	/**
	 * The helper must exist before setDatabaseMode runs, because every open goes through dbHelper.
	 */
	private void init(Context context, int dbMode)
	{
		this.context = context;
		// The widget and service classes used by updateWidget come from AppSettings, so they are set
		// up before anything can refresh the widget.
		if(AppSettings.widgetClass == null)
			AppSettings.initForCurrentApp(context);
		
		this.resources = context.getResources();
		// Stays 0 if the package lookup fails.
		int version = 0;
		try 
		{
			version = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e) 
		{
			Log.e("RecordingsManager", "Failed to init database", e);
		}                   

		// The app's versionCode becomes the database version, so a higher version code makes the
		// SQLiteOpenHelper run its upgrade path on the next open.
		this.dbHelper = new RecordingDatabaseHelper(context,"recordings.db", null, version);
		this.setDatabaseMode(dbMode);
	}
	
	/**
	 * Mode 0 opens nothing, so the caller must open a database before using any query or update.
	 */
	public RecordingsManager(Context context)
	{
		init(context,0);	
	}
	
	public RecordingsManager(Context context,int dbMode)
	{
		init(context,dbMode);
	}
	
	/**
	 * Each text value is escaped and quoted by sqlEscapeString, while date and callType are
	 * written as bare numbers. Status is always 0, so every new row starts in the inbox set.
	 */
	public void insertRecording(String name,String filePath,String phoneNumber,long date,int callType,String contactName)
	{			
		String _Name = DatabaseUtils.sqlEscapeString(name);
		String _FilePath = DatabaseUtils.sqlEscapeString(filePath);		
		String _PhoneNumber = DatabaseUtils.sqlEscapeString(phoneNumber);		
		String _ContactName = DatabaseUtils.sqlEscapeString(contactName);		
		String format = "INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status,CallType,ContactName) VALUES(%s, %s, %s, %s, %s,%s,%s)";
		this.database.execSQL(String.format(format,_Name,_FilePath,_PhoneNumber, date,0,callType,_ContactName));
	}
	
	/**
	 * Matches only Status 0 rows with all four values equal. It returns the first matching Id, or
	 * 0 when nothing matches or reading fails.
	 */
	public int findRecordingId(String name,String filePath,String phoneNumber,long date)
	{
		String _Name = DatabaseUtils.sqlEscapeString(name);
		String _FilePath = DatabaseUtils.sqlEscapeString(filePath);		
		String _PhoneNumber = DatabaseUtils.sqlEscapeString(phoneNumber);		
		String format = "select Id from recordings where status=0 and Name = %s and FilePath = %s and PhoneNumber = %s and Date = '%s'";
		Cursor cursor = this.database.rawQuery(String.format(Locale.US, format,_Name,_FilePath,_PhoneNumber,date),null);
		// The count check keeps getInt off an empty cursor, and the empty catch leaves result at 0
		// for any read error.
		cursor.moveToFirst();						
		int result = 0;
		try
		{
			if(cursor.getCount() > 0)
				result = cursor.getInt(0);	
		}
		catch(Exception e)
		{
			
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns 0 when the query yields no row or reading the value fails.
	 */
	public int getMaxRecordingId()
	{
		Cursor cursor = this.database.rawQuery(String.format(Locale.US, "select Max(id) from recordings;"),null);
		cursor.moveToFirst();						
		int result = 0;
		try
		{
			if(cursor.getCount() > 0)
				result = cursor.getInt(0);	
		}
		catch(Exception e)
		{
			
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Rewrites every row whose FilePath equals oldPath, not just one row.
	 */
	public void updateFilePath(String oldPath,String newPath)
	{		
		String _NewPath = DatabaseUtils.sqlEscapeString(newPath);
		String _OldPath = DatabaseUtils.sqlEscapeString(oldPath);		
		String format = "UPDATE recordings SET FilePath=%s WHERE FilePath=%s;";
		this.database.execSQL(String.format(Locale.US, format, _NewPath,_OldPath));
	}
	
	/**
	 * The timestamp is taken once and reused so that findRecordingId can find the row that was
	 * just inserted. The new Id is returned, or 0 if the lookup fails.
	 */
	public int addRecording(String name,String filePath,String phoneNumber,int callType,String contactName)
	{
		long date = new Date().getTime();
		insertRecording(name,filePath,phoneNumber,date,callType,contactName);
		return findRecordingId(name,filePath,phoneNumber,date);		
	}
	
	/**
	 * The list arrives newest first, so taking from the end removes the oldest recordings. Each
	 * one loses both its file and its row. For example, 103 items with a limit of 100 delete the
	 * three oldest.
	 */
	private void trimRecordings(ArrayList<Recording> recordings,int maxLimit)
	{
		while(recordings.size() > maxLimit)
		{
			Recording rec = recordings.get(recordings.size() - 1);
			deleteRecording(rec);
			recordings.remove(rec);
		}
		
	}
	
	/**
	 * Column positions must follow the select list the callers use, from Id at 0 through
	 * ContactName at 13. The callers sort by Date ascending, and add(0, ...) reverses that order,
	 * so the returned list is newest first.
	 */
	private ArrayList<Recording> readRecordings(Cursor cursor)
	{
		ArrayList<Recording> recordings = new ArrayList<Recording>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			String phNo = blankIfUnknown(cursor.getString(3));
			Recording r = new Recording(this.context,cursor.getInt(0),cursor.getString(1),cursor.getString(2),phNo,
					cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12));
			r.setContactName(cursor.getString(13));
			recordings.add(0,r);
			cursor.moveToNext();
		}
		return recordings;
	}
	
	/**
	 * Same mapping as readRecordings, plus column 14, which holds the duration text passed to
	 * setDuration.
	 */
	private ArrayList<Recording> readRecordingsWithComments(Cursor cursor)
	{
		ArrayList<Recording> recordings = new ArrayList<Recording>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			String phNo = blankIfUnknown(cursor.getString(3));
			Recording r = new Recording(this.context,cursor.getInt(0),cursor.getString(1),cursor.getString(2),phNo,
					cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12));
			r.setContactName(cursor.getString(13));
			r.setDuration(cursor.getString(14));
			recordings.add(0,r);
			cursor.moveToNext();
		}
		return recordings;
	}

	/**
	 * Covers both inbox and saved rows whose CloudLocation is 6, 7 or 8. The result is never
	 * trimmed to a limit.
	 */
	public ArrayList<Recording> getCloudRecordings()
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where (status=0 or status=1) and " +
				" (CloudLocation = 6 or CloudLocation = 7 or CloudLocation = 8) order by Date asc;",null);
		ArrayList<Recording> r = readRecordings(cursor);				
		cursor.close();
		return r;
	}
	
	/**
	 * Maps both an empty number and the localized "unknown" text to an empty string, so callers
	 * test for only one form.
	 */
	String blankIfUnknown(String inStr)
	{
		String result = inStr;
		if(inStr.equals("") | inStr.equals(this.resources.getString(R.string.unknown)))
			result = "";
		return result;
	}
	
	/**
	 * Reading also deletes: any inbox recordings past the inbox_max_rec_limit preference lose
	 * their files and rows through trimRecordings. The preference is stored as a string, defaults
	 * to "100", and must parse as an integer.
	 */
	public ArrayList<Recording> getInboxRecordings()
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where status=0 and " +
				" (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date asc;",null);		
		ArrayList<Recording> r = readRecordings(cursor);				
		cursor.close();
		String inboxLimit = PreferenceManager.getDefaultSharedPreferences(this.context).getString("inbox_max_rec_limit", "100");
		Integer maxLimit = new Integer(inboxLimit);
		trimRecordings(r,maxLimit);
		return r;		
	}
	
	/**
	 * Sorts by Date descending with limit 1, so it returns at most one row, or null when the query
	 * is empty. It also attaches a contact lookup key resolved from the row's phone number.
	 */
	public Recording getLatestInboxRecording()
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where (status=0 || status=1) and " +
				" CloudLocation <> 6 and CloudLocation <> 7 order by Date desc limit 1;",null);
		Recording result = null;
		try
		{
			// The finally block closes the cursor even if the contact lookup or the Recording
			// constructor throws.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				String phNo = blankIfUnknown(cursor.getString(3));
				String lookupKey = ContactsUtils.lookupKey(this.context, phNo);
				result = new Recording(this.context,cursor.getInt(0),cursor.getString(1),cursor.getString(2),phNo,
						cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12));
				result.setLookupKey(lookupKey);
				result.setContactName(cursor.getString(13));
			}
		}
		finally
		{
			cursor.close();
		}
		return result;		
	}
	
	/**
	 * Capped at the same inbox limit that getInboxRecordings trims to. For example, 130 matching
	 * rows with a limit of 100 give 100.
	 */
	public int getInboxCount()
	{
		Cursor cursor = this.database.rawQuery("select Id from recordings where status=0 and " +
				" CloudLocation <> 6 and CloudLocation <> 7",null);
		String inboxLimit = PreferenceManager.getDefaultSharedPreferences(this.context).getString("inbox_max_rec_limit", "100");
		Integer maxLimit = new Integer(inboxLimit);
		int result = Math.min(cursor.getCount(), maxLimit);
		cursor.close();
		return result;			
	}
	
	/**
	 * The loop reads only the first row and then breaks. It returns null when no row has this id.
	 */
	public Recording getRecordingById(int id)
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where id=" + id,null);					
		Recording result = null;		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			String phNo = blankIfUnknown(cursor.getString(3));
			result = new Recording(this.context,cursor.getInt(0),cursor.getString(1),cursor.getString(2),phNo,
					cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12));
			result.setContactName(cursor.getString(13));
			break;
		}
		cursor.close();
		return result;		
	}
	
	/**
	 * Unlike getInboxCount, this count is not capped.
	 */
	public int getSavedCount()
	{
		Cursor cursor = this.database.rawQuery("select Id from recordings where status=1 and " +
				" CloudLocation <> 6 and CloudLocation <> 7",null);
		int result = cursor.getCount();
		cursor.close();		
		return result;		
	}
	
	/**
	 * Saved rows come back newest first and are never trimmed.
	 */
	public ArrayList<Recording> getSavedRecordings()
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where status=1 and " +
				" CloudLocation <> 6 and CloudLocation <> 7 order by Date asc",null);
		ArrayList<Recording> r = readRecordings(cursor);				
		cursor.close();
		return r;
	}	
	
	/**
	 * Has no Status filter, so inbox and saved rows both appear, each with its duration column.
	 */
	public ArrayList<Recording> getRecordingsWithDuration()
	{
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, duration from recordings where " +
				"(CloudLocation <> 6 and CloudLocation <> 7) order by Date asc",null);
		ArrayList<Recording> r = readRecordingsWithComments(cursor);				
		cursor.close();
		return r;
	}	
	
	/**
	 * Recording.lookupPhoneNumbers expands phNo into the numbers to match. A null or empty
	 * expansion returns an empty list without running a query.
	 */
	public ArrayList<Recording> getRecordingsByPhoneNumbers(Context context, String phNo, boolean onlySaved)
	{
		ArrayList<Recording> result = null;
		ArrayList<String> phNumbers = Recording.lookupPhoneNumbers(context, phNo);
		if (phNumbers == null || phNumbers.size() < 1)
		{
			result = new ArrayList<Recording>();
			return result;
		}

		// Each number is stripped of dashes and escaped, then joined with OR. The final substring
		// drops the trailing "OR". For example, ["555-1234"] becomes " PhoneNumber = '5551234' ".
		String phoneFilter = "";
		for(String phNumber : phNumbers)
		{
			phoneFilter += " PhoneNumber = ";
			phoneFilter += DatabaseUtils.sqlEscapeString(phNumber.replace("-", ""));
			phoneFilter += " OR";
		}
		phoneFilter = phoneFilter.substring(0, phoneFilter.length()-2);

		// When onlySaved is true, rows are limited to Status 0.
		String onlySavedPrefix = onlySaved ? "status=0 and" : "";
		Cursor cursor = this.database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings where " + onlySavedPrefix + " (" + phoneFilter + ") and " +
				" CloudLocation <> 6" +
				" and CloudLocation <> 7 order by Date asc;",null);
		result = readRecordings(cursor);
		cursor.close();
		return result;
	}


	/**
	 * Status 1 moves the row into the saved counts, so the widget is refreshed at once.
	 */
	public void setSavedStatus(int recordingId)
	{
		String SQL = String.format(Locale.US, "UPDATE recordings SET status=1 where id=%s",recordingId);
		this.database.execSQL(SQL);
		updateWidget();
	}
	
	/**
	 * Only the RecordingDuration column changes, so the widget is left alone.
	 */
	public void updateDuration(int recordingId,int duration)
	{
		String SQL = String.format(Locale.US, "UPDATE recordings SET RecordingDuration=%s where id=%s",duration,recordingId);
		this.database.execSQL(SQL);
	}

	public void saveRecording(Recording recording)
	{
		setSavedStatus(recording.getRecordingId());
	}
	
	/**
	 * The stored path goes through ServiceUtil.toStoragePath before the file is deleted. The
	 * result of the delete is not checked, so the row and the widget count change even if the file
	 * remains.
	 */
	public void deleteRecording(Recording recording)
	{
		File file = new File(ServiceUtil.toStoragePath(recording.getFilePath()));
		file.delete();
		removeEmptyDirectory(file);
		String SQL = String.format(Locale.US, "DELETE FROM recordings WHERE id=%s",recording.getRecordingId());
		this.database.execSQL(SQL);
		updateWidget();
	}	
	
	/**
	 * The local file is always deleted but the row is kept. States 2 and 8 fall back to 1, and
	 * state 5 falls back to 4, both in memory and in CloudLocation. Any other state stays as it
	 * was.
	 */
	public void resetRecordingStatus(Recording recording)
	{
		File file = new File(ServiceUtil.toStoragePath(recording.getFilePath()));
		file.delete();
		removeEmptyDirectory(file);
		switch(recording.getState())
		{
			case 2:
			case 8:
			{
				recording.setState(1);
				setCloudLocation(recording.getRecordingId(),1);
				break;
			}
			case 5:
			{
				recording.setState(4);
				setCloudLocation(recording.getRecordingId(),4);
				break;
			}
		}
		updateWidget();
	}
	
	/**
	 * Needs an open database for the two counts, and needs AppSettings.widgetClass, widgetLayout
	 * and mainActivityClass, which init prepares.
	 */
	public void updateWidget()
	{
		int inboxCount = getInboxCount();
		int savedCount = getSavedCount();
		
		ComponentName thisWidget = new ComponentName(this.context, AppSettings.widgetClass);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
		
		RemoteViews views = new RemoteViews(this.context.getPackageName(),AppSettings.widgetLayout);
		// The localized label and the count are placed on two lines of the same text view.
		views.setTextViewText(R.id.widgetInboxText,String.format(Locale.US, resources.getString(R.string.inbox) + "\n%s", inboxCount));		
		views.setTextViewText(R.id.widgetSavedText,String.format(Locale.US, resources.getString(R.string.saved) + "\n%s", savedCount));

		Intent intentInbox = new Intent(this.context, AppSettings.mainActivityClass);			
		intentInbox.setAction("com.callrecorder.widget.inbox");
		// Request codes 0, 1 and 2, with distinct actions, keep the three PendingIntents apart, so
		// FLAG_UPDATE_CURRENT on one does not overwrite another's extras.
		PendingIntent pendingIntentInbox = PendingIntent.getActivity(context, 0,intentInbox, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentSaved = new Intent(this.context, AppSettings.mainActivityClass);			
		intentSaved.setAction("com.callrecorder.widget.saved");
		PendingIntent pendingIntentSaved = PendingIntent.getActivity(context, 1,intentSaved, PendingIntent.FLAG_UPDATE_CURRENT);

		// Open search dialog with intent "saved"
		Intent intentSearchSaved = new Intent(this.context, AppSettings.mainActivityClass);			
		intentSearchSaved.setAction("com.callrecorder.widget.search.saved");
		intentSearchSaved.putExtra("SearchCalledFrom","saved");
		intentSearchSaved.putExtra("Option","search");
		PendingIntent pendingIntentSearchSaved = PendingIntent.getActivity(context, 2,intentSearchSaved, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingIntentSearchSaved);
		views.setOnClickPendingIntent(R.id.widgetInboxText, pendingIntentInbox);
		views.setOnClickPendingIntent(R.id.widgetSavedText, pendingIntentSaved);
		// The widget icon reuses the inbox intent.
		views.setOnClickPendingIntent(R.id.widgetIcon, pendingIntentInbox);
		// Applies the views to every placed instance of the widget provider.
		appWidgetManager.updateAppWidget(thisWidget, views);
	}
	
	/**
	 * Looks only at the file's immediate parent folder. If ".nomedia" is its only entry, that file
	 * is removed first so the folder can be removed too. For example, a folder holding just
	 * ".nomedia" is emptied and deleted, while one that also holds an audio file is left alone.
	 */
	private void removeEmptyDirectory(File file)
	{
		if(file.getParent() != null)
		{
			File dir = new File(file.getParent());
			if(dir.isDirectory() && dir.list() != null && dir.list().length == 1)
			{
				String fPath = dir.list()[0];
				if(fPath.equals(".nomedia"))
				{
					File nm = new File(dir.getPath() + "/.nomedia");
					nm.delete();
				}
			}
			if(dir != null && dir.isDirectory() && (dir.list() == null || dir.list().length < 1))
				dir.delete();
		}		
	}
	
	/**
	 * Only states 1, 4 and 7 count, the same states whose saved rows purgeDeletedRecordings
	 * deletes.
	 */
	private boolean isDeletable(Recording recording)
	{
		switch(recording.getState())
		{
			case 1:
			case 4:
			case 7:
				return true;
		}
		return false;
	}
	
	/**
	 * First deletes the local files of saved recordings in a deletable state. Then saved rows in
	 * states 2, 5 and 3 are reset to 0 with their cloud paths cleared, and state 8 becomes 6 with
	 * its paths cleared. Last, saved rows in states 1, 7 and 4 are removed. Because the first two
	 * updates move rows to 0 and 6, none of them can reach the final DELETE.
	 */
	public void purgeDeletedRecordings()
	{
		ArrayList<Recording> recordings = getSavedRecordings();
		
		for(Recording recording : recordings)
		{
			if(isDeletable(recording))
			{
				File file = new File(recording.getFilePath());
				file.delete();
				removeEmptyDirectory(file);					
			}
		}			
		String SQL = String.format(Locale.US, "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE status=1 AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",0,2,5,3);
		this.database.execSQL(SQL);
		SQL = String.format(Locale.US, "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE status=1 AND cloudlocation=%d",6,8);
		this.database.execSQL(SQL);
		SQL = String.format(Locale.US, "DELETE FROM recordings WHERE status=1 AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",1,7,4);
		this.database.execSQL(SQL);
		updateWidget();
	}
	
	/**
	 * Each table is migrated at most once per preference flag. A flag is set only after its
	 * upgrade returns, so if an upgrade throws, that table is tried again on the next call.
	 */
	public void upgradeContactFlags()
	{
		
		if(!ServiceUtil.getBoolPref(this.context,"db-upgrade-contacts-to-ignore-flag", false))
		{
			upgradeContactsTable(this.context,"contacts_to_ignore",this.database);
			ServiceUtil.setBoolPref(this.context,"db-upgrade-contacts-to-ignore-flag",true);
		}

		if(!ServiceUtil.getBoolPref(this.context,"db-upgrade-contacts-to-record-flag", false))
		{
			upgradeContactsTable(this.context,"contacts_to_record",this.database);
			ServiceUtil.setBoolPref(this.context,"db-upgrade-contacts-to-record-flag",true);
		}

		if(!ServiceUtil.getBoolPref(this.context,"db-upgrade-contacts-to-auto-save-flag", false))
		{
			upgradeContactsTable(this.context,"contacts_to_autosave",this.database);
			ServiceUtil.setBoolPref(this.context,"db-upgrade-contacts-to-auto-save-flag",true);
		}				
	}
	
	/**
	 * Copies the stored contact_id values into contact_key rows, then drops every row whose key is
	 * empty or NULL, which removes the old id-only rows. The returned map is null.
	 */
	public HashMap<Long,RecordingInfo> upgradeContactsTable(Context context, String tableName,SQLiteDatabase database)
	{
		HashMap<Long,RecordingInfo> result = null;
		List<String> keys = new ArrayList<String>();
		String key = "";
		// Read all the keys of the saved contacts.
		Cursor cr = database.rawQuery(String.format(Locale.US, "select contact_key from %s where contact_key <> ''",tableName), null);
		cr.moveToFirst();				
		while(!cr.isAfterLast())
		{
			key = cr.getString(cr.getColumnIndex("contact_key"));					
			if(key != "")
				keys.add(key);
			cr.moveToNext();
		}
		cr.close();
		// Insert the lookup keys of stored contact ids that are not present yet.
		cr = database.rawQuery(String.format(Locale.US, "select contact_id from %s where contact_id <> 0",tableName), null);
		cr.moveToFirst();				
		while(!cr.isAfterLast())
		{
			long id = cr.getLong(0);
			if(id != 0)
			{
				try
				{
					key = ContactsUtils.getLookupKey(context, String.valueOf(id));
					if(!key.isEmpty() && !keys.contains(key))
						database.execSQL(String.format("INSERT INTO %S(contact_key) VALUES(%s)",tableName,DatabaseUtils.sqlEscapeString(key)));
				}
				catch(Exception e)
				{
					Log.e("RecordingsManager","Failed to upgrade contact" + key,e);
				}
			}
			cr.moveToNext();
		}
		try
		{
			database.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE contact_key='' or contact_key IS NULL",tableName));
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Faild to delete rows when contact_key is empty in table " + tableName,e);
		}
		cr.close();
		return result;
	}
	
	/**
	 * The context argument is not used; the work is the same as updateComments.
	 */
	void updateCommentsWithContext(Context context,int recordingId,String commentSubject,String comment)
	{						
		updateComments(recordingId,commentSubject,comment);
	}
	
	
	/**
	 * A failed write is only logged, so the caller cannot tell that the comments were not saved.
	 */
	public void updateComments(int recordingId,String commentSubject,String comment)
	{
		String _CommentSubject = DatabaseUtils.sqlEscapeString(commentSubject);
		String _Comment = DatabaseUtils.sqlEscapeString(comment);
		try
		{
			this.database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s,Comment = %s WHERE ID=%s;", _CommentSubject,_Comment,recordingId));			
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update comments",e);
		}		
	}
	
	public void updateCommentSubject(int recordingId,String commentSubject)
	{
		String _CommentSubject = DatabaseUtils.sqlEscapeString(commentSubject);
		try
		{
			this.database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s WHERE ID=%s;", _CommentSubject,recordingId));			
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update comments",e);
		}		
	}
	
	/**
	 * Returns "" when no row has this id. A NULL column comes back as null from getString.
	 */
	public String getCommentSubject(int recordingId)
	{		
		String result = "";
		Cursor cr = this.database.rawQuery(String.format(Locale.US,"SELECT CommentSubject FROM recordings WHERE Id=%s;",recordingId), null);
		cr.moveToFirst();
		if(!cr.isAfterLast())
			result = cr.getString(0);
		cr.close();
		return result;
	}
	
	public String getComment(int recordingId)
	{		
		String result = "";
		Cursor cr = this.database.rawQuery(String.format(Locale.US,"SELECT Comment FROM recordings WHERE Id=%s;",recordingId), null);
		cr.moveToFirst();
		if(!cr.isAfterLast())
			result = cr.getString(0);
		cr.close();
		return result;
	}
	
	/**
	 * readContacts takes the cursor and closes it.
	 */
	public HashMap<Long,RecordingInfo> getContactsMap(String tableName)
	{
		Cursor cr = this.database.rawQuery(String.format(Locale.US, "select contact_key from %s",tableName), null);
		return readContacts(this.context,tableName,cr);				
	}

	/**
	 * getContact fills sb with the contact id, which becomes the map key; if sb does not hold a
	 * number, parseLong throws. Nothing is stored when the key does not resolve to a contact, and
	 * an existing key is not checked before the insert.
	 */
	public void addContactKey(String tableName,HashMap<Long,RecordingInfo> map,String key)
	{
		StringBuilder sb = new StringBuilder();
		RecordingInfo info = ContactsUtils.getContact(this.context,key,sb);
		if(info != null)
		{
			map.put(Long.parseLong(sb.toString()), info);			
			String SQL = String.format(Locale.US, "INSERT INTO %s(contact_key) VALUES(%s)",tableName,DatabaseUtils.sqlEscapeString(key));
			this.database.execSQL(SQL);			
		}
	}
	
	/**
	 * The map entry is removed by id and the table rows by key. The caller must pass a matching
	 * pair, since the two are not checked against each other.
	 */
	public void removeContactKey(String tableName,HashMap<Long,RecordingInfo> map,String key,long id)
	{		
		map.remove(id);
		String SQL = String.format(Locale.US, "DELETE FROM %s WHERE contact_key=%s",tableName,DatabaseUtils.sqlEscapeString(key));
		this.database.execSQL(SQL);
	}	

	
	/**
	 * Writes the state number and both cloud paths together. Errors are logged and swallowed.
	 */
	public void updateCloudLocation(int recordingId,int cloudLocation,String cloudPath,String cloudMetaPath)
	{
		try
		{
			this.database.execSQL(String.format("UPDATE recordings SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;", cloudLocation,DatabaseUtils.sqlEscapeString(cloudPath),DatabaseUtils.sqlEscapeString(cloudMetaPath),recordingId));
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update cloud",e);
		}
	}
	
	/**
	 * Same write as updateCloudLocation, but the values come from the Recording's state, URI path
	 * and extra path.
	 */
	public void updateCloudInfo(Recording recording)
	{
		try
		{
			this.database.execSQL(String.format("UPDATE recordings SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;", recording.getState(),DatabaseUtils.sqlEscapeString(recording.getUriPath()),DatabaseUtils.sqlEscapeString(recording.getExtraPath()),recording.getRecordingId()));
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update cloud",e);
		}
	}

	/**
	 * Only the state number changes; CloudPath and CloudMetaPath keep their values.
	 */
	public void setCloudLocation(int recordingId,int cloudLocation)
	{
		try
		{
			this.database.execSQL(String.format(Locale.US, "UPDATE recordings SET CloudLocation=%s WHERE ID=%s;", cloudLocation,recordingId));
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update cloud location",e);
		}
	}
	
	/**
	 * Returns -1 when no row has this id.
	 */
	public int getCloudLocation(int recordingId)
	{
		Cursor cursor = this.database.rawQuery("select cloudlocation from recordings where id=" + recordingId,null);					
		int result = -1;		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			result = cursor.getInt(0);
			break;
		}
		cursor.close();
		return result;		
	}
	
	/**
	 * SyncService reads the "action" extra, and 4 here selects upload.
	 */
	public void startCloudUpload()
	{								
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("action",4);
		context.startService(intent);					
	}
	
	/**
	 * An "action" extra of 2 selects download in SyncService.
	 */
	public void startCloudDownload()
	{								
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("action",2);
		context.startService(intent);					
	}
	
	/**
	 * State 3 is set on the object and stored with its current paths. purgeDeletedRecordings later
	 * resets saved rows in state 3 to 0.
	 */
	public void markCloudPending(Recording recording)
	{
		recording.setState(3);			
		updateCloudLocation(recording.getRecordingId(),recording.getState(),recording.getUriPath(),recording.getExtraPath());
	}
	
	/**
	 * For a synced recording, success gives 7, and a failed upload gives 8. A failure that is not
	 * an upload leaves the state unchanged. An unsynced recording gets 6 on upload, whatever the
	 * outcome. The state is written back in every case.
	 */
	public void updateCloudStatus(Recording recording,boolean succeeded,boolean uploading)
	{
		if(recording.isSynced())
		{
			if(succeeded)
				recording.setState(7);
			else if(uploading)
				recording.setState(8);				
		}
		else
		{
			if(uploading)
				recording.setState(6);
		}
		updateCloudLocation(recording.getRecordingId(),recording.getState(),recording.getUriPath(),recording.getExtraPath());
	}
	
	/**
	 * The contact key is stored in the PhoneNumber column, and the display name fills both Name
	 * and ContactName. The id lookup must run before saveRecording, because findRecordingId
	 * matches only Status 0 rows. If it returns 0, the updates that follow target id 0.
	 */
	public void importRecording(Recording recording)
	{
		insertRecording(recording.getDisplayName(), recording.getFilePath(), recording.getContactKey(), recording.getDate().getTime(), recording.getSourceType(), recording.getDisplayName());
		int recId = findRecordingId(recording.getDisplayName(), recording.getFilePath(), recording.getContactKey(), recording.getDate().getTime());								 
		recording.setRecordingId(recId);
		saveRecording(recording);										 
		updateDuration(recId,recording.getDurationSeconds());								
		updateCloudLocation(recId,recording.getState(),recording.getUriPath(),recording.getExtraPath());
		updateComments(recId,recording.getLabel(),recording.getAlternateName());							
	}

	/**
	 * Renames the contact on every row with that phone number.
	 */
	public void updateContactName(String key, String value)
	{
		try
		{
			this.database.execSQL(String.format("UPDATE recordings SET ContactName=%s WHERE PhoneNumber=%s;",DatabaseUtils.sqlEscapeString(value),DatabaseUtils.sqlEscapeString(key)));
		}
		catch(Exception e)
		{
			Log.e("RecordingsManager","Failed to update contact name",e);
		}
	}
	
	// Replaces lookupKey with key in the given table; returns whether the keys differed.
	public boolean renameContactKey(Context context,String tableName, String key, String lookupKey)
	{
		boolean result = false;
		
		if(!key.equals(lookupKey))
		{
			String SQL = String.format(Locale.US,"UPDATE '%s' SET contact_key=%s WHERE contact_key=%s",tableName,DatabaseUtils.sqlEscapeString(key),DatabaseUtils.sqlEscapeString(lookupKey));			
			this.database.execSQL(SQL);
			// True only means the keys differed and the statement ran; it does not mean any row
			// matched.
			result = true;
		}
		return result;
	}
	
	/**
	 * The lock serializes concurrent calls, because keys may be rewritten while the table is being
	 * read. Each non-null key resolves through getContact, which also fills sb with the id. When
	 * the contact's first phone number gives a different non-empty lookup key, the table row is
	 * renamed to it and info's name is set to that key. The cursor is closed here.
	 */
	public HashMap<Long, RecordingInfo> readContacts(Context context, String tableName, Cursor cr)
	{
		HashMap<Long,RecordingInfo> result = new HashMap<Long,RecordingInfo>();				
		this.lock.lock();
		cr.moveToFirst();
		while(!cr.isAfterLast())
		{
			String key = cr.getString(0);
			if(key != null)
			{
				StringBuilder sb = new StringBuilder();
				RecordingInfo info = ContactsUtils.getContact(context,key,sb);
				if(info != null)
				{
					String phoneLookupKey = ContactsUtils.getFirstPhoneNumber(context, key);
					if(phoneLookupKey != null && !phoneLookupKey.isEmpty())
					{
						String phNumKey = ContactsUtils.lookupKey(context, phoneLookupKey);
						if(!phNumKey.isEmpty())
						{
							if(renameContactKey(context,tableName,phNumKey,key))
								info.setName(phNumKey);
						}
					}
					// The map is keyed by contact id, so two keys that resolve to the same id
					// leave only the last one read.
					result.put(Long.parseLong(sb.toString()), info);
				}
			}
			cr.moveToNext();			
		}
		cr.close();
		this.lock.unlock();		
		return result;
	}
}
