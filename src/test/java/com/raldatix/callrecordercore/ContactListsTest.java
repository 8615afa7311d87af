/*
 * Robolectric tests that the ignore-list and record-list screens show contacts served by
 * FakeContacts, add a contact when the picker returns its URI, and remove one through a dialog.
 * After each change the test checks what CallRecordingPolicy decides for the contacts' numbers.
 * Each test starts from setUp, which resets Singletons, installs the fake provider and fills it
 * with Ann and Bob. The list helper reads the screen's first ListView only after the main looper
 * has run its pending work.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import com.raldatix.callrecorder.MainScreenTest;
import com.raldatix.callrecorder.R;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lists of contacts to ignore and to record, and what the recording policy makes of them. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {
    Application app;

    @Before
    public void setUp() {
        // setUp runs before every test, so each test sees only Ann (id 11, 5552001) and Bob (id
        // 12, 5552002).
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        FakeContacts.install(app);
        FakeContacts.add(11, "key-ann", "Ann", "5552001");
        FakeContacts.add(12, "key-bob", "Bob", "5552002");
    }

    static ListView list(Activity screen) {
        // Idling the main looper runs the work posted to it before the adapter is read; without
        // this the count can be read too early.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first ListView that MainScreenTest.lists finds under the screen's content
        // view.
        return MainScreenTest.lists(screen.findViewById(R.id.content), new ArrayList<ListView>()).get(0);
    }

    boolean recorded(String number) {
        // Builds a new policy on each call and asks it about a call from number, with state 0 and
        // an empty notification state.
        return new CallRecordingPolicy(app, new RecordingsManager(app))
                .shouldRecordInState(0, number, RecordingNotificationManager.NotificationState.EMPTY);
    }

    @Test
    public void ignoreListShowsAddsAndRemovesContactsAndThePolicyFollows() {
        // Ann is ignored before the screen is built, so its list starts with exactly one row.
        IgnoredContactList.getInstance(app).add("key-ann");
        ActivityController<Contacts2IgnoreActivity> controller = Robolectric.buildActivity(Contacts2IgnoreActivity.class).setup();
        Contacts2IgnoreActivity screen = controller.get();
        assertEquals(1, list(screen).getAdapter().getCount());
        // The row's getPath carries the contact's display name.
        assertEquals("Ann", ((RecordingInfo) list(screen).getAdapter().getItem(0)).getPath());
        assertFalse(recorded("5552001"));
        assertTrue(recorded("5552002"));

        // Plays the picker result for contact 12; FakeContacts matches the two-segment contacts/12
        // path on the id column, giving Bob.
        screen.onActivityResult(0, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/12")));
        assertEquals(2, list(screen).getAdapter().getCount());
        assertFalse(recorded("5552002"));

        // The order of the two rows is not assumed, so Ann's position is looked up by name.
        int ann = ((RecordingInfo) list(screen).getAdapter().getItem(0)).getPath().equals("Ann") ? 0 : 1;
        shadowOf(list(screen)).performItemClick(ann);
        // The dialog's first item is the one this test expects to remove Ann.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertTrue(recorded("5552001"));
        // The stored contacts_to_ignore map must also drop to one entry, not just the adapter.
        assertEquals(1, new RecordingsManager(app, 2).getContactsMap("contacts_to_ignore").size());
    }

    @Test
    public void inContactsOnlyModeOnlyContactsOnTheRecordListAreRecorded() {
        // Sets default_mode to "1", the mode this test's name calls contacts-only.
        ServiceUtil.setStringPref(app, "default_mode", "1");
        Contacts2RecordActivity screen = Robolectric.buildActivity(Contacts2RecordActivity.class).setup().get();
        screen.onActivityResult(0, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/11")));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertTrue(recorded("5552001"));
        assertFalse(recorded("5552002"));
        // A number no fake contact has is not recorded in this mode either.
        assertFalse(recorded("5559999"));
    }
}
