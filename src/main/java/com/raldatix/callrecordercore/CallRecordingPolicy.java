/*
 * Decides whether a call should be recorded by combining a preference-driven default mode with
 * contact lists. The constructor reads the auto-speaker flag and default mode once, so later
 * preference changes are not seen by an existing instance. An explicit RECORDING or NOT_RECORDING
 * state overrides the mode, while shouldRecordCall separately checks the auto-save list in the pro
 * variant only.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class CallRecordingPolicy {
    private boolean autoSpeaker;
    private RecordingsManager sessionStore;
    private Context context;
    private int defaultMode;
    public CallRecordingPolicy(Context ctext,RecordingsManager dbManager)
    {
        sessionStore = dbManager;
        context = ctext;
        autoSpeaker = false;
        loadSettings();
    }
    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        autoSpeaker = prefs.getBoolean("auto_speaker", false);

        String smode = prefs.getString("default_mode", "0");
        // The stored string must parse as an integer or the Integer constructor throws
        // NumberFormatException; the fallback "0" selects mode 0.
        defaultMode = new Integer(smode).intValue();
    }

    public boolean isAutoSpeaker()
    {
        return autoSpeaker;
    }

    public void setAutoSpeaker(boolean autoSpeaker)
    {
        this.autoSpeaker = autoSpeaker;
    }

    public boolean shouldRecordInState(int direction,String phoneNumber,RecordingNotificationManager.NotificationState mCurrentState)
    {
        boolean isProdiction=true;
        boolean shouldRecord = false;
        // RECORDING and NOT_RECORDING force the answer; every other state, including EMPTY, falls
        // through to the default mode.
        switch (mCurrentState)
        {
            default :
                // Mode 0 records everyone not on the ignored list, mode 1 records only numbers on
                // the record list, and a mode outside 0 to 2 leaves the result false.
                switch (defaultMode)
                {
                    case 0 :
                        if(IgnoredContactList.getInstance(context).containsNumber(context,phoneNumber))
                            shouldRecord = false;
                        else
                            shouldRecord = isProdiction;
                        break;
                    case 1 :
                        shouldRecord = RecordContactList.getInstance(context).containsNumber(context, phoneNumber);
                        break;
                    case 2 :
                        // Mode 2 records when the number has no distinct contact display name, or
                        // when it has one but is on the record list.
                        if(!ContactsUtils.hasDifferentDisplayName(context,phoneNumber) || (RecordContactList.getInstance(context).containsNumber(context,phoneNumber)))
                            shouldRecord = true;
                        else
                            shouldRecord = false;
                        break;
                    default :
                        break;
                }
                break;
            case RECORDING:
                shouldRecord=true;
                break;
            case NOT_RECORDING:
                shouldRecord=false;
                break;
        }
        return shouldRecord;
    }

    public boolean shouldRecordCall(int direction,String phoneNumber)
    {
        boolean shouldRecord=false;
        if(AppSettings.isProVariant)
        {
             String number = phoneNumber;
             // For direction 1 the lookup uses AppSettings.defaultTag instead of the phone number.
             if(direction == 1)
                 number = AppSettings.defaultTag;

            // Any exception from the list lookup leaves the result false.
            try
            {
                shouldRecord = AutoSaveContactList.getInstance(context).containsNumber(context, number);
            }
            catch(Exception e){}
        }
        return shouldRecord;
    }

}
