/*
 * A list-page fragment reused for three record sets, chosen by the "type" argument. onStart asks
 * the host BaseActivity for a RecordListener loader. refreshUi then pulls the records through that
 * loader into the shared RecordingListSelection and RecordingHeaders before notifying the adapter.
 * The search filter and the long-press action mode both act on that same selection. refreshUi does
 * nothing until onStart has made a listener.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.messages.WelcomeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one page of recordings: the Inbox (type 0), Saved (type 1) or the calls history of
 * one number (type 2, extra "phone-number"). Rows open the details screen; a long press selects
 * rows to save, delete or share; the search field filters the list.
 */
public class RecordSource extends BaseFragment {

    private int type;
    private RecordListAdapter.RecordListener listener;
    private final RecordingListSelection selection = new RecordingListSelection();
    private RecordingHeaders headers;
    private RecordListAdapter adapter;
    private ListView listView;
    private FrameLayout headerContainer;
    private MenuItem searchItem;
    /** Set when the widget asked for the search; the menu rebuilt for this page opens it. */
    private boolean searchRequested;

    /**
     * Extras are merged into the arguments, which is how the history page gets "phone-number".
     */
    public static RecordSource newInstance(int type, String name, Bundle extras) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("name", name);
        if (extras != null) {
            args.putAll(extras);
        }
        RecordSource fragment = new RecordSource();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt("type");
        // A search asked for before the page existed (the widget's cold start) opens with its menu.
        searchRequested = ((BaseActivity) getActivity()).supportsSelection(type);
        // The main screen keeps its own title; other hosts show the page name.
        if (!(getActivity() instanceof MainActivity)) {
            getActivity().setTitle(getArguments().getString("name"));
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Holds the page's message view above the list; refreshUi replaces its content on each
        // reload.
        headerContainer = new FrameLayout(getActivity());
        root.addView(headerContainer);
        listView = (ListView) inflater.inflate(R.layout.inbox, root, false);
        root.addView(listView);
        headers = new RecordingHeaders(getActivity());
        adapter = new RecordListAdapter(getActivity(), selection, headers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = RecordingDetailsActivity.createIntent(getActivity(), adapter.getItem(position));
                if (type == 2) {
                    intent.putExtra("called_from", "history");
                }
                startActivity(intent);
            }
        });
        // In modal multi-choice mode, a long press starts the SelectionMode action mode, and
        // checked rows are tracked in the shared selection, which drives the highlight.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new SelectionMode());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseActivity host = (BaseActivity) getActivity();
        // A new loader is made on every start, so a page coming back into view reads current data;
        // type 2 filters by the number from the arguments.
        listener = type == 2 ? host.createLoaderByNumber(getArguments().getString("phone-number"))
                : host.createLoaderByType(type);
        refreshUi();
    }

    /** Reloads the recordings, the day headers, the page's message and the contact names. */
    public void refreshUi() {
        // listener is null before the first onStart, and getActivity is null once the fragment is
        // detached.
        if (listener == null || getActivity() == null) {
            return;
        }
        ArrayList<Recording> records = listener.loadRecords();
        // The selection is set first because the adapter's count and items come from it, and
        // headers must describe the same list before notify redraws.
        selection.setItems(records);
        headers.setRecordings(records);
        adapter.notifyDataSetChanged();
        headerContainer.removeAllViews();
        // Messages are shown only on the main screen's pages, never on a history list.
        if (getActivity() instanceof MainActivity && type != 2) {
            WelcomeMessage message = ((MainActivity) getActivity()).peekMessage(type);
            if (message != null) {
                headerContainer.addView(message.createView(getActivity(), null));
            }
        }
        new ContactNameUpdater(String.valueOf(type)).updateContactNames(getActivity(), listener, records);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchItem = menu.add(R.string.search);
        SearchView searchView = new SearchView(getActivity());
        searchItem.setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Cleared before expanding, so a later menu rebuild does not reopen the search.
        if (searchRequested) {
            searchRequested = false;
            searchItem.expandActionView();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return filter(query);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return filter(text);
            }
        });
    }

    /** Narrows the list to the recordings matching the text. */
    public boolean filter(String text) {
        // Redraws only when setFilter reports a change; it always returns true, so SearchView
        // treats the text as handled.
        if (selection.setFilter(text)) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /** Page selected: opens the search when the widget asked for it. */
    @Override
    void restoreState(Bundle savedInstanceState) {
        // Sets the flag and rebuilds the menu, so onCreateOptionsMenu expands the search item.
        if (((BaseActivity) getActivity()).supportsSelection(type)) {
            searchRequested = true;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /** Drag started: nothing to prepare. */
    @Override
    void setupViews() {
    }

    /** Data changed (sync, save, a message dismissed). */
    @Override
    void updateViews() {
        refreshUi();
    }

    /** Called on every scroll frame: nothing to load. */
    @Override
    void loadContent() {
    }

    /** Page left: the selection and the search end. */
    @Override
    void refreshContent() {
        // Runs when the page is left, so neither a selection nor a search carries over to its next
        // visit.
        selection.clearSelection();
        if (!selection.setFilter("")) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Permissions granted. */
    @Override
    void clearContent() {
        refreshUi();
    }

    private class SelectionMode implements AbsListView.MultiChoiceModeListener {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            selection.setSelectedAt(position, checked);
            mode.setTitle(String.valueOf(selection.getSelectedCount()));
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The Saved page has no Save item; item ids 1 to 3 are the action codes that
            // applyToSelection switches on.
            if (type != 1) {
                menu.add(0, 1, 0, R.string.save);
            }
            menu.add(0, 2, 0, R.string.delete);
            menu.add(0, 3, 0, R.string.share);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu built in onCreateActionMode never changes, so false tells the framework
            // nothing was updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // This must run before finish, because finishing calls onDestroyActionMode, which
            // clears the selection this reads.
            applyToSelection(item.getItemId());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selection.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /** Applies a selection action to the selected rows: 1 save, 2 delete, 3 share. */
    void applyToSelection(int action) {
        // Copied so the rows acted on do not depend on later changes to the selection.
        List<Recording> chosen = new ArrayList<>(selection.getSelectedItems());
        switch (action) {
            case 1:
                // The second argument marks the saved rows pending for cloud upload only when a
                // cloud is connected and automatic saving is on.
                listener.saveRecords(chosen, listener.isCloudConnected() && AppSettings.getAutoSaveToCloud(getActivity()));
                break;
            case 2:
                listener.updateCloudStatus(chosen, true, true);
                break;
            case 3:
                List<String> files = new ArrayList<>();
                for (Recording recording : chosen) {
                    files.add(recording.getFilePath());
                }
                ServiceUtil.shareRecordings(getActivity(), getString(R.string.share_recording), "", files);
                break;
        }
        // Reloads after every action, so the list shows the change.
        refreshUi();
    }
}
