package com.raldatix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import com.raldatix.callrecordercore.RecordingsManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static List<ListView> lists(android.view.View root, List<ListView> found) {
        if (root instanceof ListView) found.add((ListView) root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) lists(group.getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void launcherListsStoredRecordingsUnderInboxAndSavedAndWidgetIntentPicksThePage() {
        RecordingsManager db = new RecordingsManager(RuntimeEnvironment.getApplication(), 1);
        db.addRecording("5550001", "/sdcard/CallRecordings/2026-12-18/a.amr", "5550001", 0, "");
        int saved = db.addRecording("5550002", "/sdcard/CallRecordings/2026-12-18/b.amr", "5550002", 1, "");
        db.addRecording("5550003", "/sdcard/CallRecordings/2026-12-18/c.amr", "5550003", 0, "");
        db.setSavedStatus(saved);
        db.closeDatabase();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        List<ListView> pages = lists(activity.findViewById(R.id.viewPager), new ArrayList<ListView>());
        assertEquals(2, pages.size());
        assertEquals(2, pages.get(0).getAdapter().getCount());
        assertEquals(1, pages.get(1).getAdapter().getCount());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        controller.newIntent(new Intent("com.callrecorder.widget.saved"));
        assertEquals(1, pager.getCurrentItem());
        controller.newIntent(new Intent("com.callrecorder.widget.inbox"));
        assertEquals(0, pager.getCurrentItem());
    }
}
