/*
 * Computes date header labels for a list of recordings, keyed by recording id. A header is stored
 * for the first recording of each run of equal short dates. It reads "yesterday" for yesterday,
 * and weekday plus date otherwise; today gets none. setRecordings replaces the list and rebuilds
 * the map, and getHeader reads the map with the integer it is given.
 */
package com.raldatix.callrecordercore;

import android.content.Context;

import com.raldatix.callrecorder.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordingHeaders
{
	private Context context;
	// defines a dictionary used in the listview and gallery view for date header
	private HashMap<Integer, String> headers;
	private List<Recording> recordings;
	
	private String lastDateLabel;
	
	public RecordingHeaders(Context context)
	{
		this.context = context;
		headers = new HashMap<Integer, String>();
		recordings = null;
		lastDateLabel = "";
	}
	
	public void setRecordings(List<Recording> recordingEntryList)
	{
		headers.clear();
		this.recordings = recordingEntryList;
		
		lastDateLabel = "";
		buildHeaders();
	}
	
	public String getHeader(int position)
	{
		return headers.get(position);
	}
	
	/**
	 * Compares calendar days as yyyy/MM/dd strings in the default time zone. It returns 0 for
	 * today, -1 for yesterday, and -100 for any other day, future ones included. For example, a
	 * time of 23:59 on the previous day gives -1. The second parameter is ignored.
	 */
	public static long getDayOffset(long timeAsLong, @SuppressWarnings("unused") int lengthOfYesterdayDateString)
	{
		String todayDate = 
				new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String yesterdayDate = new SimpleDateFormat("yyyy/MM/dd").format(yesterday.getTime());
		
		Calendar given = Calendar.getInstance();
		given.setTimeInMillis(timeAsLong);
		String givenDate = new SimpleDateFormat("yyyy/MM/dd").format(given.getTime());
		
		// check for today, yesterday or anything else
		if (todayDate.compareToIgnoreCase(givenDate) == 0)
			return 0;
		else if (yesterdayDate.compareToIgnoreCase(givenDate) == 0)
			return -1;
		else
			return -100;
	}
	
	private void buildHeaders()
	{
		if (recordings == null)
		{
			headers.clear();
			return;
		}
		
		for (int index = 0; index < recordings.size(); index++)
		{
			Recording current = recordings.get(index);
			// At index 0 the map and the last label are reset, unless the map already holds the
			// first recording's id and that recording is from today.
			if (index == 0 && !(headers.containsKey(current.getRecordingId()) && 
					0 == getDayOffset(current.getDate().getTime(), 6)))
			{
				headers.clear();
				lastDateLabel = "";
			}
			
			// short date of this recording
			String dateStringEnglish = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(current.getDate());
			
			// Only the previous label is compared. So a date gets another header if its recordings
			// are not next to each other.
			if (lastDateLabel.compareToIgnoreCase(dateStringEnglish) == 0)
			{
				// we have added this date already
				continue;
			}
			lastDateLabel = dateStringEnglish;

			long daysAgo = getDayOffset(current.getDate().getTime(), 6);
			String dateString = -1 == daysAgo ? 
					context.getResources().getString(R.string.yesterday) :
					String.format("%s %s %s", 
							new SimpleDateFormat("EEEE", Locale.getDefault()).format(current.getDate()), 
							new String(new char[6]).replace('\0', ' '),
							dateStringEnglish);
			// A run dated today gets no entry. Its label still suppresses headers for the
			// following recordings with the same date.
			if (0 != daysAgo) // no header for today
				headers.put(current.getRecordingId(), dateString);
		}
	}
	
}
