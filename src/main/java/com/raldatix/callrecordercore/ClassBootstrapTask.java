package com.raldatix.callrecordercore;

/**
 * Run on a background thread when the main screen opens: loads the classes that the first list and
 * the first recording need, so their first use does not stall the screen.
 */
public class ClassBootstrapTask implements Runnable {

    private final android.content.Context context;

    public ClassBootstrapTask(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        for (String name : new String[] {"com.raldatix.callrecordercore.Recording",
                "com.raldatix.callrecordercore.RecordingsManager", "com.raldatix.callrecordercore.RecordingHeaders"}) {
            try {
                Class.forName(name, true, context.getClassLoader());
            } catch (ClassNotFoundException e) {
                DebugLog.error("ClassBootstrapTask", name, e);
            }
        }
    }
}
