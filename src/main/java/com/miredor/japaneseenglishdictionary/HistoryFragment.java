/*
 * Lists history rows from UserDatabaseHelper through a CursorAdapter that shows columns 1 and 2 in
 * two-line items. The helper, the cursor and a delete-all receiver live from onCreate to
 * onDestroy. A click re-records the word, asks the main list to redraw, opens DetailActivity and
 * finishes the host. The delete-all broadcast clears the table and swaps in a freshly fetched
 * cursor.
 */
package com.miredor.japaneseenglishdictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HistoryFragment extends ListFragment {
    private static final String TAG = "HistoryFragment";
    private HistoryCursorAdapter mAdapter;
    private UserDatabaseHelper mUserDatabaseHelper;

    /**
     * changeCursor closes the old cursor, so only the new one needs closing in onDestroy.
     */
    private BroadcastReceiver mDeleteAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mUserDatabaseHelper.removeAllHistory();
            Cursor cursor = mUserDatabaseHelper.fetchHistory();
            mAdapter.changeCursor(cursor);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserDatabaseHelper = new UserDatabaseHelper(getActivity());
        // bindView reads column indexes 1 and 2, so this query must return at least three columns.
        Cursor cursor = mUserDatabaseHelper.fetchHistory();

        mAdapter = new HistoryCursorAdapter(getActivity(), cursor);
        setListAdapter(mAdapter);

        // Registering in onCreate keeps the receiver active while the fragment is paused. It must
        // be paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteAllReceiver,
                new IntentFilter(GlobalConstant.NOTIFICATION_HISTORY_DELETE_ALL));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_history, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // The adapter's current cursor is closed before the helper that produced it.
        mAdapter.getCursor().close();
        mUserDatabaseHelper.close();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteAllReceiver);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The word comes from the row's text1 view, which bindView filled from cursor column 1.
        String title = (String) ((TextView) v.findViewById(android.R.id.text1)).getText();

        // Record the word in the history
        mUserDatabaseHelper.insertHistory(title);

        // Redraw the list view
        Intent notificationIntent = new Intent(GlobalConstant.NOTIFICATION_MAIN_LIST_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);

        // Start DetailActivity
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        // CLEAR_TOP removes activities above an existing DetailActivity in the task, and NEW_TASK
        // is needed alongside the finish() that follows.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private static class HistoryCursorAdapter extends CursorAdapter {
        public HistoryCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(
                    android.R.layout.simple_list_item_2, parent, false);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 1 fills the first line and column 2 the second. getString may return null for
            // a NULL value, which then shows as empty text.
            String title1 = cursor.getString(1);
            String title2 = cursor.getString(2);
            ((TextView) view.findViewById(android.R.id.text1)).setText(title1);
            ((TextView) view.findViewById(android.R.id.text2)).setText(title2);
        }
    }
}
