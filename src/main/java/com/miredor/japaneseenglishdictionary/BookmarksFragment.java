/*
 * Lists the direct children of one bookmarks folder through a cursor adapter and sends each tap to
 * the edit, flashcard, subfolder or word screen. Three local broadcast receivers, registered only
 * between onResume and onPause, toggle edit mode, delete the checked rows and switch flashcard
 * mode. Checkbox clicks bound in bindView go through check(), which keeps mCheckedIds and the
 * static mNumOfChecked in step. The helper made in onCreate serves every query until onDestroy,
 * where the cursor is released before the helper closes.
 */
package com.miredor.japaneseenglishdictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lists the folders (in bold) and words right under one folder. A folder opens the bookmarks
 * screen on it, or its flashcards in flashcard mode; a word opens its page. In edit mode the rows
 * get checkboxes for deleting and a tapped row opens EditBookmarksActivity.
 */
public class BookmarksFragment extends ListFragment {
    private static final String TAG = "BookmarksFragment";

    /**
     * The number of checked rows. BookmarksActivity reads it to choose its menu items.
     */
    public static int mNumOfChecked = 0;

    /**
     * The folder whose children are listed; read from the arguments newInstance stores, so it
     * survives re-creation of the fragment.
     */
    private int mAncestorId;
    /**
     * Starts false and flips on each edit broadcast; while true, bindView shows checkboxes and
     * onListItemClick opens the edit screen.
     */
    private boolean mIsEditing;
    /**
     * Seeded from the application-wide Globals in onCreate, then kept current by broadcasts, which
     * arrive only while this fragment is resumed.
     */
    private boolean mIsFlashcardMode;
    /**
     * Row ids of the checked rows; being a set, a repeated check counts once, and bindView reads
     * it to give a recycled row the right checkbox state.
     */
    private HashSet<Integer> mCheckedIds = new HashSet<Integer>();
    private BookmarksCursorAdapter mAdapter;
    private UserDatabaseHelper mUserDatabaseHelper;

    private BroadcastReceiver mEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries no target state, so two broadcasts bring the mode back to where
            // it started.
            mIsEditing = !mIsEditing;
            // Checks do not outlive the mode, so the delete item goes with them.
            if (mNumOfChecked > 0) {
                mCheckedIds.clear();
                mNumOfChecked = 0;
                sendBroadcast(GlobalConstant.NOTIFICATION_CHECKBOX_UNCHECKED);
            }
            // Rebinds the visible rows from the current cursor, so checkboxes appear or vanish
            // without a new query.
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Removing a folder removes everything below it too.
     */
    private BroadcastReceiver mDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The set is cleared only after the loop, because clearing it inside would break the
            // iteration over it.
            for (int rowId : mCheckedIds) {
                mUserDatabaseHelper.removeBookmarks(rowId);
            }
            mCheckedIds.clear();
            mNumOfChecked = 0;
            updateList();
        }
    };

    private BroadcastReceiver mFlashcardModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra turns flashcard mode off, since the default is false.
            mIsFlashcardMode = intent.getBooleanExtra("com.miredor.flashcards.mode", false);
        }
    };

    public static BookmarksFragment newInstance(int ancestorId) {
        Bundle args = new Bundle();
        args.putInt(GlobalConstant.ANCESTOR_ID_KEY, ancestorId);
        BookmarksFragment fragment = new BookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAncestorId = getArguments().getInt(GlobalConstant.ANCESTOR_ID_KEY);
        // The application object must be a Globals, or this cast fails.
        mIsFlashcardMode = ((Globals) getActivity().getApplication()).isFlashcardMode();
        // The count is static and so shared by every instance; a new screen starts from zero
        // whatever another left behind.
        mNumOfChecked = 0;

        mUserDatabaseHelper = new UserDatabaseHelper(getActivity());
        // bindView reads columns 0, 1 and 2 as row id, title and type id, so the query must keep
        // that order.
        mAdapter = new BookmarksCursorAdapter(getActivity(), mUserDatabaseHelper.fetchBookmarks(mAncestorId, 1));
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows what EditBookmarksActivity saved meanwhile.
        updateList();
        // Only the screen in front hears the menu; the ones underneath keep their modes.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(mEditReceiver, new IntentFilter(GlobalConstant.NOTIFICATION_BOOKMARKS_EDIT));
        manager.registerReceiver(mDeleteReceiver, new IntentFilter(GlobalConstant.NOTIFICATION_BOOKMARKS_DELETE));
        manager.registerReceiver(mFlashcardModeReceiver, new IntentFilter(GlobalConstant.NOTIFICATION_FLASHCARDS_SHOW));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Counterpart of onResume: a paused screen ignores menu broadcasts meant for the one in
        // front.
        manager.unregisterReceiver(mEditReceiver);
        manager.unregisterReceiver(mDeleteReceiver);
        manager.unregisterReceiver(mFlashcardModeReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Close the cursor before the helper that produced it.
        mAdapter.changeCursor(null);
        mUserDatabaseHelper.close();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Looks the row up again by list position within this folder instead of reading the
        // adapter's cursor, so a tap maps to the shown row only while this query orders rows as
        // fetchBookmarks does.
        HashMap<String, Integer> info = mUserDatabaseHelper.fetchBookmarksAt(mAncestorId, position);
        int rowId = info.get("rowId");
        int typeId = info.get("typeId");
        String title = mUserDatabaseHelper.fetchBookmarkTitle(rowId);
        Intent intent;

        // Edit mode is tested first, so in edit mode a folder tap opens the edit screen rather
        // than the folder.
        if (mIsEditing) {
            intent = new Intent(getActivity(), EditBookmarksActivity.class);
            intent.putExtra("com.miredor.editbookmarks.word", title);
            intent.putExtra("com.miredor.editbookmarks.ancestorid", mAncestorId);
            intent.putExtra("com.miredor.editbookmarks.bookmarksid", rowId);
            intent.putExtra("com.miredor.editbookmarks.typeid", typeId);
            startActivity(intent);
        } else if (typeId == GlobalConstant.FOLDER_TYPE_ID && mIsFlashcardMode) {
            intent = new Intent(getActivity(), FlashcardActivity.class);
            intent.putExtra(FlashcardFragment.EXTRA_BOOKMARKS_ID, rowId);
            intent.putExtra(FlashcardFragment.EXTRA_NTH, 0);
            startActivity(intent);
        } else if (typeId == GlobalConstant.FOLDER_TYPE_ID) {
            intent = new Intent(getActivity(), BookmarksActivity.class);
            // A new bookmarks screen for the subfolder is stacked on this one.
            intent.putExtra("com.miredor.bookmarks.ancestorid", rowId);
            startActivity(intent);
        } else {
            // Record the word in the history, then open it as HistoryFragment does.
            mUserDatabaseHelper.insertHistory(title);
            // Lets MainListFragment reload its history list.
            sendBroadcast(GlobalConstant.NOTIFICATION_MAIN_LIST_UPDATE);

            // No position extra is sent, so DetailActivity opens the last history entry, the word
            // inserted above.
            intent = new Intent(getActivity(), DetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void updateList() {
        // changeCursor closes the previous cursor, so repeated refreshes leave no cursors open.
        mAdapter.changeCursor(mUserDatabaseHelper.fetchBookmarks(mAncestorId, 1));
    }

    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(action));
    }

    /**
     * The first check and the last uncheck tell BookmarksActivity to swap its menu items.
     */
    private void check(int rowId, boolean checked) {
        if (checked) {
            mCheckedIds.add(rowId);
        } else {
            mCheckedIds.remove(rowId);
        }
        // The count comes from the set, so it stays right when an id is checked twice or an absent
        // id unchecked. Example: checking rows 2 and 4 gives 2; unchecking 4 gives 1 and no
        // broadcast; unchecking 2 gives 0 and sends the unchecked broadcast.
        mNumOfChecked = mCheckedIds.size();

        if (checked && mNumOfChecked == 1) {
            sendBroadcast(GlobalConstant.NOTIFICATION_CHECKBOX_CHECKED);
        } else if (!checked && mNumOfChecked == 0) {
            sendBroadcast(GlobalConstant.NOTIFICATION_CHECKBOX_UNCHECKED);
        }
    }

    /**
     * Not static, because bindView reads the fragment's edit mode and checked set.
     */
    private class BookmarksCursorAdapter extends CursorAdapter {
        public BookmarksCursorAdapter(Context context, Cursor cursor) {
            // Flag 0 asks for no automatic requery; the list changes only through changeCursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.flashcard_list_view_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int rowId = cursor.getInt(0);
            TextView titleView = (TextView) view.findViewById(R.id.text2);
            titleView.setText(cursor.getString(1));
            titleView.setTypeface(null, cursor.getInt(2) == GlobalConstant.FOLDER_TYPE_ID ? Typeface.BOLD : Typeface.NORMAL);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            checkBox.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
            // A recycled row view takes its checked state from the set, not from the row it showed
            // before.
            checkBox.setChecked(mCheckedIds.contains(rowId));
            // The listener is replaced on every bind so it reports the row id now shown.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(rowId, ((CheckBox) v).isChecked());
                }
            });
        }
    }
}
