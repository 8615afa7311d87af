/*
 * List fragment that inflates recording_detail and, each time it starts, asks its host
 * RecordingDetailsActivity to set up views. findDetailView lets the activity look up children of
 * the inflated layout.
 */
package com.raldatix.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;

/**
 * This class is actual RecordingDetailList fragment that
 * contains actual UI for detail information view
 *
 */
public class RecordingDetailFragment extends ListFragment {
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.recording_detail, container, false);
        return contentView;
    }

    @Override
    public void onStart() {
        // The cast requires the host to be a RecordingDetailsActivity; initViews runs before
        // super.onStart and again on every restart.
        RecordingDetailsActivity activity = (RecordingDetailsActivity) getActivity();
        if (activity != null) {
            activity.initViews();
        }
        super.onStart();
    }

    public View findDetailView(int id) {
        // Valid only after onCreateView has returned a view.
        return super.getView().findViewById(id);
    }
}
