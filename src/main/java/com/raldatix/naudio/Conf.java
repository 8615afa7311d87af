package com.raldatix.naudio;

/** The native-audio configuration of the running recorder: one per process, dropped with the service. */
public class Conf {

    private static Conf instance;

    public static synchronized void destroyInstance() {
        instance = null;
    }
}
