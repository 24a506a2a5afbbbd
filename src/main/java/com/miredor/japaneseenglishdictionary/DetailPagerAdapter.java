package com.miredor.japaneseenglishdictionary;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/** Pager adapter over the history, oldest word first */
public class DetailPagerAdapter extends FragmentStatePagerAdapter {

	private Context mContext;
	private boolean mPositionNone;

	public DetailPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	/**
	 * True rebuilds every page on the next notifyDataSetChanged (a new font size, a removed
	 * bookmark); false keeps the pages and only adds the new last one (a followed link).
	 */
	public void setPositionNone(boolean positionNone) {
		mPositionNone = positionNone;
	}

	@Override
	public Fragment getItem(int position) {
		UserDatabaseHelper userHelper = new UserDatabaseHelper(mContext);
		String word = userHelper.fetchHistory(position);
		userHelper.close();
		return DetailFragment.newInstance(word);
	}

	@Override
	public int getCount() {
		UserDatabaseHelper userHelper = new UserDatabaseHelper(mContext);
		int count = userHelper.countHistory();
		userHelper.close();
		return count;
	}

	@Override
	public int getItemPosition(Object object) {
		return mPositionNone ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
	}
}
