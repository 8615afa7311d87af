/*
 * Robolectric tests over the Inbox and Saved pages of MainActivity, the per-number history list,
 * the recording details screen, the notification actions and the inbox size limit. store writes a
 * small wav file, adds it as an Inbox recording and back-dates its Date column through the
 * manager's database field. byId reads a recording back, or null once it is gone. page, rows,
 * titles and click find a page fragment, list its recordings, read the details rows and click one
 * by its string.
 */
package com.raldatix.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import com.raldatix.callrecorder.MainActivity;
import com.raldatix.callrecorder.MainScreenTest;
import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.SyncService;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The recording lists (Inbox, Saved, history) and the recording details screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndDetailsTest {
    /**
     * Holds the wav files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        AppSettings.setWhatsNew(app, false);
        AppSettings.setServiceRun(app, true);
    }

    /** Stores an Inbox recording of a file with some bytes, made daysAgo days ago. */
    int store(String number, long daysAgo) throws Exception {
        // The name includes daysAgo so one number can be stored twice on different days; newFile
        // throws if the file already exists.
        File file = tmp.newFile(number + "-" + daysAgo + ".wav");
        // Writes 100 zero bytes so the file is not empty.
        java.nio.file.Files.write(file.toPath(), new byte[100]);
        RecordingsManager db = new RecordingsManager(app, 1);
        int id = db.addRecording(number, file.getPath(), number, 0, "");
        ContentValues date = new ContentValues();
        // Back-dates the row; for daysAgo 3 the date becomes now minus 259,200,000 ms.
        date.put("Date", System.currentTimeMillis() - daysAgo * DAY);
        ((android.database.sqlite.SQLiteDatabase) org.robolectric.util.ReflectionHelpers.getField(db, "database"))
                .update("recordings", date, "Id = ?", new String[] {String.valueOf(id)});
        db.closeDatabase();
        return id;
    }

    static Recording byId(int id) {
        RecordingsManager db = new RecordingsManager(RuntimeEnvironment.getApplication(), 2);
        // Returns null for a recording that has been removed, which later assertions rely on.
        Recording r = db.getRecordingById(id);
        db.closeDatabase();
        return r;
    }

    static List<Recording> rows(ListView list) {
        List<Recording> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((Recording) list.getAdapter().getItem(i));
        return rows;
    }

    static RecordSource page(MainActivity main, int index) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Matches the fragment whose "type" argument equals index (0 is used as Inbox, 1 as
        // Saved), or returns null when none does.
        for (Fragment f : fragments) if (f.getArguments().getInt("type") == index) return (RecordSource) f;
        return null;
    }

    @Test
    public void inboxListsNewestFirstUnderDayHeadersAndSearchNarrowsIt() throws Exception {
        // Stored oldest first, so the newest-first order must come from the list itself.
        int older = store("5550101", 3);
        int yesterday = store("5550102", 1);
        int today = store("5550103", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecordSource inbox = page(main, 0);
        ListView list = MainScreenTest.lists(inbox.getView(), new ArrayList<ListView>()).get(0);
        List<Recording> rows = rows(list);
        assertEquals(today, rows.get(0).getRecordingId());
        assertEquals(yesterday, rows.get(1).getRecordingId());
        assertEquals(older, rows.get(2).getRecordingId());
        // Measure and layout create the child views that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The first row (today) shows no day header, and the second starts the "yesterday" group.
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.recordHeader).getVisibility());
        assertEquals(app.getString(R.string.yesterday),
                ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.recordHeader)).getText().toString());

        // Filtering by one number leaves only that recording.
        inbox.filter("5550102");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(yesterday, rows(list).get(0).getRecordingId());
    }

    @Test
    public void theWidgetSearchOpensTheSearchOnSaved() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the widget's search action to the activity that is already running.
        controller.newIntent(new Intent("com.callrecorder.widget.search.saved"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the Saved page's private searchItem to see whether search was expanded.
        android.view.MenuItem search = org.robolectric.util.ReflectionHelpers.getField(page(controller.get(), 1), "searchItem");
        assertTrue(search.isActionViewExpanded());

        // from the widget while the app is not running
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, new Intent("com.callrecorder.widget.search.saved")).setup().get();
        // The same action as the launch intent must also open search on a cold start.
        shadowOf(Looper.getMainLooper()).idle();
        search = org.robolectric.util.ReflectionHelpers.getField(page(cold, 1), "searchItem");
        assertTrue(search.isActionViewExpanded());
    }

    @Test
    public void multiSelectSavesToSavedAndDeletesFileAndRow() throws Exception {
        int keep = store("5550201", 0);
        int drop = store("5550202", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecordSource inbox = page(main, 0);
        ListView list = MainScreenTest.lists(inbox.getView(), new ArrayList<ListView>()).get(0);
        // Checks whichever row holds keep, because both were stored with the same date.
        list.setItemChecked(rows(list).get(0).getRecordingId() == keep ? 0 : 1, true);
        // Selection action 1 is the one this test expects to move the row to Saved.
        inbox.applyToSelection(1);
        ((android.view.ActionMode) org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode")).finish();
        // The test takes isIncoming as the mark of a saved recording, and the Inbox keeps one row.
        assertTrue(byId(keep).isIncoming());
        assertEquals(1, list.getAdapter().getCount());

        // The path is read now, because byId returns null once the row is deleted.
        File dropped = new File(byId(drop).getFilePath());
        list.setItemChecked(0, true);
        // Action 2 deletes; the removal itself happens in SyncService.
        inbox.applyToSelection(2);
        // Skips started services until one carries action 4, then runs that one; the row and file
        // are gone only afterwards.
        Intent sync = shadowOf(app).getNextStartedService();
        while (sync != null && sync.getIntExtra("action", 0) != 4) {
            sync = shadowOf(app).getNextStartedService();
        }
        MainScreenTest.runIntentService(SyncService.class, sync);
        assertNull(byId(drop));
        assertFalse(dropped.exists());
    }

    @Test
    public void historyListsOnlyOneNumbersCallsAndItsDetailsOfferNoHistoryRow() throws Exception {
        // Two calls from 5550301 and one from another number, so the history must show exactly
        // two.
        store("5550301", 0);
        store("5550302", 0);
        store("5550301", 1);
        // The history action plus the phone-number extra choose which number's calls are listed.
        Intent history = new Intent(app, com.raldatix.callrecorder.RecordingListActivity.class)
                .setAction("history").putExtra("phone-number", "5550301");
        RecordingListActivity activity = Robolectric.buildActivity(com.raldatix.callrecorder.RecordingListActivity.class, history).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MainScreenTest.lists(activity.findViewById(R.id.fragmentContainer), new ArrayList<ListView>()).get(0);
        assertEquals(2, list.getAdapter().getCount());
        for (Recording r : rows(list)) assertEquals("5550301", r.getContactKey());
        assertEquals("History", ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // Clicking a history row opens details tagged called_from "history", and that screen
        // offers no calls-history row.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("history", details.getStringExtra("called_from"));
        RecordingDetailsActivity screen = Robolectric.buildActivity(RecordingDetailsActivity.class, details).setup().get();
        assertFalse(titles(screen).contains(app.getString(R.string.callsHistory)));
    }

    public static List<String> titles(RecordingDetailsActivity screen) {
        // Idles the looper first so the adapter is filled, then collects each row's toString.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MainScreenTest.lists(screen.findViewById(R.id.content), new ArrayList<ListView>()).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    public static void click(RecordingDetailsActivity screen, int title) {
        ListView list = MainScreenTest.lists(screen.findViewById(R.id.content), new ArrayList<ListView>()).get(0);
        // indexOf gives -1 when the row is missing; the assertion message names the string that
        // was looked for.
        int position = titles(screen).indexOf(screen.getString(title));
        assertTrue(screen.getString(title), position >= 0);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    RecordingDetailsActivity details(int id) {
        // Builds the intent from the stored recording, so id must exist.
        Intent intent = RecordingDetailsActivity.createIntent(app, byId(id));
        return Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void detailsSaveMovesTheRecordingToSaved() throws Exception {
        int id = store("5550401", 0);
        RecordingDetailsActivity screen = details(id);
        click(screen, R.string.save);
        assertTrue(byId(id).isIncoming());
        // Saving also finishes the details screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailsDeleteAsksFirstThenMarksTheRecordingForDeletion() throws Exception {
        int id = store("5550501", 0);
        RecordingDetailsActivity screen = details(id);
        click(screen, R.string.delete);
        // Nothing changes until the confirm dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // State 6 is the value this test's name calls marked for deletion.
        assertEquals(6, byId(id).getState());
    }

    @Test
    public void detailsNoteRowOpensTheNotesOfThisRecording() throws Exception {
        int id = store("5550601", 0);
        RecordingDetailsActivity screen = details(id);
        click(screen, R.string.rec_detail_edit_comment);
        Intent notes = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), notes.getComponent().getClassName());
        // The notes screen gets this recording's id as its "id" extra.
        assertEquals(id, notes.getIntExtra("id", -1));
    }

    @Test
    public void detailsIgnoreRowPutsTheContactOnTheIgnoreList() throws Exception {
        FakeContacts.install(app);
        // Contact 9 shares the recording's number, so the details screen can resolve the contact.
        FakeContacts.add(9, "key-bob", "Bob", "5550701");
        int id = store("5550701", 0);
        RecordingDetailsActivity screen = details(id);
        click(screen, R.string.rec_detail_ignore_list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ignore list holds the contact id 9, and the row then turns into
        // remove-from-ignore-list.
        assertTrue(IgnoredContactList.getInstance(app).contains(9));
        assertTrue(titles(screen).contains(app.getString(R.string.rec_detail_remove_from_ignore_list)));
    }

    @Test
    public void notificationActionsSaveTheRecordingAndStoreAVoiceNote() throws Exception {
        int id = store("5550801", 0);
        // Action 5 with rec-id is the notification action that saves the recording.
        MainScreenTest.runIntentService(UtilsIntentService.class,
                new Intent(app, UtilsIntentService.class).putExtra("action", 5).putExtra("rec-id", id));
        assertTrue(byId(id).isIncoming());

        // Action 9 plus a RemoteInput result under extra_voice_note stands for a reply typed on
        // the notification.
        Intent reply = new Intent(app, UtilsIntentService.class).putExtra("action", 9).putExtra("id", id);
        android.os.Bundle results = new android.os.Bundle();
        results.putCharSequence("extra_voice_note", "call the bank back");
        android.support.v4.app.RemoteInput.addResultsToIntent(new android.support.v4.app.RemoteInput[] {
                new android.support.v4.app.RemoteInput.Builder("extra_voice_note").build()}, reply, results);
        MainScreenTest.runIntentService(UtilsIntentService.class, reply);
        // The voice note is stored as the recording's alternate name.
        assertEquals("call the bank back", byId(id).getAlternateName());
    }

    @Test
    public void theInboxKeepsOnlyTheNewestRecordingsUpToItsLimit() throws Exception {
        // Caps the Inbox at two recordings.
        ServiceUtil.setStringPref(app, "inbox_max_rec_limit", "2");
        int oldest = store("5550901", 2);
        // The path is taken before the third store, which is expected to remove this row.
        File oldestFile = new File(byId(oldest).getFilePath());
        store("5550902", 1);
        store("5550903", 0);
        RecordingsManager db = new RecordingsManager(app, 1);
        // After three stores only two Inbox rows remain, and the oldest row and its file are both
        // gone.
        assertEquals(2, db.getInboxRecordings().size());
        db.closeDatabase();
        assertNull(byId(oldest));
        assertFalse(oldestFile.exists());
    }
}
