/*
 * Stand-in for the Google account picker (a sign-in service of the phone, not rebuilt here): it
 * hands back at once the first Google account on the device, or the one set in "gdrive.account"
 * (a system property), as the extra "authAccount".
 */
package com.raldatix.callrecordercore.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountSelectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String name = System.getProperty("gdrive.account", accounts.length > 0 ? accounts[0].name : "user@example.com");
        setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        finish();
    }
}
