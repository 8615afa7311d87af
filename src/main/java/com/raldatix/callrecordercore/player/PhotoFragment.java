/*
 * Builds the first page of the player pager. onCreate reads the player mode, contact key and
 * contact photo from the PlayerActivity host and picks the layout: the photo layout in the pro
 * variant, when a photo exists, or in mode 1, and the ads layout otherwise. In the pro variant or
 * mode 1, the image shows the photo or the theme's contactBigIcon. In non-pro mode 3, controls are
 * built into the root view and released right away.
 */
package com.raldatix.callrecordercore.player;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.AppSettings;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;

public class PhotoFragment extends Fragment {
	private String contactName = null;
	private int displayMode = 0;
	private Bitmap photo = null;
	private int layoutRes = 0;
	private RecorderControls controls = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host must be a PlayerActivity or the cast throws.
		PlayerActivity activity = (PlayerActivity) getActivity();
		displayMode = activity.getPlayerMode();
		contactName = activity.getContactKey();
		photo = activity.getContactPhoto();
		
		// Example: non-pro, no photo, mode 2 gives the ads layout.
		if (AppSettings.isProVariant || photo != null || displayMode == 1) {
			layoutRes = R.layout.player_contact_photo;
		} else {
			// No contact photo to show
			layoutRes = R.layout.player_native_ads;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(layoutRes, container, false);

		if (AppSettings.isProVariant || displayMode == 1) {
			ImageView contactPhoto = (ImageView) rootView.findViewById(R.id.imageViewPlayer);

			if (layoutRes == R.layout.player_contact_photo) {

				if (photo != null) {
					contactPhoto.setImageBitmap(photo);
				} else {
					// getResourceId(0, 0) yields 0 when the theme does not set contactBigIcon;
					// recycle returns the TypedArray for reuse.
					TypedArray a = getActivity().getTheme().obtainStyledAttributes(
						    new int[] { R.attr.contactBigIcon });
					if (a != null) {
						contactPhoto.setImageResource(a.getResourceId(0, 0));
						a.recycle();
					}
					
				}
			}
		}
		// The controls are created with a null second argument and the root view as parent, then
		// released at once; the field keeps the released object.
		if (!AppSettings.isProVariant && displayMode == 3) {
			controls = ControlsFactory.createForActivity(getActivity(), null, (ViewGroup) rootView, displayMode);
			controls.release();
		}


		return rootView;
	}
	
}
