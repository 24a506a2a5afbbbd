/*
 * Loads the card at index mNth of the list passed in the intent, shows its title and the
 * description stored for its row, and on save writes the edited text back and broadcasts the index
 * before closing; cancel closes without writing.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits the back side text of the n-th card of a deck's card list, then tells FlashcardFragment
 * which card changed.
 */
public class EditCardListActivity extends Activity {

	private static final String TAG = "EditCardListActivity";

	private EditText mDescriptionView;

	private int mNth;

	private int mBookmarksId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_card_list);

		mNth = getIntent().getIntExtra("com.miredor.editCardList.nTh", 0);
		ArrayList<HashMap<String, Object>> cardIds = (ArrayList) getIntent().getSerializableExtra("com.toplefsoft.editCardList.cardIds");
		// mNth, 0 when absent, must be a valid index into the passed list.
		HashMap<String, Object> card = cardIds.get(mNth);
		// This rowid is the bookmarks row whose description is read and written.
		mBookmarksId = (Integer) card.get("rowid");

		((TextView) findViewById(R.id.word)).setText((String) card.get("title"));
		mDescriptionView = (EditText) findViewById(R.id.description);
		UserDatabaseHelper udh = new UserDatabaseHelper(this);
		mDescriptionView.setText(udh.fetchDescription(mBookmarksId));
		udh.close();

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each use opens and closes its own helper, so nothing stays open while the screen
				// waits.
				UserDatabaseHelper udh = new UserDatabaseHelper(EditCardListActivity.this);
				// The text is stored as typed, without trimming.
				udh.updateDescription(mDescriptionView.getText().toString(), mBookmarksId);
				udh.close();

				Intent i = new Intent(GlobalConstant.NOTIFICATION_EDITCARD_UPDATE);
				// The broadcast carries only the card's index, not the new text.
				i.putExtra(GlobalConstant.NOTIFICATION_EDITCARD_NTH_ID_KEY, mNth);
				LocalBroadcastManager.getInstance(EditCardListActivity.this).sendBroadcast(i);
				finish();
			}
		});
	}
}
