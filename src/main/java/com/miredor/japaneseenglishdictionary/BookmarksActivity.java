/*
 * Shows a two-tab screen (bookmarks and history) whose ViewPager pages and action-bar tabs are
 * kept in step in both directions. The options menu switches between item sets through the show*
 * methods; each does nothing until onCreateOptionsMenu has stored mMenu, and each records the
 * selected tab index in shared preferences so the next launch reopens that tab. Edit, delete and
 * flashcard actions reach the list fragments through local broadcasts, and checkbox broadcasts
 * from the list switch the menu back. Flashcard mode is read from the Globals application object
 * in onCreate, kept across re-creation in instance state, and written back in onDestroy.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

public class BookmarksActivity extends FragmentActivity implements ActionBar.TabListener {

	public static final int ITEMS = 2;

	private static final String TAG = "BookmarksActivity";

	/**
	 * Folder whose contents the bookmarks page lists; it is also the parent for new folders and
	 * the starting folder stored for AddBookmarksFragment.
	 */
	private int mAncestorId;

	private static final String DIALOG_HISTORY_DELETE = "historyDelete";


	private TabsPagerAdapter mTabsPagerAdapter;
	private ViewPager mViewPager;
	private ActionBar mActionBar;

	/**
	 * Page and tab positions; they match the order of the tabs array built in onCreate.
	 */
	private static final int BOOKMARK_INDEX = 0;
	private static final int HISTORY_INDEX = 1;

	private boolean mIsFlashcardMode;
	
	/**
	 * Null until onCreateOptionsMenu runs, which is why every show* method returns early on null.
	 */
	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Globals g = (Globals) getApplication();
		
		// A missing extra gives INVALID, which the positive check routes to the root folder.
		Integer ancestorId = Integer.valueOf(getIntent().getIntExtra("com.miredor.bookmarks.ancestorid", GlobalConstant.INVALID));
		if (ancestorId.intValue() > 0) {
			mAncestorId = ancestorId;
		} else {
			// default tree directory is always 1
			mAncestorId = GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA;
		}
		
		mIsFlashcardMode = g.isFlashcardMode();

		setContentView(R.layout.activity_bookmarks);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mActionBar = getActionBar();
		mTabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this, mAncestorId);
		mViewPager.setAdapter(mTabsPagerAdapter);
		// A swipe selects the matching tab and swaps the menu. On the bookmarks page the static
		// checked count chooses between the delete and plain item sets.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mActionBar.setSelectedNavigationItem(position);
				if (position == HISTORY_INDEX) {
					showHistoryFragmentItems();
				} else {
					if (BookmarksFragment.mNumOfChecked > 0) {
						showBookmarksFragmentWithCheckboxDeleteItems();
					} else {
						showBookmarksFragmentItems();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mActionBar.setHomeButtonEnabled(false);
		// Tabs must be added after the tab navigation mode is set.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		String[] tabs = new String[] { getString(R.string.bookmarks), getString(R.string.history) };
		for (String tab_name : tabs) {
			mActionBar.addTab(mActionBar.newTab().setText(tab_name).setTabListener(this));
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeds the shared "bookmarksFolderId" preference, so an add-bookmark screen opened from
		// here starts in this folder.
		sp.edit().putInt("bookmarksFolderId", mAncestorId).commit();
		int tabIndex = sp.getInt("selectedBookmarksTabIndex", 0);
		// mMenu is still null here, so the page listener's menu calls do nothing;
		// onCreateOptionsMenu later picks the item set from the restored page.
		mViewPager.setCurrentItem(tabIndex);

		// Both receivers are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCheckedMessageReceiver, new IntentFilter("notificationCheckBoxChecked"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mUnCheckedMessageReceiver, new IntentFilter("notificationCheckBoxUnChecked"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fragment_bookmarks_list, menu);
		mMenu = menu;

		// Item set priority: history page, then flashcard mode, then checked boxes, then plain
		// bookmarks.
		if (mViewPager.getCurrentItem() == HISTORY_INDEX) {
			showHistoryFragmentItems();
		} else {
			if (mIsFlashcardMode) {
				showFlashcards();
			} else {
				if (BookmarksFragment.mNumOfChecked > 0) {
					showBookmarksFragmentWithCheckboxDeleteItems();
				} else {
					showBookmarksFragmentItems();
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_item_flashcards:
			showFlashcards();
			return true;
		case R.id.menu_item_edit:
			editBookmarksEntry();
			return true;
		case R.id.menu_item_new_folder:
			createNewFolder();
			return true;
		case R.id.menu_item_delete:
			deleteAllHistory();
			return true;
		case R.id.menu_item_bookmarks_delete:
			deleteBookmarks();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCheckedMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnCheckedMessageReceiver);
		Globals g = (Globals) getApplication();
		// Writes the mode back to the application object, so the next BookmarksActivity created in
		// this process starts in it.
		g.setIsFlashcardMode(mIsFlashcardMode);
		super.onDestroy();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moving the pager here also fires onPageSelected, which re-selects the same tab.
		mViewPager.setCurrentItem(tab.getPosition());		
		if (tab.getPosition() == HISTORY_INDEX) {
			showHistoryFragmentItems();
		}
		else if (mIsFlashcardMode) {
			// Flashcard mode keeps its items, as onCreateOptionsMenu shows them.
			showFlashcards();
		}
		else {
			// Otherwise the bookmarks tab shows the plain bookmarks items, whatever the checkbox
			// state.
			showBookmarksFragmentItems();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Any checked box shows the delete-selected item and hides the flashcard toggle.
	 */
	private BroadcastReceiver mCheckedMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBookmarksFragmentWithCheckboxDeleteItems();
		}
	};

	private BroadcastReceiver mUnCheckedMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// In flashcard mode this goes through showFlashcardModeFragmentItems, which flips the
			// mode from the current toggle title.
			if (mIsFlashcardMode) {
				showFlashcardModeFragmentItems();
			}
			else {
				showBookmarksFragmentItems();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Plain bookmarks set: new folder, edit and flashcard toggle visible; both delete items
	 * hidden.
	 */
	private void showBookmarksFragmentItems() {
		if (mMenu == null) {
			return;
		}
		final MenuItem bookMarksDeleteMenuItem = mMenu.findItem(R.id.menu_item_bookmarks_delete);
		final MenuItem deleteMenuItem = mMenu.findItem(R.id.menu_item_delete);
		final MenuItem newMenuItem = mMenu.findItem(R.id.menu_item_new_folder);
		final MenuItem editMenuItem = mMenu.findItem(R.id.menu_item_edit);
		final MenuItem flashcardMenuItem = mMenu.findItem(R.id.menu_item_flashcards);
		newMenuItem.setTitle(R.string.new_folder);
		editMenuItem.setTitle(R.string.edit);		
		flashcardMenuItem.setTitle(R.string.flashcard_mode);
		bookMarksDeleteMenuItem.setVisible(false);
		deleteMenuItem.setVisible(false);
		newMenuItem.setVisible(true);
		editMenuItem.setVisible(true);
		flashcardMenuItem.setVisible(true);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		
		sp.edit().putInt("selectedBookmarksTabIndex", BOOKMARK_INDEX).commit();
	}

	/**
	 * Bookmarks with checked boxes: delete-selected, new folder and edit visible; history delete
	 * and flashcard toggle hidden.
	 */
	private void showBookmarksFragmentWithCheckboxDeleteItems() {
		if (mMenu == null) {
			return;
		}
		final MenuItem bookMarksDeleteMenuItem = mMenu.findItem(R.id.menu_item_bookmarks_delete);
		final MenuItem deleteMenuItem = mMenu.findItem(R.id.menu_item_delete);
		final MenuItem newMenuItem = mMenu.findItem(R.id.menu_item_new_folder);
		final MenuItem editMenuItem = mMenu.findItem(R.id.menu_item_edit);
		final MenuItem flashcardMenuItem = mMenu.findItem(R.id.menu_item_flashcards);
		newMenuItem.setTitle(R.string.new_folder);
		editMenuItem.setTitle(R.string.edit);
		flashcardMenuItem.setTitle(R.string.flashcard_mode);
		bookMarksDeleteMenuItem.setVisible(true);
		newMenuItem.setVisible(true);
		deleteMenuItem.setVisible(false);
		editMenuItem.setVisible(true);
		flashcardMenuItem.setVisible(false);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("selectedBookmarksTabIndex", BOOKMARK_INDEX).commit();
	}
	
	/**
	 * History set: only the delete-all-history item is visible.
	 */
	private void showHistoryFragmentItems() {
		if (mMenu == null) {
			return;
		}
		final MenuItem bookMarksDeleteMenuItem = mMenu.findItem(R.id.menu_item_bookmarks_delete);
		final MenuItem deleteMenuItem = mMenu.findItem(R.id.menu_item_delete);
		final MenuItem newMenuItem = mMenu.findItem(R.id.menu_item_new_folder);
		final MenuItem editMenuItem = mMenu.findItem(R.id.menu_item_edit);
		final MenuItem flashcardMenuItem = mMenu.findItem(R.id.menu_item_flashcards);
		newMenuItem.setTitle(R.string.new_folder);
		editMenuItem.setTitle(R.string.edit);		
		flashcardMenuItem.setTitle(R.string.flashcard_mode);
		bookMarksDeleteMenuItem.setVisible(false);
		newMenuItem.setVisible(false);
		deleteMenuItem.setVisible(true);
		editMenuItem.setVisible(false);
		flashcardMenuItem.setVisible(false);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("selectedBookmarksTabIndex", HISTORY_INDEX).commit();
	}
	
	/**
	 * Toggles flashcard mode on each call, using the toggle item's title as the current state.
	 * Example: title equals flashcard_mode, so it becomes bookmarks_mode, mIsFlashcardMode turns
	 * true, and only the toggle stays visible. A second call reverses both and restores the new
	 * folder and edit items.
	 */
	private void showFlashcardModeFragmentItems() {
		if (mMenu == null) {
			return;
		}
		final MenuItem bookMarksDeleteMenuItem = mMenu.findItem(R.id.menu_item_bookmarks_delete);
		final MenuItem deleteMenuItem = mMenu.findItem(R.id.menu_item_delete);
		final MenuItem newMenuItem = mMenu.findItem(R.id.menu_item_new_folder);
		final MenuItem editMenuItem = mMenu.findItem(R.id.menu_item_edit);
		final MenuItem flashcardMenuItem = mMenu.findItem(R.id.menu_item_flashcards);
		newMenuItem.setTitle(R.string.new_folder);
		editMenuItem.setTitle(R.string.edit);
		
		// toggle between flashcard and bookmarks mode
		String flashcardItemTitle = flashcardMenuItem.getTitle().toString();
		if(flashcardItemTitle.equalsIgnoreCase(getString(R.string.flashcard_mode))) {
			flashcardMenuItem.setTitle(getString(R.string.bookmarks_mode));
			mIsFlashcardMode = true;
		}
		else {
			flashcardMenuItem.setTitle(getString(R.string.flashcard_mode));
			mIsFlashcardMode = false;
		}
		
		if (mIsFlashcardMode) {
			bookMarksDeleteMenuItem.setVisible(false);
			newMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			editMenuItem.setVisible(false);
			flashcardMenuItem.setVisible(true);
			
		}
		else {
			bookMarksDeleteMenuItem.setVisible(false);
			newMenuItem.setVisible(true);
			deleteMenuItem.setVisible(false);
			editMenuItem.setVisible(true);
			flashcardMenuItem.setVisible(true);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("selectedBookmarksTabIndex", BOOKMARK_INDEX).commit();
	}
	
	/**
	 * Only shows the confirmation dialog; the history is not cleared here.
	 */
	private void deleteAllHistory() {
		FragmentManager fm = getFragmentManager();
		HistoryDialogFragment dialog = new HistoryDialogFragment();
		dialog.show(fm, DIALOG_HISTORY_DELETE);
	}

	private void editBookmarksEntry() {
		// Asynchronous broadcast; the list fragment reacts to it.
		Intent i = new Intent("notificationBookmarksEdit");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void deleteBookmarks() {
		Intent i = new Intent("notificationBookmarksDelete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		// The menu returns to the plain set right after the delete request, without waiting for
		// the fragment to finish.
		showBookmarksFragmentItems();
	}

	private void createNewFolder() {
		final String title = getString(R.string.title);
		// Opens the editor with a default title, this folder as parent, and the new-folder id and
		// folder type constants.
		final Intent i = new Intent(this, EditBookmarksActivity.class);
		i.putExtra("com.miredor.editbookmarks.word", title);
		i.putExtra("com.miredor.editbookmarks.ancestorid", mAncestorId);
		i.putExtra("com.miredor.editbookmarks.bookmarksid", GlobalConstant.NEW_FOLDER_BOOKMARKS_ID);
		i.putExtra("com.miredor.editbookmarks.typeid", GlobalConstant.FOLDER_TYPE_ID);
		startActivity(i);
	}
	
	private void showFlashcards() {
		// Toggles first, so the broadcast carries the mode just switched to.
		showFlashcardModeFragmentItems();
		Intent i = new Intent("notificationFlashcardsShow");
		i.putExtra("com.miredor.flashcards.mode", mIsFlashcardMode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Paired with onRestoreInstanceState, which runs after onCreate and so replaces the mode
		// read from Globals on re-creation.
		savedInstanceState.putBoolean("bookmarksFlashcardModeKey", mIsFlashcardMode);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mIsFlashcardMode = savedInstanceState.getBoolean("bookmarksFlashcardModeKey");
	}
}
