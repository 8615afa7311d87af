/*
 * An ArrayAdapter whose own item storage is never used. The count and items come from
 * RecordingListSelection's filtered view, and day headers come from RecordingHeaders by recording
 * id. The owner fills both before calling notifyDataSetChanged. Positions passed to getView are
 * filtered positions, and the selection highlight is looked up by the same position.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.CloudService;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a recording list: a day header above the first recording of each day, the contact name
 * or number, time, duration and the call direction; selected rows are highlighted.
 */
public class RecordListAdapter extends ArrayAdapter<Recording> {

    /** Loads and changes the recordings of one list (implemented by BaseActivity's loaders). */
    public interface RecordListener {
        CloudService getCloudService();
        int getCloudServiceType();
        boolean isCloudConnected();
        ArrayList<Recording> loadRecords();
        void updateCloudStatus(List<Recording> entries, boolean synced, boolean syncedUpdated);
        void saveRecords(List<Recording> entries, boolean markPending);
        void updateContactName(String number, String name);
    }

    private final RecordingListSelection selection;
    private final RecordingHeaders headers;

    public RecordListAdapter(Context context, RecordingListSelection selection, RecordingHeaders headers) {
        // No list is passed, so the base class holds no items; getCount and getItem are overridden
        // to read the selection instead.
        super(context, R.layout.record_row);
        this.selection = selection;
        this.headers = headers;
    }

    @Override
    public int getCount() {
        return selection.getFilteredCount();
    }

    @Override
    public Recording getItem(int position) {
        return selection.getFilteredItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.record_row, parent, false);
        Recording recording = getItem(position);
        // Null means this row is not the first of its day. Visibility is set in both cases because
        // a recycled view keeps the previous row's state.
        String header = headers.getHeader(recording.getRecordingId());
        TextView headerView = (TextView) view.findViewById(R.id.recordHeader);
        headerView.setVisibility(header == null ? View.GONE : View.VISIBLE);
        headerView.setText(header);
        ((TextView) view.findViewById(R.id.toptext)).setText(recording.getDisplayName());
        ((TextView) view.findViewById(R.id.bottomtext)).setText(
                recording.formatDate(getContext(), false) + "  " + recording.getFormattedDuration());
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(
                recording.getSourceType() == 1 ? R.drawable.out_call : R.drawable.in_call);
        // Also set both ways for recycled rows; the ARGB alpha byte 0x40 makes the tint about 25%
        // opaque.
        view.findViewById(R.id.recordRow).setBackgroundColor(
                selection.isSelectedAt(position) ? 0x4000897B : Color.TRANSPARENT);
        return view;
    }
}
