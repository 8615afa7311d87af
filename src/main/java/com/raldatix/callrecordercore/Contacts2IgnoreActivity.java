/*
 * A contact list screen for ignored contacts, using AbsContactListActivity with the tag
 * "contacts_to_ignore". In onCreate it reloads the IgnoredContactList instance when one exists,
 * then points contactsById at that list's contacts map, and loadContacts reads from the same list.
 * A contact picked with request code 0 and a RESULT_OK result goes to handlePickedContact.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.raldatix.callrecorder.R;

import java.util.HashMap;

public class Contacts2IgnoreActivity extends AbsContactListActivity {

    public Contacts2IgnoreActivity() {
        super();
        this.tag = "contacts_to_ignore";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (IgnoredContactList.getInstance() != null) {
            IgnoredContactList.getInstance(this).reload(this);
        }
        this.contactsById = IgnoredContactList.getInstance(this).contacts;
    }

    @Override
    protected HashMap<Long, RecordingInfo> loadContacts() {
        return IgnoredContactList.getInstance(this).getContacts();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.ignoreContactsTitle);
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
