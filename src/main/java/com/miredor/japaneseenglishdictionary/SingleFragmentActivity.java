package com.miredor.japaneseenglishdictionary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Hosts the one fragment that createFragment() makes, in R.id.fragmentContainer of the layout
 * getLayoutResId() names. The fragment is added once; a re-created activity keeps its own.
 */
public abstract class SingleFragmentActivity extends Activity {

	protected abstract Fragment createFragment();

	protected int getLayoutResId() {
		return R.layout.activity_fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());

		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentById(R.id.fragmentContainer) == null) {
			fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
		}
	}
}
