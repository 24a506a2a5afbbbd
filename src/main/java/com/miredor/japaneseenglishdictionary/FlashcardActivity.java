/*
 * Hosts a FlashcardFragment for the folder and starting card taken from the intent, falling back
 * to the root folder and card 0.
 */
package com.miredor.japaneseenglishdictionary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Hosts the flashcards of one bookmarks folder, starting at the n-th card.
 */
public class FlashcardActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		FragmentManager fm = getSupportFragmentManager();
		// Adds only into an empty container, so a re-created activity keeps the restored fragment
		// instead of getting a second.
		if (fm.findFragmentById(R.id.fragmentContainer) == null) {
			fm.beginTransaction().add(R.id.fragmentContainer, FlashcardFragment.newInstance(
					getIntent().getIntExtra(FlashcardFragment.EXTRA_BOOKMARKS_ID, GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA),
					getIntent().getIntExtra(FlashcardFragment.EXTRA_NTH, 0))).commit();
		}
	}
}
