package com.miredor.japaneseenglishdictionary;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The search screen. A kana reading searches the readings and latin letters the English meanings;
 * with an empty box the list shows the history. A tapped word is recorded in the history and
 * opened in DetailActivity.
 */
public class MainListFragment extends ListFragment {
    private static final String TAG = "MainListFragment";
    private EditText mSearchText;
    private LemmaCursorAdapter mAdapter;
    private JPDatabaseHelper mJpHelper;
    private UserDatabaseHelper mUserDatabaseHelper;

    /**
     * HistoryFragment and DetailFragment send this when the history changes.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mJpHelper = new JPDatabaseHelper(getActivity());
        mUserDatabaseHelper = new UserDatabaseHelper(getActivity());
        mAdapter = new LemmaCursorAdapter(getActivity(), mUserDatabaseHelper.fetchHistory());
        setListAdapter(mAdapter);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter(GlobalConstant.NOTIFICATION_MAIN_LIST_UPDATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_list, container, false);

        mSearchText = (EditText) v.findViewById(R.id.searchText);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateList();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history may have been deleted on the bookmarks screen meanwhile.
        updateList();
    }

    @Override
    public void onDestroy() {
        // changeCursor closes the cursor before the helpers that produced it are closed.
        mAdapter.changeCursor(null);
        mJpHelper.close();
        mUserDatabaseHelper.close();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_bookmarks:
                startActivity(new Intent(getActivity(), BookmarksActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Both the search and the history cursors hold the word in column 1.
        String word = ((Cursor) mAdapter.getItem(position)).getString(1);

        // Record the word in the history, cut back to the latest entries once it grows too long.
        mUserDatabaseHelper.insertHistory(word);
        if (mUserDatabaseHelper.countHistory() > GlobalConstant.MAX_NUM_HISTORY) {
            mUserDatabaseHelper.keepLatestEntries(GlobalConstant.KEEP_NUM_HISTORY);
        }

        // Without a position extra DetailActivity opens the last history entry, this word.
        startActivity(new Intent(getActivity(), DetailActivity.class));
    }

    /**
     * FTS queries take a prefix term, so a reading or word shows its matches while it is typed.
     * Input that is neither kana nor latin letters matches nothing.
     */
    private void updateList() {
        String word = mSearchText.getText().toString().trim();
        Cursor cursor = null;

        if (word.length() == 0) {
            cursor = mUserDatabaseHelper.fetchHistory();
        } else if (word.matches("[\u3040-\u30ff]+")) {
            cursor = mJpHelper.queryYomiFTS(word + "*");
        } else if (word.matches("[A-Za-z ]+")) {
            cursor = mJpHelper.queryEnglishFTS(word + "*");
        }
        mAdapter.changeCursor(cursor);
    }

    private static class LemmaCursorAdapter extends CursorAdapter {
        public LemmaCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        }
    }
}
