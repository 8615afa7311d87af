/*
 * Shows the welcome text as a dialog over an otherwise empty activity. The OK button has no
 * listener of its own, so closing by the button or by cancelling both reach the single dismiss
 * listener. That listener lowers the what's-new flag and ends the activity, so the flag changes
 * whichever way the dialog is closed.
 */
package com.raldatix.callrecordercore.wizardpager.welcome;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;

/**
 * The welcome shown on the first start: what the app does. Closing it clears "whats_new", so it
 * shows once.
 */
public class WelcomeWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.welcome_text)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppSettings.setWhatsNew(WelcomeWizardActivity.this, false);
                        // Ties the activity's life to the dialog; without this a blank activity
                        // would stay on screen after OK.
                        finish();
                    }
                })
                .show();
    }
}
