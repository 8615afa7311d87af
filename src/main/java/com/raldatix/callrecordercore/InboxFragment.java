/*
 * List fragment that inflates the inbox layout and, on every start, tells its host through
 * onInboxStarted before the base onStart runs. The host activity must implement InboxHost, or the
 * cast throws ClassCastException.
 */
package com.raldatix.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;

public class InboxFragment extends ListFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.inbox, container, false);
    }

	@Override
    public void onStart() {
		InboxHost activity = (InboxHost) getActivity();
		activity.onInboxStarted();
    	super.onStart();
    }
}
