/*
 * Hosts a list fragment of contacts that a subclass loads, lets the user add a contact through the
 * system contact picker, and offers per-row actions through a choice dialog. onCreate builds the
 * layout, the list fragment and the RecordingsManager. setupViews then loads the list, wires row
 * clicks and creates the recorder controls presenter, which onResume, onPause and onDestroy later
 * use. Each reload calls the subclass's loadContacts, rebuilds the adapter and broadcasts a local
 * intent. Picked contacts reach the database through tryImportContact and saveContact, and row
 * action 0 goes through saveContactWithId; both paths end in a reload.
 */
package com.raldatix.callrecordercore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base activity for screens that display and manage a list of contacts.
 */
public abstract class AbsContactListActivity extends AppCompatActivity implements InboxHost {

    @Override
    public void onInboxStarted() {
        setupViews();
    }
    /**
     * Added in onCreate, but its list view and adapter are usable only after the fragment's views
     * exist, which is why setupViews is a separate call.
     */
    protected InboxFragment listFragment;
    /**
     * Opened and closed around each write in saveContact and saveContactWithId.
     */
    protected RecordingsManager dbHelper;
    /**
     * Labels for the row-click choice dialog; indexes 0 and 1 map to the actions handled in
     * ItemActionListener.
     */
    protected String[] itemLabels;
    private ArrayList<RecordingInfo> contacts;
    private ContactAdapter adapter;
    private Resources resources = null;
    /**
     * Created once in setupViews, then refreshed on resume, reset on pause and hidden on
     * destroy, so setupViews must have run before those callbacks reach it.
     */
    private RecorderControls presenter = null;
    /**
     * Passed to every RecordingsManager write; it stays empty unless a subclass assigns it.
     */
    protected String tag = "";
    /**
     * Passed with tag to RecordingsManager writes; collectContacts keeps the map it loads in a
     * local variable, not here.
     */
    protected HashMap<Long, RecordingInfo> contactsById;

    @Override
    public void onCreate(Bundle icicle) {
        // The theme is applied before super.onCreate so the activity's views inflate with it.
        ServiceUtil.applyTheme(this);

        super.onCreate(icicle);

        this.resources = getResources();
        this.setContentView(R.layout.activity);
        ServiceUtil.applyToolbarStyle(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The fragment is added without a back-stack entry; reloadContacts fills its list later.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        listFragment = new InboxFragment();
        transaction.add(R.id.content, listFragment);
        transaction.commit();

        dbHelper = new RecordingsManager(this);

        itemLabels = resources.getStringArray(R.array.contact_item_actions);
    }

    /**
     * This method should be called when views is created
     */
    public void setupViews() {
        // Loads data first so the adapter exists before the click listener reads items from it.
        reloadContacts();

        listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the fragment's current adapter, so after a reload the position maps
                // into the new list.
                RecordingInfo item = (RecordingInfo) listFragment
                        .getListAdapter().getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(AbsContactListActivity.this);
                builder.setTitle(resources.getString(R.string.select));
                // The clicked row's name is handed over as the lookup key and its time as
                // contactId.
                builder.setItems(itemLabels, new ItemActionListener(item.getName(), item.getTime()));
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The guard keeps a repeated setupViews call from creating a second presenter.
        if (presenter == null) {
            presenter = ControlsFactory.createForActivity(this, settings, (ViewGroup) findViewById(R.id.ics_linear_layout_contact));
            presenter.show();
        }
    }

    protected void openContact(String key) {
        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
        // Builds a contacts lookup URI with the key appended as its last path segment.
        contactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key));
        ServiceUtil.startActivitySafely(this, contactIntent, "AbsContactListActivity");
    }

    // menu items handling <-------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // App-specific
            case R.id.addContact:
                // Request code 0 identifies this pick in the activity's result callback.
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(pickContactIntent, 0);
                break;
        }
        // Both handled ids still reach the superclass, so its return value is used even after
        // finishing or launching the picker.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        presenter.hide();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        presenter.reset();
        super.onPause();
    }

    /**
     * Reload contacts list from DB, may be useful if you want to refresh
     * contacts list if you are sure that it has been changed
     */
    public void reloadContacts() {
        // Id 0 makes onCreateDialog build a non-cancelable progress dialog; loading runs
        // synchronously between show and dismiss.
        this.showDialog(0);
        contacts = collectContacts();
        adapter = new ContactAdapter(this, R.layout.recording, contacts);
        listFragment.setListAdapter(adapter);
        this.dismissDialog(0);
        Intent intent = new Intent();
        // Components registered for this local action learn that the list was rebuilt.
        intent.setAction("appstar.callrecorder.custom.intent.CONTACTS.LIST");
        ServiceUtil.sendLocalBroadcast(getBaseContext(), intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pDialog;
        // Only id 0 is supported; any other id yields null.
        switch (id) {
            case 0:
                pDialog = new ProgressDialog(this);
                pDialog.setCancelable(false);
                pDialog.setMessage(resources.getString(R.string.loading_please_wait) + "...");
                break;
            default:
                pDialog = null;
        }
        return pDialog;
    }

    @Override
    protected void onResume() {
        RecordingNotificationManager.getInstance(this).clearCallNotification();
        presenter.refresh();
        super.onResume();
        // Reloads after super.onResume so that entries changed while paused are shown.
        reloadContacts();
    }

    /**
     * Save contact with contactKey into DB
     *
     * @param contactKey String key
     */
    protected void saveContact(String contactKey) {
        // Passes tag, contactsById and the key to addContactKey between opening and closing the
        // writable database; the list is not reloaded here.
        dbHelper.openWritableDatabase();
        dbHelper.addContactKey(tag, contactsById, contactKey);
        dbHelper.closeDatabase();
    }

    /**
     * Passes the contact to the DB helper and reloads the contacts list.
     * @param contactKey
     * @param contactId
     */
    protected void saveContactWithId(String contactKey, long contactId) {
        dbHelper.openWritableDatabase();
        // The helper's removeContactKey receives both key and id; the reload afterwards rebuilds
        // the list from loadContacts.
        dbHelper.removeContactKey(tag, contactsById, contactKey, contactId);
        dbHelper.closeDatabase();
        reloadContacts();
    }

    protected void handlePickedContact(Intent data) {
        // False means either no contacts permission or a contact without a phone number, and both
        // cases show the dialog.
        final boolean hasOpenContact = tryImportContact(data);
        if (!hasOpenContact) {
            // Posted to the UI thread so the dialog fragment is shown there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NoPhoneNumberDialog().show(getSupportFragmentManager(), "no-phone");
                }
            });
        }
    }

    protected boolean tryImportContact(Intent data) {
        boolean hasOpenContact = false;
        if (PermissionChecker.hasContactsPermission(this)) {
            // Queries the URI returned by the picker, with all columns and no selection.
            Cursor primaryCursor = getContentResolver().query(
                    data.getData(), null, null, null, null);

            // An empty cursor skips the import but still counts as success, so no dialog is shown.
            if (primaryCursor.moveToNext()) {
                String contactKey = primaryCursor.getString(primaryCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                int hasPhoneNumber = primaryCursor.getInt(primaryCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                Log.d("AbsContactListActivity", hasPhoneNumber > 0 ? "Has phone number" : "NO PHONR NUMBER!!!!!!");
                // Only contacts with at least one number are saved; for example, HAS_PHONE_NUMBER
                // 0 returns false and triggers the dialog.
                if (hasPhoneNumber > 0) {
                    // The finally close runs even if saveContact throws, and saveContact itself
                    // opens and closes the database again.
                    try {
                        dbHelper.openWritableDatabase();
                        saveContact(contactKey);
                    } finally {
                        dbHelper.closeDatabase();
                    }
                    reloadContacts();
                } else {
                    // Closed here because the early return skips the close below.
                    primaryCursor.close();
                    return false;
                }
            }
            primaryCursor.close();
            hasOpenContact = true;
        }
        return hasOpenContact; // If no phone number display NoPhoneNumberDialog
    }

    /**
     * Prepare list of contacts via {@link #loadContacts()} method and
     * return array of contacts.
     * Subclasses must implement {@link #loadContacts()} method
     * and any methods necessary to loadContacts contacts into ArrayList
     *
     * @return list of contacts
     */
    protected ArrayList<RecordingInfo> collectContacts() {
        ArrayList<RecordingInfo> contacts = new ArrayList<RecordingInfo>();

        // The subclass decides which contacts appear, keyed by id.
        HashMap<Long, RecordingInfo> contactsById = loadContacts();

        // Copies the map's values into a list; the order follows HashMap iteration, not id or
        // name.
        for(RecordingInfo ci: contactsById.values()) {
            contacts.add(ci);
        }

        return contacts;
    }

    /**
     * Returns the contacts to display as a hash map keyed by id.
     * @return map of contacts
     */
    protected abstract HashMap<Long, RecordingInfo> loadContacts();

    /**
     * Shown by handlePickedContact; its only button just dismisses it.
     */
    public static class NoPhoneNumberDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.contact_has_no_phone_number)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // do nothing
                        }
                    });
            return builder.create();
        }
    }

    // contact click menu handler<----
    private class ItemActionListener implements DialogInterface.OnClickListener {
        /**
         * Lookup key used both for saving and for opening the contact.
         */
        private String lookup;
        private long contactId;

        public ItemActionListener(String lookup, long contactId) {
            this.lookup = lookup;
            this.contactId = contactId;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // Item 0 saves through saveContactWithId and then dismisses. Item 1 opens the contact
            // and falls through to default, which cancels the dialog, as it does for any other
            // index.
            switch (item) {
                case 0:
                    saveContactWithId(lookup, contactId);
                    dialog.dismiss();
                    break;
                case 1:
                    openContact(lookup);
                default:
                    dialog.cancel();
            }
        }
    }
}
