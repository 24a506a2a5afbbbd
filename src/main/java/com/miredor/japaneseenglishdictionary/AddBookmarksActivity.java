/*
 * Hosts an AddBookmarksFragment built from the word carried in the launching intent's extra.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;

public class AddBookmarksActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return AddBookmarksFragment.newInstance(getIntent().getStringExtra(AddBookmarksFragment.EXTRA_ADD_BOOKMARKS_WORD));
	}

}
