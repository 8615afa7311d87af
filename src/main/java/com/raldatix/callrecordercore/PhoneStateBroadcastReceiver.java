package com.raldatix.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

/**
 * Turns the phone's call broadcasts into the recording service's actions: the outgoing number,
 * then the call states (1 ringing, 2 off-hook with the direction, 0 idle). At the end of a call,
 * once the service has handled it, the new-call notification replaces the recording one.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    public static int callState = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            sendNumber(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            return;
        }
        String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int state = TelephonyManager.EXTRA_STATE_RINGING.equals(extra) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE;
        if (state == callState) {
            return;
        }
        int previous = callState;
        callState = state;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            sendNumber(context, number);
        }
        Intent call = new Intent("appstar.callrecorder.custom.intent.CALL_NUMBER");
        call.putExtra("state", state);
        call.putExtra("phoneNumber", number);
        call.putExtra("callDirection", previous == TelephonyManager.CALL_STATE_RINGING ? 0 : 1);
        deliver(context, call);
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            RecordingNotificationManager.getInstance(context).stopRecordingNotification();
        }
    }

    private void sendNumber(Context context, String number) {
        Intent intent = new Intent("appstar.callrecorder.custom.intent.OUTGOING_NUMBER");
        intent.putExtra("phoneNumber", number);
        deliver(context, intent);
    }

    /** A running service handles the action before this returns; otherwise it is started with it. */
    private static void deliver(Context context, Intent intent) {
        if (BaseRecordingService.instance != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        } else {
            AppSettings.initForCurrentApp(context);
            context.startService(intent.setClass(context, AppSettings.resolveServiceClass(context)));
        }
    }
}
