/*
 * Turns a numeric code into a configured banner. The code is also passed in as the message
 * priority, so the sort order of the built messages follows the case values. A code with no
 * matching case returns null. Default shared preferences are read only by case 40.
 */
package com.raldatix.callrecordercore.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.RateKeys;
import com.raldatix.callrecordercore.ServiceUtil;

public class WelcomeMessageFactory {
    private Context context;

    public WelcomeMessageFactory(Context context) {
        this.context = context;
    }

    public WelcomeMessage createMessage(int msgPriority) {
        WelcomeMessage msg = null;
        // The preferences are fetched on every call, although only case 40 reads them.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        switch(msgPriority) {
            case 50:
                ExpandableHeader blueTip = new ExpandableHeader(msgPriority,
                        context.getResources().getString(R.string.welcome_list_header_bluetooth),
                        context.getResources().getString(R.string.welcome_list_header_expand_bluetooth));
                // This flag key has no placeholders, so String.format returns it unchanged.
                blueTip.setFlagKey(String.format("bluetooth_message_flag"));
                msg = blueTip;
                break;
            case 1:
                ErrorHeader header = new ErrorHeader(msgPriority,
                        R.string.disabled_because_pro_is_also_installed,
                        R.string.pro_version);
                // getLaunchIntentForPackage returns null when that package is not installed. In
                // that case both the intent and the listener end up null, and clicking the link
                // does nothing.
                header.setClickIntent(context.getPackageManager().getLaunchIntentForPackage("com.raldatix.callrecorderpro"));
                msg = header;
                break;
            case 5:
                // No intent or listener is set here, so the caller must add one for the link to
                // act.
                msg = new ErrorHeader(msgPriority,
                        R.string.permission_missing_for_recording,
                        R.string.grant_permissions);
                break;
            case 30:
                WelcomeMessage multiDelMsg = new MultiselectHeader(msgPriority);
                // This is the only message built here as dismissible.
                multiDelMsg.setDismissible(true);
                msg = multiDelMsg;
                break;
            case 20:
                // Cases 20 and 10 share a title and a flag key, so they share one flag and one
                // display counter. They differ in the expanded text and in the screen the link
                // opens.
                ExpandableHeader batLearnMore = new ExpandableHeader(msgPriority,
                        context.getResources().getString(R.string.bat_optimization_msg_short),
                        context.getResources().getString(R.string.bat_optimization_msg_huawei));
                batLearnMore.setLevel(1);
                batLearnMore.setFlagKey("bat-optimization-message-visible");
                batLearnMore.setExpandAction(R.string.bat_optimization_msg_settings_link,
                        new Intent(android.provider.Settings.ACTION_SETTINGS));

                msg = batLearnMore;
                break;
            case 10:
                ExpandableHeader batMsg = new ExpandableHeader(msgPriority,
                        context.getResources().getString(R.string.bat_optimization_msg_short),
                        context.getResources().getString(R.string.bat_optimization_summary));

                batMsg.setLevel(1);
                batMsg.setFlagKey("bat-optimization-message-visible");
                batMsg.setExpandAction(R.string.running_settings,
                        new Intent(ServiceUtil.getRunningActivityIntent(context)));

                msg = batMsg;
                break;
            case 40:
                // The limit is stored as a string with a default of "100", and the same value is
                // inserted into both format strings.
                String maxRecLimit = pref.getString("inbox_max_rec_limit", "100");
                ExpandableHeader welcomeMsg = new ExpandableHeader(msgPriority,
                        String.format(context.getResources().getString(R.string.welcome_list_header_inbox_size), maxRecLimit),
                        String.format(context.getResources().getString(R.string.welcome_list_header_expand), maxRecLimit));
                // With RateKeys.welcomeHeaderIndex equal to 2, the flag key is "welcom_header2"
                // and its counter key is "welcom_header2-counter".
                welcomeMsg.setFlagKey(String.format("welcom_header%d", RateKeys.welcomeHeaderIndex));
                msg = welcomeMsg;
                break;
        }

        return msg;
    }
}
