/*
 * Holds the name, time, path and status of one recording file, readable through getters, with only
 * the name settable after construction.
 */
package com.raldatix.callrecordercore;

/**
 * Compact representation of a recording file.
 */
public class RecordingInfo {
    private String name;
    private long time;
    private String path;
    private String status;

    /**
     * Empty strings and 0 stand for a recording not filled in yet.
     */
    public RecordingInfo() {
        name = "";
        time = 0;
        path = "";
        status = "";
    }

    public RecordingInfo(String name, long time, String path) {
        super();
        this.name = name;
        this.time = time;
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }
}
