/*
 * Supplies a view pager with two tabs: position 0 is a bookmarks fragment opened at mAncestorId,
 * and position 1 is a history fragment.
 */
package com.miredor.japaneseenglishdictionary;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** Pager adapter for the tabbed History/Bookmark page */
public class TabsPagerAdapter extends FragmentPagerAdapter  {

	private FragmentActivity mFragmentActivity;
	private int mAncestorId;
	
	public TabsPagerAdapter(FragmentManager fm, FragmentActivity fragmentActivity, int ancestorId) {
		super(fm);
		mFragmentActivity = fragmentActivity;
		mAncestorId = ancestorId;
	}

	@Override
	public Fragment getItem(int index) {
		
	    switch (index) {
	        case 0:
	        	// An ancestor id of 0 falls back to GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA, and
	        	// the field keeps that value for later calls.
	        	if (mAncestorId == 0) mAncestorId = GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA;
	            return BookmarksFragment.newInstance(mAncestorId);
	            
	        case 1:
	            return new HistoryFragment();
	    }

	    // getCount returns 2, so the pager never asks for any other index.
	    return null;
	}

	@Override
	public int getCount() {
	    return 2;
	}

}
