/*
 * Builds the home-screen widget. For each widget id it wires three click targets to the activity
 * AppSettings.mainActivityClass, each with its own action, and pushes the resulting RemoteViews
 * through the AppWidgetManager. Afterwards it starts UtilsIntentService with an integer "action" extra of
 * 1. AppSettings.initForCurrentApp must run first, because both the launched class and the widget
 * layout are read from AppSettings.
 */
package com.raldatix.callrecordercore.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.UtilsIntentService;

/**
 * Classes that extend AppWidgetProvider should also override onUpdate()
 */
public class RecorderWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctxt, AppWidgetManager mgr, int[] appWidgetIds) {
        RemoteViews updateViews;

        int count = appWidgetIds.length;

        AppSettings.initForCurrentApp(ctxt);

        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            Intent inboxIntent = new Intent(ctxt, AppSettings.mainActivityClass);
            inboxIntent.setAction("com.callrecorder.widget.inbox");
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras instead
            // of creating a second one, so repeated widget updates do not pile up intents.
            PendingIntent inbox = PendingIntent.getActivity(ctxt, 0, inboxIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent savedIntent = new Intent(ctxt, AppSettings.mainActivityClass);
            savedIntent.setAction("com.callrecorder.widget.saved");
            PendingIntent save = PendingIntent.getActivity(ctxt, 1, savedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent searchIntent = new Intent(ctxt, AppSettings.mainActivityClass);
            searchIntent.setAction("com.callrecorder.widget.search.saved");
            PendingIntent search = PendingIntent.getActivity(ctxt, 2, searchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews = new RemoteViews(
                    ctxt.getPackageName(),
                    AppSettings.widgetLayout
            );

            updateViews.setOnClickPendingIntent(R.id.widgetSearchIcon, search);
            updateViews.setOnClickPendingIntent(R.id.widgetInboxText, inbox);
            updateViews.setOnClickPendingIntent(R.id.widgetSavedText, save);
            // The app icon and the inbox text share the same PendingIntent, so both taps open the
            // same screen.
            updateViews.setOnClickPendingIntent(R.id.widgetIcon, inbox);

            mgr.updateAppWidget(widgetId, updateViews);
        }

        // Runs once after the loop rather than per widget, so it also runs when appWidgetIds is
        // empty.
        startUpdateService(ctxt);
    }

    private void startUpdateService(Context cx) {
        Intent i = new Intent(cx, UtilsIntentService.class);

        i.putExtra("action", 1);
        cx.startService(i);
    }
}
