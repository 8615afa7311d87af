/*
 * Converts Recording entries to and from JSON metadata. writeRecording builds the JSON through
 * putRecordingFields and encodes it according to formatVersion. readRecording decodes a stream
 * back into a Recording, and createRecordingFromMap does the same from already parsed string
 * fields. Both readers rebuild the local path under ServiceUtil.recordingsDir, refuse paths with a
 * ".." segment and record whether the file already exists locally.
 */
package com.raldatix.callrecordercore.cloud;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.raldatix.callrecordercore.Recording;
import com.raldatix.callrecordercore.ServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RecordingSerializer {
	/**
	 * 0 writes plain JSON, 1 (the default) gzip, 2 Base64 without line wraps; readRecording unzips
	 * only when this is 1.
	 */
	protected int formatVersion = 1;

	/**
	 * Returns the encoded byte count (for version 1 the gzip size, not the JSON length) and closes
	 * writeTo when done.
	 */
	public int writeRecording(Recording entry, OutputStream writeTo) {
		try {
			org.json.simple.JSONObject map = new org.json.simple.JSONObject();
			putRecordingFields(entry, map);

			int written = 0;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PrintWriter writer = null;

			// Only 0, 1 and 2 set a writer; any other value leaves it null and the print below
			// throws NullPointerException.
			switch (formatVersion) {
				case 0:
					writer = new PrintWriter(buffer);
					break;
				case 1:
					writer = new PrintWriter(new GZIPOutputStream(buffer));
					break;
				case 2:
					writer = new PrintWriter(new Base64OutputStream(buffer, Base64.NO_WRAP));
					break;
			}

			writer.print(map.toString());
			// Closing flushes the writer and lets gzip or Base64 write their final bytes into
			// buffer, which the size read next depends on.
			writer.close();

			written = buffer.size();
			buffer.writeTo(writeTo);
			writeTo.close();

			return written;
		} catch (Throwable t) {
			// Any failure, including a checked IOException, leaves as the original throwable
			// without wrapping.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Protected, so subclasses may change the field set; "version" is the payload's own marker,
	 * separate from formatVersion, and contact is always empty.
	 */
	protected void putRecordingFields(Recording entry, org.json.simple.JSONObject map) {
		map.put("version", "2.0");
		map.put("path", entry.getUriPath());
		map.put("filepath", entry.getParentAndFileName());
		map.put("phonenumber", entry.getContactKey());
		map.put("date", entry.getDate().getTime());
		map.put("size", entry.getFormattedSize());
		map.put("contact", "");
		map.put("recording_duration", entry.getDurationSeconds());
		map.put("duration", ServiceUtil.formatDuration(entry.getDurationSeconds()));
		map.put("calltype", entry.getSourceType());
		map.put("comment_subject", entry.getLabel());
		map.put("comment_body", entry.getAlternateName());
	}

	/**
	 * Records without "filepath" use "path" in its place, as in readRecording.
	 */
	public Recording createRecordingFromMap(Map<String, String> fields, Map<String, Object> metadata) {
		String uriPath;
		// metapath is passed through unchanged; a missing key gives null.
		String metaPath = (String) metadata.get("metapath");
		String path = fields.get("path");
		if (fields.containsKey("filepath")) {
			uriPath = fields.get("filepath");
		} else {
			uriPath = path;
		}

		String contactKey = fields.get("phonenumber");
		Date date = new Date(Long.parseLong(fields.get("date")));
		String durationRaw = fields.get("duration");
		String recordingDurationRaw = fields.get("recording_duration");
		// recording_duration, whole seconds, wins; the formatted duration text is parsed only when
		// it is absent.
		int duration = recordingDurationRaw == null ? ServiceUtil.parseDuration(durationRaw) :
				Integer.parseInt(fields.get("recording_duration"));
		long calltype = Long.parseLong(fields.get("calltype"));
		String commentSubject = fields.get("comment_subject");
		String commentBody = fields.get("comment_body");

		String storagePath = ServiceUtil.recordingsDir;
		// A slash is added only when uriPath lacks one: "calls/a.amr" and "/calls/a.amr" both
		// become recordingsDir + "/calls/a.amr".
		String fullpath = storagePath + (uriPath.startsWith("/") ? "" : "/") + uriPath;
		// A path such as "a/../b" is refused with IllegalArgumentException before any file check.
		if (containsParentReference(uriPath)) {
			Log.e("Recording", "Invalid file path for Recording");
			throw new IllegalArgumentException("Invalid file path for Recording");
		}
		File recPath = new File(ServiceUtil.toStoragePath(fullpath));
		// 2 when the media file already exists in local storage, otherwise 1.
		int fileStatus = recPath.exists() ? 2 : 1;

		// path must be present even when filepath supplied uriPath, because it is handed to the
		// Recording alongside fullpath.
		if (path == null || contactKey == null || commentSubject == null || commentBody == null) {
			Log.e("Recording", "Missing properties for Recording");
			throw new IllegalArgumentException("Missing properties for Recording");
		}

		return new Recording("", fullpath, contactKey, date.getTime(), (int) calltype, duration,
				commentSubject, commentBody, fileStatus, path, metaPath);
	}

	/**
	 * Expects one JSON object; another JSON type fails the cast. metadata must be non-null.
	 */
	public Recording readRecording(InputStream stream, Map<String, Object> metadata) throws ParseException, org.json.JSONException {
		String metaPath = (String) metadata.get("metapath");

		org.json.simple.JSONObject result = null;

		try {
			// Gzip is unwrapped only when formatVersion is 1; the reader uses the platform default
			// charset.
			result = (org.json.simple.JSONObject) new JSONParser()
					.parse(new InputStreamReader(formatVersion == 1 ? new GZIPInputStream(stream) : stream));

			// Re-serialising into org.json gives typed getters that throw JSONException on absent
			// keys, which the filepath fallback below relies on.
			JSONObject root = new JSONObject(result.toJSONString());
			String mediaPath = root.getString("path");
			String uriPath;

			try {
				uriPath = root.getString("filepath");
			} catch (JSONException e) {
				uriPath = mediaPath;
			}

			String contactKey = root.getString("phonenumber");
			Date date = new Date(root.getLong("date"));
			// isNull is true for a missing key and for a JSON null alike, so both give an empty
			// duration string.
			String durationRaw = !root.isNull("duration") ? root.getString("duration") : "";
			int duration = root.isNull("recording_duration") ? ServiceUtil.parseDuration(durationRaw) :
					root.getInt("recording_duration");

			long calltype = root.getLong("calltype");
			String commentSubject = root.getString("comment_subject");
			String commentBody = root.getString("comment_body");

			String storagePath = ServiceUtil.recordingsDir;
			String fullpath = storagePath + (uriPath.startsWith("/") ? "" : "/") + uriPath;
			if (containsParentReference(uriPath)) {
				Log.e("Recording", "Invalid file path for Recording");
				throw new IllegalArgumentException("Invalid file path for Recording");
			}

			File recPath = new File(ServiceUtil.toStoragePath(fullpath));
			int fileStatus = recPath.exists() ? 2 : 1;

			return new Recording("", fullpath, contactKey, date.getTime(), (int) calltype, duration,
					commentSubject, commentBody, fileStatus, mediaPath, metaPath);
		} catch (Throwable t) {
			// JSONException, ParseException and IllegalArgumentException all leave unchanged
			// through this helper.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Same keys as putRecordingFields except comment_body, in a HashMap.
	 */
	public Map<String, Object> toMap(Recording entry) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("version", "2.0");
		map.put("path", entry.getUriPath());
		map.put("filepath", entry.getParentAndFileName());
		map.put("phonenumber", entry.getContactKey());
		map.put("date", entry.getDate().getTime());
		map.put("contact", "");
		map.put("size", entry.getFormattedSize());
		map.put("recording_duration", entry.getDurationSeconds());
		map.put("duration", ServiceUtil.formatDuration(entry.getDurationSeconds()));
		map.put("calltype", entry.getSourceType());
		map.put("comment_subject", entry.getLabel());

		return map;
	}

	// Returns true if the relative path contains a ".." segment
	private static boolean containsParentReference(String path) {
		// Splits on forward and back slashes: "a/../b" and "a\..\b" match, while "..b" or "a.." do
		// not.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) return true;
		}
		return false;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	protected static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so no throws clause is needed; the
		// erased cast throws the original throwable as is, and callers put throw before the call
		// so the compiler sees the branch ends.
		throw (T) thrown;
	}
}
