/*
 * A contact list screen for the contacts to record, based on AbsContactListActivity with the tag
 * "contacts_to_record". onCreate reloads the RecordContactList instance if one already exists and
 * shares its contacts map with the base class through contactsById. loadContacts reads the same
 * list, and a pick returned with request code 0 and RESULT_OK goes to handlePickedContact.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.raldatix.callrecorder.R;

import java.util.HashMap;

public class Contacts2RecordActivity extends AbsContactListActivity {

    public Contacts2RecordActivity() {
        super();
        this.tag = "contacts_to_record";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (RecordContactList.getInstance() != null) {
            RecordContactList.getInstance(this).reload(this);
        }
        this.contactsById = RecordContactList.getInstance(this).contacts;
    }

    @Override
    protected HashMap<Long, RecordingInfo> loadContacts() {
        return RecordContactList.getInstance(this).getContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.recordContactsTitle);
        getMenuInflater().inflate(R.menu.contacts_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    handlePickedContact(data);
                }
                break;
        }
    }
}
