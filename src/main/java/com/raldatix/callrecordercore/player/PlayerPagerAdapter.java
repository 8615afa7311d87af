/*
 * Supplies the two pager pages: position 0 gets a new PhotoFragment and any other position a new
 * CommentFragment. The context argument is not kept.
 */
package com.raldatix.callrecordercore.player;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class PlayerPagerAdapter extends FragmentPagerAdapter {

	public PlayerPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new PhotoFragment();
		} else {
			return new CommentFragment();
		}
	}

	@Override
	public int getCount() {
		return 2;
	}
}
