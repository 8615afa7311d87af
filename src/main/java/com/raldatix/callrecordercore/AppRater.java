/*
 * Decides when to ask the user to rate the app and shows a small dialog for it, steering later
 * prompts through integers kept in the default shared preferences. promptIfNeeded stores the
 * resources and preferences in static fields and opens the dialog once rate_counter reaches
 * rate_counter_threshold; rate_counter is only read here. Each dialog choice then rewrites the
 * threshold, either moving it further ahead of the current counter or setting it to 100010, far
 * past the default of 400. A third key, rate_notnx_counter, counts how often "no thanks" was
 * chosen.
 */
package com.raldatix.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldatix.callrecorder.R;

public class AppRater {

    //global variables
    private static Resources resources = null;
    private static SharedPreferences prefs = null;

    public static void promptIfNeeded(Context context) {

        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // With both keys absent the counter is 0 and the threshold 400, so no prompt appears until
        // something else raises rate_counter to 400.
        int counter = prefs.getInt("rate_counter", 0);
        int threshold = prefs.getInt("rate_counter_threshold", 400);
        if (counter >= threshold) {
            showRateDialog(context, editor);
        }
    }

    /**
     * The editor is captured by every listener; all of them except "no thanks" skip their writes
     * when it is null.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(AppSettings.isProVariant ? R.string.app_rater_rate_pro : R.string.app_rater_rate);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(AppSettings.isProVariant ? R.string.if_you_enjoy_using_pro : R.string.if_you_enjoy_using);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button rateButton = new Button(context);
        rateButton.setText(AppSettings.isProVariant ? R.string.app_rater_rate_pro : R.string.app_rater_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Rate now
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.getPackageName(context)));
                ServiceUtil.startActivitySafely(context, intent, "AppRater");
                // Setting the threshold to 100010 keeps the prompt away unless the counter ever
                // climbs that high.
                if (editor != null) {
                    //user rated. stop prompting.
                    editor.putInt("rate_counter_threshold", 100010);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        Button laterButton = new Button(context);
        laterButton.setText(resources.getString(R.string.app_rater_remind_me_later));
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remind me later
                if (editor != null) {
                    //keep prompting.
                    int newThreshold = prefs.getInt("rate_counter", 400) + 200;
                    // The next prompt comes 200 counts after the current one, e.g. counter 450
                    // gives threshold 650; if rate_counter is missing, 400 is used, giving 600.
                    editor.putInt("rate_counter_threshold", newThreshold);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        Button noThanksButton = new Button(context);
        noThanksButton.setText(resources.getString(R.string.app_rater_no_thanks));
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //no thanks.
                if (editor != null) {
                    // Starts at 1 when unset. The first two refusals store 2 and then 3 and move
                    // the threshold 1000 past the counter; the third refusal reads 3 and sets the
                    // threshold to 100010.
                    int notNxCounter = prefs.getInt("rate_notnx_counter", 1);
                    //if "no thanks" is clicked 3 times, then we stop nagging the user
                    if (notNxCounter >= 3)
                        editor.putInt("rate_counter_threshold", 100010);
                    else {
                        //keep prompting, but much later.
                        editor.putInt("rate_counter_threshold", prefs.getInt("rate_counter", 400) + 1000);
                        editor.putInt("rate_notnx_counter", notNxCounter + 1);
                    }
                }
                editor.commit();
                dialog.dismiss();
            }
        });
        ll.addView(noThanksButton);

        dialog.setContentView(ll);
        // Backing out of the dialog counts as "remind me later" and adds 200 to the counter, while
        // the buttons close it with dismiss, which does not trigger this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //cancelling will mean user wants to be reminded again later.
                if (editor != null) {
                    //keep prompting, but after a while.
                    int newThreshold = prefs.getInt("rate_counter", 400) + 200;
                    editor.putInt("rate_counter_threshold", newThreshold);
                    editor.commit();
                }
            }
        });
        dialog.show();
    }

}
