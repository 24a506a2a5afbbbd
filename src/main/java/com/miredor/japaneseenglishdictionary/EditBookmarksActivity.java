package com.miredor.japaneseenglishdictionary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Names a new folder, or renames and moves a folder, or moves a word. A bookmarks id of -1 means
 * a new folder; the target folder is picked in FolderTreeViewActivity.
 */
public class EditBookmarksActivity extends Activity {

	private static final String TAG = "EditBookmarksActivity";

	private EditText mWordView;

	private TextView mFolderView;

	private String mWord;

	private int mAncestorId;

	private int mBookmarksId;

	private int mTypeId;

	/**
	 * Receives the folder picked in the folder tree, which leaves out the edited folder and the
	 * folders below it.
	 */
	private BroadcastReceiver mFolderIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAncestorId = intent.getIntExtra(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_FOLDER_ID_KEY, mAncestorId);
			mFolderView.setText(intent.getStringExtra(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_FOLDER_TITLE_KEY));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editbookmarks);

		mWord = getIntent().getStringExtra("com.miredor.editbookmarks.word");
		mAncestorId = getIntent().getIntExtra("com.miredor.editbookmarks.ancestorid", GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA);
		mBookmarksId = getIntent().getIntExtra("com.miredor.editbookmarks.bookmarksid", GlobalConstant.NEW_FOLDER_BOOKMARKS_ID);
		mTypeId = getIntent().getIntExtra("com.miredor.editbookmarks.typeid", GlobalConstant.FOLDER_TYPE_ID);

		mWordView = (EditText) findViewById(R.id.word);
		mWordView.setText(mWord);
		// Only a folder has a name to edit; a word can only be moved.
		mWordView.setEnabled(mTypeId == GlobalConstant.FOLDER_TYPE_ID);

		mFolderView = (TextView) findViewById(R.id.folder);
		UserDatabaseHelper udh = new UserDatabaseHelper(this);
		mFolderView.setText(udh.fetchBookmarkTitle(mAncestorId));
		udh.close();

		mFolderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditBookmarksActivity.this, FolderTreeViewActivity.class);
				i.putExtra(FolderTreeViewFragment.EXTRA_FOLDER_TREE_VIEW_ANCESTOR_ID, mAncestorId);
				i.putExtra(FolderTreeViewFragment.EXTRA_FOLDER_TREE_VIEW_BOOKMARKS_ID, mBookmarksId);
				i.putExtra(FolderTreeViewFragment.EXTRA_FOLDER_TREE_VIEW_TAG_ID, GlobalConstant.FOLDER_TREE_VIEW_TAG_FOR_EDITBOOKMARK_ID);
				startActivity(i);
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(mFolderIdReceiver,
				new IntentFilter(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_UPDATE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFolderIdReceiver);
		super.onDestroy();
	}

	/**
	 * A folder name must be given and must not be another folder's; otherwise nothing is saved and
	 * the screen stays open.
	 */
	private void save() {
		String name = mWordView.getText().toString().trim();
		boolean isNewFolder = mBookmarksId == GlobalConstant.NEW_FOLDER_BOOKMARKS_ID;
		UserDatabaseHelper udh = new UserDatabaseHelper(this);

		if (mTypeId == GlobalConstant.FOLDER_TYPE_ID) {
			if (name.length() == 0) {
				Toast.makeText(this, R.string.folder_name_empty, Toast.LENGTH_SHORT).show();
				udh.close();
				return;
			}
			if ((isNewFolder || !name.equals(mWord)) && udh.isDupFolderName(name)) {
				Toast.makeText(this, R.string.folder_name_duplicated, Toast.LENGTH_SHORT).show();
				udh.close();
				return;
			}
			if (isNewFolder) {
				udh.insertBookmark(name, mAncestorId, GlobalConstant.FOLDER_TYPE_ID);
			} else {
				udh.updateFolderName(name, mBookmarksId);
			}
		}
		if (!isNewFolder) {
			// Rebuilds the row's paths under the chosen folder, whether it changed or not.
			udh.moveAt(mBookmarksId, mAncestorId);
		}
		udh.close();
		finish();
	}
}
