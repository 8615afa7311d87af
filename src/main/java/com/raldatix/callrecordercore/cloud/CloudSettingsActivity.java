/*
 * Builds a one-column settings screen in code for a single cloud account and keeps one
 * CloudService for it: Google Drive when the launching intent carries the GDRIVE action, Dropbox
 * otherwise. Sign-in can end by two routes. Dropbox is picked up in onResume once the service
 * reports itself authenticated. Drive arrives in onActivityResult and then the authenticate
 * callback. Both routes meet in signedIn, which writes the type through CloudServiceFactory and
 * then calls sync. showStatus reads that stored type back, so the screen reports signed in only
 * for the service whose type is stored.
 */
package com.raldatix.callrecordercore.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.ServiceUtil;

import java.util.Date;

/**
 * Cloud settings of Dropbox (action ...cloud.DROPBOX) or Google Drive (...cloud.GDRIVE): sign in,
 * sign out, sync now and sync over Wi-Fi only. A completed sign-in records the service type and starts a full sync;
 * signing out clears the type.
 */
public class CloudSettingsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent action. Every later branch casts service to
     * DriveCloudService only when this is true, so it must always agree with the class chosen on
     * the next lines.
     */
    private boolean drive;
    /** Set while a sign-in that returns to this screen is under way. */
    private boolean signingIn;
    private CloudService service;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action, or none at all, falls through to Dropbox.
        drive = "com.raldatix.audiorecorder.cloud.GDRIVE".equals(getIntent().getAction());
        service = drive ? new DriveCloudService(this) : new DropboxService(this);
        // Runs before any button exists, so no click can reach a service that has not been
        // initialized.
        service.initialize();
        setTitle(drive ? R.string.gdrive : R.string.dropbox);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        root.addView(status);
        root.addView(button(R.string.sign_in, new View.OnClickListener() {
            public void onClick(View v) { signIn(); }
        }));
        root.addView(button(R.string.sign_out, new View.OnClickListener() {
            public void onClick(View v) { signOut(); }
        }));
        root.addView(button(R.string.sync_now, new View.OnClickListener() {
            public void onClick(View v) { sync(); }
        }));
        CheckBox wifiOnly = new CheckBox(this);
        wifiOnly.setText(R.string.sync_wifi_only);
        wifiOnly.setChecked(AppSettings.getSyncCloudWifiOnly(this));
        wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.setSyncCloudWifiOnly(CloudSettingsActivity.this, checked);
            }
        });
        root.addView(wifiOnly);
        setContentView(root);
        // A caller can pass the boolean extra "auto-login" to begin signing in as soon as the
        // screen is built, without a tap.
        if (getIntent().getBooleanExtra("auto-login", false)) {
            signIn();
        }
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void signIn() {
        // Raised before the service's flow starts so that the next onResume can tell a return from
        // sign-in apart from an ordinary resume. onResume lowers it every time.
        signingIn = true;
        if (drive) {
            ((DriveCloudService) service).getCredential();
        }
        service.startSignIn();
    }

    private void signOut() {
        // After the cache is cleared the stored type becomes -1. That value equals neither 0 nor
        // 1, so showStatus reports signed out on both screens.
        service.clearCache();
        if (drive) {
            ((DriveCloudService) service).setAuthenticated(false);
        }
        new CloudServiceFactory(this).setServiceType(-1);
        showStatus();
    }

    private void sync() {
        // SyncService reads the int extra "action", and 5 is the value this screen sends for every
        // sync request.
        startService(new Intent(this, SyncService.class).putExtra("action", 5));
    }

    private void signedIn() {
        // Writes 1 for Drive or 0 for Dropbox, the same values showStatus compares against, and
        // only then starts the sync.
        new CloudServiceFactory(this).setServiceType(drive ? 1 : 0);
        sync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only Dropbox is checked here, because Drive completes through onActivityResult instead.
        // Requiring signingIn keeps an account that was already authenticated from storing the
        // type and syncing again on every resume.
        if (!drive && signingIn && service.isAuthenticated()) {
            signedIn();
        }
        signingIn = false;
        showStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drive handles only successful results with request code 0 or 2. Code 0 takes the account
        // name from the returned "authAccount" extra, and code 2 takes it from the saved
        // "gdrive-account-name" preference.
        if (drive && resultCode == RESULT_OK && (requestCode == 0 || requestCode == 2)) {
            String account = requestCode == 0 ? data.getStringExtra("authAccount")
                    : ServiceUtil.getStringPref(this, "gdrive-account-name", null);
            ((DriveCloudService) service).authenticate(account, new CloudCallback() {
                public void onCompleted() {
                    signedIn();
                    // The TextView is changed through runOnUiThread because views must be touched
                    // on the main thread, and the callback is not assumed to run there.
                    runOnUiThread(new Runnable() { public void run() { showStatus(); } });
                }
                // A cancelled or failed authentication leaves the stored type and the status text
                // as they were.
                public void onCancelled() {}
                public void onFailed(String error) {}
            });
        }
    }

    private void showStatus() {
        // Example: the Dropbox screen with stored type 1 shows signed out even while Dropbox is
        // still signed in, because the type must be 0.
        boolean on = new CloudServiceFactory(this).getServiceType() == (drive ? 1 : 0) && service.isSignedIn();
        // A null time selects the plain signed-in text; otherwise the date becomes the format
        // argument of signed_in_last_sync.
        Date lastSync = AppSettings.getLastSyncTime(this);
        status.setText(!on ? getString(R.string.signed_out)
                : lastSync == null ? getString(R.string.signed_in) : getString(R.string.signed_in_last_sync, lastSync));
    }
}
