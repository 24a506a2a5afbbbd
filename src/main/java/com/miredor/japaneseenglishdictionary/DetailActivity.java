package com.miredor.japaneseenglishdictionary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

/**
 * Pages through the history, one DetailFragment a word. It opens on the last entry, the word just
 * looked up, unless DetailFragment.EXTRA_HISTORY_POSITION names another.
 */
public class DetailActivity extends FragmentActivity {

	private ViewPager mViewPager;

	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mViewPager = new ViewPager(this);
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);

		DetailPagerAdapter adapter = new DetailPagerAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(getIntent().getIntExtra(DetailFragment.EXTRA_HISTORY_POSITION, adapter.getCount() - 1));
	}
}
