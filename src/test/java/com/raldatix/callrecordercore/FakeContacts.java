/*
 * A ContentProvider registered under the com.android.contacts authority that answers queries from
 * a static in-memory list filled by the tests. query picks the matching rule from the URI path,
 * then builds each row in the order of the requested columns. Call install before add, because
 * install clears the list.
 */
package com.raldatix.callrecordercore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/**
 * The phone's contacts, as far as the app asks them: by number (phone lookup), by lookup key or id,
 * and the numbers of a lookup key. Contacts are added by the tests.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Static, so rows added by the tests reach the provider instance Robolectric creates; each
     * entry is id, lookup key, name, number, all as strings.
     */
    static final List<String[]> contacts = new ArrayList<>(); // id, lookup key, name, number

    /** Registers the provider and grants the contacts permission. */
    static void install(android.app.Application app) {
        // Clearing first keeps contacts added by an earlier test out of this one.
        contacts.clear();
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        // Grants READ_CONTACTS to the application.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
    }

    static void add(long id, String key, String name, String number) {
        // The id is stored as text because query compares it with a URI path segment.
        contacts.add(new String[] {String.valueOf(id), key, name, number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // With no projection, it returns these five columns.
        String[] columns = projection != null ? projection : new String[] {"_id", "lookup", "display_name", "data1", "has_phone_number"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] c : contacts) {
            // phone_lookup/<n> matches the number exactly, contacts/lookup/<key>/… matches segment
            // 2 against the key, and contacts/<id> matches the id. Any other path matches the
            // first selection argument against the key. Example: contacts/12 has two segments, so
            // "12" is compared with the id.
            boolean match = path.get(0).equals("phone_lookup") ? c[3].equals(path.get(1))
                    : path.get(0).equals("contacts") && path.size() > 2 && path.get(1).equals("lookup") ? c[1].equals(path.get(2))
                    : path.get(0).equals("contacts") && path.size() == 2 ? c[0].equals(path.get(1))
                    : args != null && args.length > 0 && c[1].equals(args[0]);
            if (!match) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Each requested column is filled from the entry, has_phone_number is 0 for an
                // empty number and 1 otherwise, and any unknown column is null.
                row[i] = columns[i].equals("_id") ? c[0] : columns[i].equals("lookup") ? c[1]
                        : columns[i].equals("display_name") ? c[2] : columns[i].equals("data1") ? c[3]
                        : columns[i].equals("has_phone_number") ? (c[3].isEmpty() ? 0 : 1) : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * The provider does nothing else: getType and insert return null, delete and update return 0.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
