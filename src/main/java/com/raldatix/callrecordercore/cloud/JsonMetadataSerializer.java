/*
 * Converts between Recording objects and the flat key-value metadata stored with each recording.
 * toMap and putRecordingFields write that metadata. createRecordingFromMap rebuilds a Recording
 * from string properties, and readRecording rebuilds one from a JSON stream. Both readers resolve
 * the media file under ServiceUtil.recordingsDir, reject any path with a ".." segment, and set the
 * status from whether the media file is already on local storage. The id passed in params as
 * "metapath" is carried into the Recording in both of its last two positions.
 */
package com.raldatix.callrecordercore.cloud;

import android.util.Log;

import com.raldatix.callrecordercore.Recording;
import com.raldatix.callrecordercore.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonMetadataSerializer extends RecordingSerializer {

    /**
     * Formats the date folder that readRecording builds, as yyyy-MM-dd with English digits in the
     * default time zone.
     */
    SimpleDateFormat dateFormat;

    public JsonMetadataSerializer()
    {
        // formatVersion is inherited; 0 selects the uncompressed reader in readRecording.
        formatVersion = 0;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    @Override
    public Recording readRecording(InputStream is, Map<String, Object> params) {
        try {
            String path = (String)params.get("metapath");
            JSONParser reader = new JSONParser();
            Reader streamReader;

            // Format version 1 is gzip compressed
            if (formatVersion == 1) {
                try {
                    streamReader = new InputStreamReader(new GZIPInputStream(is));
                } catch (java.io.IOException mException) {
                    throw new CloudException(mException);
                }
            } else {
                streamReader = new InputStreamReader(is);
            }

            org.json.simple.JSONObject map = (org.json.simple.JSONObject) reader.parse(streamReader);

            JSONObject mapJava = new JSONObject(map.toJSONString());
            String phonenumber = mapJava.getString("phonenumber");

            Date date = new Date(mapJava.getLong("date"));

            // The date folder comes from the date field, not from a stored filepath. A missing
            // filename param becomes the text "null" in the path.
            String filepath = String.format("/%s/%s", dateFormat.format(date), params.get("filename"));
            if (hasParentSegment(filepath)) {
                Log.e("Recording", "Invalid file path for Recording");
                throw new IllegalArgumentException("Invalid file path for Recording");
            }
            String durationStr = mapJava.getString("duration");
            int durationSeconds = mapJava.getInt("recording_duration");

            long calltype = mapJava.getLong("calltype");

            String description = mapJava.getString("comment_subject");
            String title = mapJava.getString("comment_body");

            String mediaPath = ServiceUtil.recordingsDir + filepath;
            boolean recordingExists = (new File(ServiceUtil.toStoragePath(mediaPath))).exists();
            int status = 1;
            // Status is 2 when the media file is already on local storage, otherwise 1.
            if (recordingExists) {
                status = 2;
            }

            return new Recording(
                    "",
                    mediaPath,
                    phonenumber,
                    date.getTime(),
                    (int) calltype,
                    durationSeconds,
                    description,
                    title,
                    status,
                    path, path );
        } catch (Throwable t) {
            // The checked exceptions of the parsers go on to the caller undeclared.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    protected void putRecordingFields(Recording e, org.json.simple.JSONObject fields)
    {
        // Writes the fields readRecording expects, although readRecording ignores filepath and
        // rebuilds the path from the date.
        fields.put("version", "2.0");
        fields.put("filepath", e.getParentAndFileName());
        fields.put("phonenumber", e.getContactKey());
        fields.put("date", e.getDate().getTime());
        fields.put("recording_duration", e.getDurationSeconds());
        fields.put("duration", ServiceUtil.formatDuration(e.getDurationSeconds()));
        fields.put("calltype", e.getSourceType());
        fields.put("comment_subject", e.getLabel());
        fields.put("comment_body", e.getAlternateName());
    }

    /**
     * Same keys and values as putRecordingFields but comment_body, which Drive keeps as the file's
     * description; keep them in step. Values are converted with toString on upload, so none may be
     * null.
     */
    @Override
    public Map<String, Object> toMap(Recording e) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("version", "2.0");
        fields.put("filepath", e.getParentAndFileName());
        fields.put("phonenumber", e.getContactKey());
        fields.put("date", e.getDate().getTime());
        fields.put("recording_duration", e.getDurationSeconds());
        fields.put("duration", ServiceUtil.formatDuration(e.getDurationSeconds()));
        fields.put("calltype", e.getSourceType());
        fields.put("comment_subject", e.getLabel());
        return fields;
    }

    @Override
    public Recording createRecordingFromMap(Map<String, String> fields, Map<String, Object> params)
    {
        String path = (String)params.get("metapath");
        String filepath;
        if (fields.containsKey("filepath")) {
            filepath = fields.get("filepath");
        } else {
            filepath = null;
        }

        String phonenumber = fields.get("phonenumber");
        Date date = new Date(Long.parseLong(fields.get("date")));
        String durationStr = fields.get("duration");
        String durationSecStr = fields.get("recording_duration");
        int durationSeconds;
        if (durationSecStr != null) {
            durationSeconds = Integer.parseInt(durationSecStr);
        } else {
            durationSeconds = ServiceUtil.parseDuration(durationStr);
        }
        long calltype = Long.parseLong(fields.get("calltype"));

        String commentSubject = fields.get("comment_subject");
        String commentBody = fields.get("comment_body");

        if (filepath == null || hasParentSegment(filepath)) {
            Log.e("Recording", "Invalid file path for Recording");
            throw new IllegalArgumentException("Invalid file path for Recording");
        }

        // "Calls/a.amr" and "/Calls/a.amr" both resolve to recordingsDir + "/Calls/a.amr".
        String mediaFilepath = ServiceUtil.recordingsDir + (filepath.startsWith("/") ? "" : "/") + filepath;
        boolean recordingExists = (new File(ServiceUtil.toStoragePath(mediaFilepath))).exists();
        int status = 1;
        if (recordingExists) {
            status = 2;
        }

        if (path == null || phonenumber == null || commentSubject == null || commentBody == null) {
            Log.e("Recording", "Missing properties for Recording");
            throw new IllegalArgumentException("Missing properties for Recording");
        }

        return new Recording(
                "",
                mediaFilepath,
                phonenumber,
                date.getTime(),
                (int) calltype,
                durationSeconds,
                commentSubject,
                commentBody,
                status,
                path, path );
    }

    /**
     * Splits on both slash kinds, so "a/../b" and "a\..\b" are rejected. "a..b" passes, and so
     * does "/x/y", whose segments are "", x and y.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
