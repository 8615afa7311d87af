/*
 * Holds one call recording's data (number, file path, contact key, date, direction, duration,
 * label and an integer state) and derives display strings from it: relative or absolute dates,
 * sizes, durations, file name parts and a MIME type. Contact details are filled lazily.
 * resolveContact asks ContactsUtils once and then sets resolved, after which getDisplayName
 * prefers the found name over the contact key. Contact photos are decoded, scaled and optionally
 * rounded by static methods that share one cache keyed first by size, then by lookup key. The
 * three updateStateFor methods move the state integer between fixed values, which isSynced,
 * isPending, isActive and isUploading then test.
 */
package com.raldatix.callrecordercore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import com.raldatix.callrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Recording {
	/**
	 * Static, so it is shared by every instance. The outer key is the dip size after
	 * decodeContactPhoto has replaced the codes 0 to 3, and the inner key is the contact lookup
	 * key. Entries are removed only by clearPhotoCache.
	 */
	private static Map<Integer, Map<String, Bitmap>> mPhotoThumbnails = new HashMap<Integer, Map<String, Bitmap>>();

	private int sourceType;
	private String phoneNumber;
	private String filePath;
	private String contactKey;
	private int callDirection;
	private Date date;
    private int recordingId;
    private String contactName;
    private String photoPath;
    private long contactId;
    private String photoKey;
    private boolean resolved;
    private String label;
    private int durationSeconds;
    private String notes;
    private Context context = null;
    /**
     * Changed only through setState, copyStateFrom and the three updateStateFor methods; the
     * boolean state tests below read it.
     */
    private int state;
    private String uriPath;
    private String extraPath;
    private String alternateName;

	/**
	 * contactName, photoPath and contactId stay unset until resolveContact or the setters fill
	 * them, and photoKey starts empty.
	 */
	public Recording(Context context, int recId, String number, String filePath,
			String contactKey, long date, int direction, int source,
			int duration, String label, String altName, int state, String uriPath, String extraPath) {
		this.context = context;
		this.notes = "";
        this.recordingId = recId;
		this.phoneNumber = number;
		this.filePath = filePath;
		this.date = new Date(date);
		this.callDirection = direction;
		this.contactKey = contactKey;
		this.sourceType = source;
        this.durationSeconds = duration;
        this.label = label;
        this.alternateName = altName;

        resolved = false;
        this.state = state;
        this.uriPath = uriPath;
        this.extraPath = extraPath;

        photoKey = "";
	}

    /**
     * For callers that already know the photo path and contact id. alternateName is left null
     * here.
     */
    public Recording(Context context, int recId, String number, String filePath,
                     String contactKey, long date, int direction, String photoPath,
                     long contactId, int source, int duration, String label, int state,
                     String uriPath, String extraPath) {
        this.context = context;
        this.notes = "";
        this.recordingId = recId;
        this.phoneNumber = number;
        this.filePath = filePath;
        this.date = new Date(date);
        this.callDirection = direction;
        this.contactKey = contactKey;
        this.sourceType = source;
        this.durationSeconds = duration;
        this.label = label;

        resolved = false;
        this.state = state;
        this.uriPath = uriPath;
        this.extraPath = extraPath;

        photoKey = "";

        this.photoPath = photoPath;
        this.contactId = contactId;
    }

	/**
	 * Takes no context and fixes the direction to incoming. The id of -1 makes equals fall back to
	 * comparing paths. photoKey and photoPath stay null rather than empty.
	 */
	public Recording(String number, String filePath, String contactKey,
			long date, int source, int duration, String label,
                     String altName, int state, String uriPath, String extraPath) {
		this.notes = "";
        this.recordingId = -1;
        this.phoneNumber = number;
		this.filePath = filePath;
		this.date = new Date(date);
		this.callDirection = Calls.INCOMING_TYPE;
		this.contactKey = contactKey;
		this.sourceType = source;
        this.durationSeconds = duration;
        this.label = label;
        this.alternateName = altName;

        resolved = false;
        this.state = state;
        this.uriPath = uriPath;
        this.extraPath = extraPath;
	}

	public void setPhotoKey(String photoKey) {
		this.photoKey = photoKey;
	}

	public String getPhotoKey() {
		return photoKey;
	}

    public String getFilePath() {
        return filePath;
    }

    public Date getDate() {
        return date;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getState() {
        return state;
    }

    public String getUriPath() {
        return uriPath;
    }

    public String getExtraPath() {
        return extraPath;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    /** Fills a duration still unknown from the old text column. */
    public void setDuration(String duration) {
        // Any value other than -1, including 0, is kept and the text is ignored. For example, a
        // stored 0 stays 0 whatever string is passed.
        if (durationSeconds == -1 && duration != null) durationSeconds = ServiceUtil.parseDuration(duration);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Cuts uriPath at its last slash and forces a leading slash, so "Calls/a.mp3" gives "/Calls"
     * and "/x/a.mp3" gives "/x". With no slash, lastIndexOf returns -1 and substring throws.
     */
    public String getParentDirectory() {
        final int index = uriPath.lastIndexOf("/");
        String path = uriPath.substring(0, index);

        if (false == path.startsWith("/")) {
            return new StringBuilder().append("/").append(path).toString();
        } else {
            return path;
        }
    }

    /**
     * Each byte of the default-charset encoding becomes its hex digits with no padding. For the
     * digit strings from getTimestamp, every byte is 0x30 to 0x39, so "12" becomes "3132".
     */
    private String toHex(String s) {
        byte[] data = s.getBytes();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            builder.append(Integer.toHexString(data[i] & 0xFF));
        }

        return builder.toString();
    }

    /**
     * Returns DateUtils relative text only when the day offset is 0 or -1, the display is wider
     * than 320 px or reports width 0, and the app and system languages share their first two
     * letters. Otherwise it returns the short locale date, two spaces and 24-hour time when
     * verbose, or only the time when not.
     */
    public String formatDate(Context context, boolean verbose) {
        final int flags = 0;
        final WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int width = w.getDefaultDisplay().getWidth();

        String langAppLang;
        if (AppSettings.locale != null) {
            langAppLang = AppSettings.locale.getLanguage();
        } else {
            langAppLang = "";
        }

        String langSystemLang = Locale.getDefault().getLanguage();
        // Both stay empty when a language code is shorter than two letters, so an unset app locale
        // counts as a match only against a system language that is also that short.
        String langApp = "";
        String langSystem = "";

        if (langAppLang.length() >= 2) {
            try {
                langApp = AppSettings.locale.getLanguage().substring(0, 2);
            } catch (java.lang.StringIndexOutOfBoundsException e) {
            }
        }
        if (langSystemLang.length() >= 2) {
            try {
                langSystem = Locale.getDefault().getLanguage().substring(0, 2);
            } catch (java.lang.StringIndexOutOfBoundsException e) {
            }
        }
        
        long todayOffset = RecordingHeaders.getDayOffset(date.getTime(), 6);
        // For example, a call earlier today on a 480 px wide screen with app and system both "en"
        // takes the relative branch. The same call on a 320 px screen falls through to the
        // absolute time.
        if (((todayOffset == 0) || (todayOffset == -1)) && ! (width <= 320 && width != 0) 
                && langApp.equals(langSystem)) {
        	CharSequence res = DateUtils.getRelativeDateTimeString(context, date.getTime(),
        			android.text.format.DateUtils.MINUTE_IN_MILLIS,
        			android.text.format.DateUtils.WEEK_IN_MILLIS, flags);
        	return (String) res;
    	}
		
		String datePart = "";
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
		if (verbose)
			datePart = df.format(date);

		// "HH" counts hours 0-23, so midnight shows as 00:00.
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String time = timeFormat.format(date.getTime());          
		
		String result;
        if (verbose)
        	result = datePart + "  " + time;
        else
        	result = time;
		
        return result;
    }

    /**
     * Always the verbose absolute form, whatever the day offset, screen width or languages.
     */
    public String getFullDate() {
        DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        String date = df.format(this.date);

        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String time = timeFormat.format(this.date.getTime());

        String result = date + "  " + time;
        return result;
    }

    public int getCallDirection() {
		return callDirection;
	}

	public boolean isIncoming() {
		return callDirection == Calls.INCOMING_TYPE;
	}

	public String getContactKey() {
		return contactKey;
	}
	
	public void setRecordingId(int newRecordingId) {
		recordingId = newRecordingId;
	}

	public int getRecordingId() {
		return recordingId;
	}

    /**
     * The photo and detail builders are thrown away here, unlike in resolveContact.
     */
    public String lookupContactName(Context context) {
        return ContactsUtils.lookupContact(context, contactKey, new StringBuilder(), new StringBuilder());
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved() {
        resolved = true;
    }

    /**
     * Runs at most once per instance, because the resolved flag makes later calls return at once,
     * and nothing changes when resources are null. On a miss, an empty key gets the localized
     * unknown string, while a non-empty key leaves the name empty so getDisplayName shows the key;
     * contactId becomes -1 in both cases.
     */
    public void resolveContact(Context context) {
        if (contactKey == null || resolved || context == null) return;

        StringBuilder photoBuilder = new StringBuilder();
        StringBuilder detailBuilder = new StringBuilder();
        Resources res = context.getResources();
        if (res != null) {
            contactName = ContactsUtils.lookupContact(context, contactKey, photoBuilder, detailBuilder);

            if (contactName.length() == 0) {
                if (contactKey.length() == 0) {
                    contactName = res.getString(R.string.unknown);
                } else {
                    contactName = "";
                }

                photoPath = "";
                contactId = -1;
            } else {
                photoPath = photoBuilder.toString();
                // detailBuilder must hold a decimal number whenever a name is found, otherwise
                // parseLong throws NumberFormatException before resolved is set.
                contactId = Long.parseLong(detailBuilder.toString());
            }

            resolved = true;
        }
    }

    public String getFormattedDuration() {
        return ServiceUtil.formatDuration(durationSeconds);
    }

    public String getLabel() {
        return label;
    }

    public String getFormattedSize() {
        return formatSize(new File(filePath).length());
    }

    /**
     * Thresholds are powers of 1024. For example, 500 gives "500Bytes", 2048 gives "2KB" (the KB
     * value is truncated), 1,572,864 gives "1.5MB", and anything from 1,073,741,824 up gives an
     * empty string. The MB decimal separator follows the default locale.
     */
    public String formatSize(long input) {
        if (input < 1024) {
            return input + "Bytes";
        }
        if (input < 1048576L) {
            return (int) (input / 1024d) + "KB";
        }
        if (input < 1073741824L) {
            return formatNumber("#.##", input / square(1024)) + "MB";
        }

        return "";
    }

    public String formatNumber(String fmt, double num) {
        DecimalFormat myFormatter = new DecimalFormat(fmt);
        return myFormatter.format(num);
    }

    public double square(int input) {
        return Math.pow(input, 2);
    }

    /**
     * Builds a path-only Uri with no scheme or authority.
     */
    Uri buildPathUri(String filePath){
        Uri.Builder uriBuilder;
        Uri uri;
        uriBuilder = new Uri.Builder();
        uriBuilder.path(filePath);
        uri=uriBuilder.build();
        return uri;
    }

    /**
     * Returns null for a null or empty key. Returns a one-element list holding the key itself when
     * contacts permission is missing or PhoneLookup finds no lookup key, and an empty list when
     * the query gives no cursor. Otherwise returns what ContactsUtils.getPhoneNumbers yields for
     * the first matching row's lookup key.
     */
    public static ArrayList<String> lookupPhoneNumbers(Context context, String contactKey) {
        if (contactKey == null || contactKey.length() == 0) {
            return null;
        }

        if (false == PermissionChecker.hasContactsPermission(context)) {
            // Permission not granted
            ArrayList<String> result = new ArrayList<String>();
            result.add(contactKey);
            return result;
        }

        ContentResolver cr = context.getContentResolver();
        String lookupKey = "";

        // The contact key is used as the phone number to filter on, URI-encoded.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactKey));
        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.NUMBER, PhoneLookup.LOOKUP_KEY},
                null, null, null);
        if (cursor == null)
            return new ArrayList<String>();

        try {
            if (cursor.moveToNext()) {
                lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY));
            }

            if (lookupKey.isEmpty()) {
                ArrayList<String> result = new ArrayList<String>();
                result.add(contactKey);
                return result;
            }
        } finally {
            // Closes the cursor on both the early return inside the try and the fall-through path.
            cursor.close();
        }

        return ContactsUtils.getPhoneNumbers(context, lookupKey, false);
    }

	public String getDisplayName() {
		// A null or empty name falls back to contactKey, which is what an unresolved record shows.
		return (contactName != null && !contactName.equals("")) ? contactName : contactKey;
    }

    /** The stored name; the name updater and the search read it as the photo key. */
    public void setContactName(String name){
        this.contactName = name;
        this.photoKey = name;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * Writes photoPath, the value getPhotoPath returns.
     */
    public void setLookupKey(String path) {
        this.photoPath = path;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long id) {
        this.contactId = id;
    }

    /**
     * loadPhoto and loadPhotoCached both store results in the cache; loadPhoto returns the plain
     * scaled bitmap and loadPhotoCached returns a circular one.
     */
    public static Bitmap loadPhoto(String contactLookupKey, Context context, int size) {
        return loadPhotoRaw(contactLookupKey, context, size, true);
    }

    public static Bitmap loadPhotoCached(String contactLookupKey, Context context, int size) {
        return decodeContactPhoto(contactLookupKey, context, size, true, true);
    }

    public static Bitmap loadPhotoSized(String contactLookupKey, Context context, int size, boolean cache) {
        return decodeContactPhoto(contactLookupKey, context, size, cache, true);
    }

    public static Bitmap loadPhotoRaw(String contactLookupKey, Context context, int size, boolean cache) {
        return decodeContactPhoto(contactLookupKey, context, size, cache, false);
    }

    public static void clearPhotoCache() {
        mPhotoThumbnails.clear();
    }

    /**
     * Size arguments 0 to 3 are codes replaced by fixed dip sizes, and any other value is used as
     * dip directly. A cache hit returns the stored bitmap whatever the rounded flag asks for,
     * because the key is only size plus lookup key. On a miss, an absent photo stream returns null
     * without caching, and any exception is printed and gives null.
     */
    public static Bitmap decodeContactPhoto(String contactLookupKey, Context context, int size, boolean cache, boolean rounded) {
        if (size == 0)
            size = 54;
        if (size == 1)
            size = 68;
        if (size == 2)
            size = 200;
        if (size == 3)
            size = 36;
        // The inner map is created even when the lookup then caches nothing.
        if (!mPhotoThumbnails.containsKey(size))
            mPhotoThumbnails.put(size, new HashMap<String, Bitmap>());

        Map<String, Bitmap> thumbnails = mPhotoThumbnails.get(size);

        Bitmap rc = null;
        if (thumbnails.containsKey(contactLookupKey)) {
            rc = thumbnails.get(contactLookupKey);
        } else {
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
                InputStream input = Contacts.openContactPhotoInputStream(cr, uri);

                if (input == null) {
                    return null;
                }

                Bitmap b = BitmapFactory.decodeStream(input);
                input.close();

                // For example, code 1 gives 68 dip, which at display density 2.0 is 136 px, so a
                // 96x96 photo is scaled by about 1.417 on each axis.
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        size, context.getResources().getDisplayMetrics());
                // Width and height are scaled separately, so a non-square photo is stretched to a
                // square.
                float scaleWidth = pixels / b.getWidth();
                float scaleHeight = pixels / b.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);

                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                if (rounded)
                    b = BitmapUtils.toCircle(b);

                if (cache)
                    thumbnails.put(contactLookupKey, b);

                rc = b;
            } catch (Exception x) {
                x.printStackTrace();
                rc = null;
            }
        }

        return rc;
    }

    /**
     * Takes the last segment after '/', so "/sdcard/rec/a.amr" gives "a.amr"; a path with no slash
     * is returned whole.
     */
    public String getFileName() {
        String[] vals = this.filePath.split("/");
        return vals[vals.length - 1];
    }

    /**
     * Cuts at the last dot, so "a.b.amr" gives "a.b". A last segment without a dot makes
     * lastIndexOf return -1 and substring throw.
     */
    public String getFileNameWithoutExtension() {
        String[] vals = this.filePath.split("/");
        String lastVal = vals[vals.length - 1];
        return lastVal.substring(0, lastVal.lastIndexOf('.'));
    }

    /**
     * Searches the whole path, not just the name. With no dot, index + 1 is 0 and the whole path
     * comes back.
     */
    public String getFileExtension() {
        final int index = filePath.lastIndexOf('.');
        return filePath.substring(index + 1);
    }

    /**
     * Needs at least two segments; "/sdcard/rec/a.amr" gives "/rec/a.amr".
     */
    public String getParentAndFileName() {
        String[] vals = filePath.split("/");
        String foo = vals[vals.length - 2];
        String bar = vals[vals.length - 1];
        return String.format("/%s/%s", foo, bar);
    }

    public String getParentFolderName() {
        String[] vals = this.filePath.split("/");
        return vals[vals.length - 2];
    }

    /**
     * Derived from the date, not the file. A time of 1000 ms becomes "1000", then "31303030", then
     * "/.metadata/31303030", so two recordings with the same millisecond share one path.
     */
    public String getMetadataPath() {
        String lastPart = "";
        lastPart = toHex(getTimestamp());
        return new StringBuilder().append(getMetadataRoot()).append("/").append(lastPart).toString();
    }

    private String getTimestamp() {
        return String.valueOf(date.getTime());
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    public void setExtraPath(String extraPath) {
        this.extraPath = extraPath;
    }

    /**
     * States 2 and 5 count as both synced and active here, and states 4 and 5 also count as
     * uploading.
     */
    public boolean isSynced() {
        return state == 1 ||
                state == 2 ||
                state == 4 ||
                state == 5 ||
                state == 8;
    }

    public boolean isPending() {
        return state == 3;
    }

    public boolean isActive() {
        return state == 0 ||
                state == 2 ||
                state == 3 ||
                state == 5 ||
                state == 6;
    }

    public static String getMetadataRoot() {
        return "/.metadata";
    }

    public String getAlternateName() {
        return alternateName;
    }

    /**
     * With save true, 1 and 8 go to 2 and 4 goes to 5. With save false, 0 and 3 go to 6, 2 goes to
     * 1 and 5 goes to 4. Unlisted states stay as they are, so a second call with the same flag
     * changes nothing.
     */
    public void updateStateForFlag(boolean save) {
        if (save) {
            switch (state) {
                case 1:
                    state = 2; break;
                case 4:
                    state = 5; break;
                case 8:
                    state = 2; break;
            }
        } else {
            switch (state) {
                case 0:
                    state = 6; break;
                case 2:
                    state = 1; break;
                case 3:
                    state = 6; break;
                case 5:
                    state = 4; break;
                case 6:
                    state = 6; break;
            }
        }
    }

    /**
     * With recording true, 0 and 3 go to 2 and 6 goes to 7. With false, 1, 2 and 4 go to 7, 3 and
     * 5 go to 0, and 7 and 8 go to 6. Repeating false can move further: 2 goes to 7 on the first
     * call, then to 6.
     */
    public void updateStateForRecording(boolean recording) {
        if (recording) {
            switch (state) {
                case 0:
                    state = 2; break;
                case 3:
                    state = 2; break;
                case 6:
                    state = 7; break;
            }
        } else {
            switch (state) {
                case 1:
                    state = 7; break;
                case 2:
                    state = 7; break;
                case 3:
                    state = 0; break;
                case 4:
                    state = 7; break;
                case 5:
                    state = 0; break;
                case 7:
                    state = 6; break;
                case 8:
                    state = 6; break;
            }
        }
    }

    /**
     * With upload true, 0 and 2 go to 5, 1 goes to 4 and 6 goes to 7. False reverses only 4 to 1
     * and 5 to 2, so state 0 set to true and then false ends at 2, not 0.
     */
    public void updateStateForUpload(boolean upload) {
        if (upload) {
            switch (state) {
                case 0:
                    state = 5; break;
                case 1:
                    state = 4; break;
                case 2:
                    state = 5; break;
                case 6:
                    state = 7; break;
            }
        } else {
            switch (state) {
                case 4:
                    state = 1; break;
                case 5:
                    state = 2; break;
            }
        }
    }

    /**
     * Copies only state, uriPath and extraPath; the id, file path, date and contact data stay as
     * they were.
     */
    public void copyStateFrom(Recording r) {
        this.state = r.getState();
        this.uriPath = r.getUriPath();
        this.extraPath = r.getExtraPath();
    }

    public boolean isUploading() {
        return state == 4
                || state == 5;
    }

    /**
     * When both ids differ from -1, the ids alone decide. Otherwise two records match on an equal
     * non-empty extraPath or an equal filePath. A non-Recording or null argument, or a null
     * filePath, throws inside the try, is logged, and falls back to Object identity.
     */
    @Override
    public boolean equals(Object o) {
        try {
            Recording other = (Recording) o;

            if (this.getRecordingId() != -1 && other.getRecordingId() != -1) {
                return this.getRecordingId() == other.getRecordingId();
            } else {
                return  (this.getExtraPath() != null && other.getExtraPath() != null
                    && this.getExtraPath().length() != 0 && other.getExtraPath().length() != 0
                    && this.getExtraPath().equals(other.getExtraPath()))
                    || this.getFilePath().equals(other.getFilePath());
            }
        } catch (Exception x) {
            Log.e("RecordingEntry", "Failed to compare ids.", x);
            return super.equals(o);
        }
    }

    /**
     * The type is "video" for a 3gp extension in any letter case and "audio" otherwise. The
     * subtype keeps the extension as stored, so "rec.3GP" gives "video/3GP" and "a.amr" gives
     * "audio/amr".
     */
    public String getMimeType() {
        String fmt = "%s/%s";
        String folder = "audio";
        if (getFileExtension().equalsIgnoreCase("3GP".toLowerCase())) {
            folder = "video";
        }
        return String.format(fmt, folder, getFileExtension());
    }
}
