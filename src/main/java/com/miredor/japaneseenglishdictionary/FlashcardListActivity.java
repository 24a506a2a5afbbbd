/*
 * Gives SingleFragmentActivity a FlashcardListFragment for the deck id and card list in the
 * intent, defaulting to the root folder.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;

import java.util.ArrayList;

public class FlashcardListActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		// The deck's cards in the order FlashcardFragment shows them.
		return FlashcardListFragment.newInstance(
				getIntent().getIntExtra(FlashcardListFragment.EXTRA_FLASHCARD_LIST_DECK_ID, GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA),
				(ArrayList) getIntent().getSerializableExtra(FlashcardListFragment.EXTRA_FLASHCARD_LIST_CARD_IDS));
	}

}
