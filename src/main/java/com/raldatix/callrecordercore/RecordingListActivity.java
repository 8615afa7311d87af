/*
 * Shows one recording list inside a RecordSource fragment, chosen by the intent action.
 * parseIntent maps the actions "inbox", "saved" and "history" to a list type and title, and
 * "history" also forwards the "phone-number" extra. onCreate then adds the fragment to the
 * container, and refreshUi forwards to it.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.raldatix.callrecorder.R;

public class RecordingListActivity extends BaseActivity {
    private String title;
    private int listType;
    private Bundle extras;

    private RecordSource listFragment;

    /**
     * finish only schedules closing. After a missing intent or action, onCreate still builds the
     * fragment with list type 0, a null title and null extras, and an unknown action does the same
     * without finishing.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            finish();
            return;
        }

        if (action.equals("history")) {
            listType = 2;
            title = "History";

            final String number = intent.getStringExtra("phone-number");
            // A missing number finishes the activity, but the bundle holding a null number is
            // still built and passed on.
            if (number == null)
                finish();

            extras = new Bundle();
            extras.putString("phone-number", number);
        } else if (action.equals("inbox")) {
            listType = 0;
            title = "Inbox";
        } else if (action.equals("saved")) {
            listType = 1;
            title = "Saved";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        parseIntent();

        listFragment = RecordSource.newInstance(listType, title, extras);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentContainer, listFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void refreshUi() {
        // listFragment is assigned only in onCreate, so this relies on onCreate having run.
        listFragment.refreshUi();
    }
}
