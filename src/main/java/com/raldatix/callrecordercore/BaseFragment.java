/*
 * Declares the hooks that content fragments implement: restoring saved state, setting up and
 * updating views, and loading, refreshing or clearing content.
 */
package com.raldatix.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

	abstract void restoreState(Bundle savedInstanceState);

	abstract void setupViews();
	abstract void updateViews();

	abstract void loadContent();
	abstract void refreshContent();
	abstract void clearContent();
	
}
