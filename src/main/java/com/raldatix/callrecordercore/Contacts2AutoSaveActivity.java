/*
 * A contact list screen for the autosave list, built on AbsContactListActivity with the tag
 * "contacts_to_autosave". onCreate reloads the AutoSaveContactList instance when one already
 * exists and points the base class's contactsById at its map; loadContacts returns contacts from
 * the same list. A contact picked with request code 0 and RESULT_OK goes to handlePickedContact.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.raldatix.callrecorder.R;

import java.util.HashMap;

public class Contacts2AutoSaveActivity extends AbsContactListActivity {

    public Contacts2AutoSaveActivity() {
        super();
        this.tag = "contacts_to_autosave";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AutoSaveContactList.getInstance() != null) {
            AutoSaveContactList.getInstance(this).reload(this);
        }
        this.contactsById = AutoSaveContactList.getInstance(this).contacts;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.autoSaveContactsTitle);
        getMenuInflater().inflate(R.menu.contacts_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected HashMap<Long, RecordingInfo> loadContacts() {
        return AutoSaveContactList.getInstance(this).getContacts();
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
