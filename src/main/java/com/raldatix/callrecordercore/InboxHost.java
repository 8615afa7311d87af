package com.raldatix.callrecordercore;

/** The activity around an InboxFragment, told when the list view exists. */
public interface InboxHost {
    void onInboxStarted();
}
