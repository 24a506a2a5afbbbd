/*
 * Lets the user save one dictionary word as a bookmark inside a chosen folder. The folder id
 * starts from default shared preferences in onCreate, is checked against the user database when
 * the view is built, and is written back to preferences whenever it is settled or changed, so the
 * next visit reopens the same folder. A "notificationAddbookmarksUpdate" local broadcast replaces
 * the folder while the screen is open. Save builds a description from the dictionary database,
 * inserts the bookmark, broadcasts "notificationDetailBookmarksUpdateKey" synchronously and
 * finishes the activity. The receiver and the dictionary helper live from onCreate to onDestroy.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AddBookmarksFragment extends Fragment {

	private static final String TAG = "AddBookmarksFragment";

	public static final String EXTRA_ADD_BOOKMARKS_WORD = "com.miredor.addbookmarks.word";

	private TextView mWordView;

	private TextView mFolderView;

	private TextView mCancelView;
	
	private TextView mSaveView;

	private String mWord;

	private int mFolderId;
	
	/**
	 * Only positive folder ids are taken; when the intent has no id, the root-folder constant is
	 * the default and goes through the same check.
	 */
	private BroadcastReceiver mFolderIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String folderTitle = intent.getStringExtra("notificationAddbookmarksFolderTitleKey");
			int folderId = intent.getIntExtra("notificationAddbookmarksFolderIdKey", GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA);
			if (folderId > 0) {
				mFolderView.setText(folderTitle);
				mFolderId = folderId;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());				
				// commit() writes synchronously, so the chosen folder is already stored when the
				// screen closes.
				sp.edit().putInt("bookmarksFolderId", mFolderId).commit();
			}
		}
	};

	private JPDatabaseHelper mJpHelper;

	/**
	 * Passing the word through the arguments bundle lets it survive when the system re-creates the
	 * fragment.
	 */
	public static AddBookmarksFragment newInstance(String word) {
		Bundle args = new Bundle();
		args.putString(EXTRA_ADD_BOOKMARKS_WORD, word);
		AddBookmarksFragment addBookmarksFragment = new AddBookmarksFragment();
		addBookmarksFragment.setArguments(args);
		return addBookmarksFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		mWord = getArguments().getString(EXTRA_ADD_BOOKMARKS_WORD);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Last-used folder, or the root folder if none was ever stored.
		mFolderId = sp.getInt("bookmarksFolderId", GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA);
		mJpHelper = new JPDatabaseHelper(getActivity());
		// Must stay paired with the unregister in onDestroy, or the receiver outlives the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFolderIdReceiver, new IntentFilter("notificationAddbookmarksUpdate"));
	}
	
	@Override
	public void onDestroy() {
		mJpHelper.close();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFolderIdReceiver);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_addbookmarks, parent, false);

		mWordView = (TextView) v.findViewById(R.id.word);
		
		mWordView.setText(mWord);

		mFolderView = (TextView) v.findViewById(R.id.folder);

		UserDatabaseHelper udh = new UserDatabaseHelper(getActivity());
		String bookmarksTitle = udh.fetchBookmarkTitle(mFolderId);
		// A stored folder with no title (for example one that no longer exists) falls back to the
		// root folder, and the preference is reset so the fallback sticks.
		if (bookmarksTitle == null || bookmarksTitle.trim().length() == 0) {
			mFolderId = GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA;
			bookmarksTitle = udh.fetchBookmarkTitle(mFolderId);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			sp.edit().putInt("bookmarksFolderId", mFolderId).commit();
			mFolderView.setText(bookmarksTitle);
		}
		else {
			mFolderView.setText(bookmarksTitle);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			sp.edit().putInt("bookmarksFolderId", mFolderId).commit();
		}
		udh.close();

		mCancelView = (TextView) v.findViewById(R.id.cancel);
		mSaveView = (TextView) v.findViewById(R.id.save);
		
		mCancelView.setText(R.string.cancel);
		mSaveView.setText(R.string.save);

		mFolderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), FolderTreeViewActivity.class);
				// The picker opens at the current folder, with an invalid bookmark id and the
				// add-bookmark tag constant.
				i.putExtra("com.miredor.foldertreeview.ancestorId", mFolderId);
				i.putExtra("com.miredor.foldertreeview.bookmarksId", GlobalConstant.INVALID);
				i.putExtra("com.miredor.foldertreeview.tagId", GlobalConstant.FOLDER_TREE_VIEW_TAG_FOR_ADDBOOKMARK_ID);
				startActivity(i);
			}
		});
		
		mCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		mSaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// add word to database
				UserDatabaseHelper udh = new UserDatabaseHelper(getActivity());
				// The description is computed before the insert, so the row stores a snapshot of
				// the dictionary text at save time.
				String description = getDescription(mWord);
				udh.insertBookmark(mWord, mFolderId, GlobalConstant.WORD_TYPE_ID, description);
				udh.close();
				
				Intent i = new Intent("notificationDetailBookmarksUpdateKey");
				// The synchronous send runs every receiver before finish(), so listening screens
				// refresh before this one closes.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(i);
				getActivity().finish();
			}
		});
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_addbookmarks_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Picks one description by priority: kanji description first, then the English gloss, then the
	 * comma-separated Japanese forms with readings; empty string when none count above zero.
	 * Counts use mWord, which matches word for the only caller. Example: no kanji or lemma rows
	 * and getJapaneses gives "A,B", so the result is "A(ra), B(rb)" when each form has a reading.
	 */
	private String getDescription(String word) {
		String description = "";
		int numLemmas = mJpHelper.getLemmasCount(mWord);
		int numJps = mJpHelper.getJapaneseCount(mWord);
		int numKanjis = mJpHelper.getKanjiCount(mWord);

		if (numKanjis > 0) {
			description = mJpHelper.getkanjiDescription(word);
		} else if (numLemmas > 0) {
			description = mJpHelper.getEnglish(word);
		} else if (numJps > 0) {
			StringBuilder sb = new StringBuilder();
			String[] jps = mJpHelper.getJapaneses(word).split(",");

			for (String jp : jps) {
				jp = getHTMLFormattedLemmaRuby(jp);
				sb.append(jp + ", ");
			}
			description = sb.toString();
			// drop the trailing ", "
			if (description.length() > 1) {
				description = description.substring(0, description.length() - 2);
			}
		}
		return description;
	}

	/**
	 * Returns null for null or empty input. Returns the lemma unchanged when it has no reading or
	 * its first reading is empty. Otherwise annotates it. Example: rubies "x,y|z" is cut to "x,y"
	 * and passed on.
	 */
	private String getHTMLFormattedLemmaRuby(String lemma) {
		if (lemma == null) {
			return null;
		}
		if (lemma.length() == 0) {
			return null;
		}
		String rubies = mJpHelper.fetchRubies(lemma);
		if (rubies == null) {
			return lemma;
		}
		if (rubies.length() == 0) {
			return lemma;
		}
		// only the first of several pipe-separated readings is used
		if (rubies.matches(".*\\|.*")) {
			rubies = rubies.split("\\|")[0];
		}

		// String.split never returns null and yields at least one element, so only the first
		// reading's emptiness decides.
		String[] rbs = rubies.split(",");
		if (rbs != null && rbs.length > 0) {
			if (rbs[0].length() > 0) {
				return getFormattedLemmaRuby(lemma, rubies);
			} else {
				return lemma;
			}
		}
		return lemma;
	}

	/**
	 * Puts each run of kanji-class characters in the lemma in order with the next comma-separated
	 * reading, and copies other characters as they are. Example: lemma "AbC" (A and C kanji, b
	 * kana) with rubies "x,y" gives portions [A, C]. A matches at 0 giving "A(x)", b is copied,
	 * and C matches giving "C(y)", so the result is "A(x)bC(y)". There must be at least as many
	 * readings as kanji runs, or rbs[rubyIndex] throws.
	 */
	private String getFormattedLemmaRuby(String lemma, String rubies) {
		if (rubies == null) {
			return null;
		}
		if (rubies.length() == 0) {
			return null;
		}
		// These two fixed lemmas get the whole reading string appended once instead of per-portion
		// annotation.
		if (lemma.equalsIgnoreCase("1\u67081\u65e5")) {
			return lemma + "(" + rubies + ")";
		}
		if (lemma.equalsIgnoreCase("20\u6b73")) {
			return lemma + "(" + rubies + ")";
		}

		String[] rbs = rubies.split(",");
		// split into the kanji portions of the lemma
		String[] japanesePortions = lemma.split("[^\u4e00-\u9fa0\u3005\ud842\udf9f\ufa1f\u3005\u30f6\u30f5]+");

		char currentChar;
		StringBuilder sb1 = new StringBuilder();

		int currentLemmaPos = 0;
		int currentRubyPos = 0;
		for (String japanesePortion : japanesePortions) {
			// just in case, but hope this does not happen
			if (japanesePortion.length() == 0) {
				continue;
			}
			// Readings are used strictly in order, one per non-empty portion.
			int rubyIndex = currentRubyPos++;
			String ruby = rbs[rubyIndex];
			// Copies characters one by one until the current portion's text appears at
			// currentLemmaPos.
			while (currentLemmaPos < lemma.length()) {
				int portionLength = japanesePortion.length();
				int endPos = currentLemmaPos + portionLength;
				String test = lemma.substring(currentLemmaPos, endPos);
				if (test.equalsIgnoreCase(japanesePortion)) {
					sb1.append(japanesePortion + "(" + ruby + ")");
					currentLemmaPos = endPos;
					break;
				}
				currentChar = lemma.charAt(currentLemmaPos);
				sb1.append(currentChar);
				currentLemmaPos++;
			}
		}
		// Any non-kanji tail after the last portion is appended unchanged.
		if (currentLemmaPos < lemma.length()) {
			sb1.append(lemma.substring(currentLemmaPos, lemma.length()));
		}

		return sb1.toString();
	}

}
