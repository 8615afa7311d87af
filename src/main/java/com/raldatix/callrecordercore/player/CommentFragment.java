/*
 * Shows and edits the subject and body of the comment stored for one recording, whose id comes
 * from the host intent's "id" extra. onCreateView reads both texts through RecordingsManager into
 * two EditText fields held in static fields, so the static getters can read them without a
 * fragment reference. onResume takes a trimmed snapshot of the texts, and onPause syncs the
 * current texts through AppSettings only when either one differs from that snapshot after
 * trimming.
 */
package com.raldatix.callrecordercore.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.RecordingsManager;
import com.raldatix.callrecordercore.AppSettings;

public class CommentFragment extends Fragment {
	/**
	 * Static and replaced on every onCreateView, so when several instances exist the most recently
	 * created view is the one read by the getters.
	 */
	public static EditText subjectView = null;
	private static EditText bodyView = null;
	/**
	 * Recording id from the intent; 0 when the extra is missing.
	 */
	int commentId = 0;
	private RecordingsManager commentStore = null;
	
	/**
	 * Trimmed snapshots set in onResume and compared in onPause.
	 */
	private String savedSubject = "";
	private String savedBody = "";
	/**
	 * Points to the most recently created fragment; nothing here resets it.
	 */
	public static CommentFragment instance = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.comments_fragment, null);
		commentStore = new RecordingsManager(getActivity());

		commentId = getActivity().getIntent().getIntExtra("id", 0);

		subjectView = (EditText) rootView
				.findViewById(R.id.editTextCommentSubjectFragment);
		bodyView = (EditText) rootView.findViewById(R.id.editTextCommentBodyFragment);

		// In the pro variant the short-circuit skips the cast; otherwise the host must be a
		// PlayerActivity or the cast throws ClassCastException.
		if (!AppSettings.isProVariant && !((PlayerActivity) getActivity()).isSmallScreen()) {
			attachClickHandler(subjectView);
			attachClickHandler(bodyView);
			attachFocusHandler(subjectView);
			attachFocusHandler(bodyView);
		}

		// Both reads have to run between the open and close calls.
		commentStore.openWritableDatabase();
		String subject = commentStore.getCommentSubject(commentId);
		String body = commentStore.getComment(commentId);
		commentStore.closeDatabase();

		if ("" != subject) {
			subjectView.setText(subject);
		}
		if ("" != body) {
			bodyView.setText(body);
		}
		return rootView;
	}

	/**
	 * Every click on the field turns loudness off on the host.
	 */
	private void attachClickHandler(EditText view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PlayerActivity)getActivity()).setLoudnessEnabled(false);
			}
		});
	}

	/**
	 * Only gaining focus turns loudness off; losing focus does nothing.
	 */
	private void attachFocusHandler(EditText view) {
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((PlayerActivity)getActivity()).setLoudnessEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Returns "" before any view exists, so callers get an empty string instead of a
	 * NullPointerException.
	 */
	public static String getSubjectText() {
		if (subjectView == null) {
			return "";
		}
		return subjectView.getText().toString();
	}
	
	public static String getBodyText() {
		if (bodyView == null) {
			return "";
		}
		return bodyView.getText().toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Example: snapshot "Call" and current "Call  " are equal after trimming, so changed is
		// false and nothing is synced.
		boolean changed = !(getSubjectText().trim().equals(savedSubject.trim())
				&& getBodyText().trim().equals(savedBody.trim()));

		if (changed) {
			// The untrimmed current texts are passed to the sync.
			AppSettings.updateRecordStatusAndSync(getActivity().getBaseContext(), commentStore, commentId, getSubjectText(), getBodyText());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A new snapshot is taken on every resume, so edits already synced at the previous pause
		// are not synced again.
		savedSubject = getSubjectText().trim();
		savedBody = getBodyText().trim();
	}
}
