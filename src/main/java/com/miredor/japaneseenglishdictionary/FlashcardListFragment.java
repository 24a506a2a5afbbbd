/*
 * Lists flashcard entries passed in as a serializable list of maps, each read for "title",
 * "checked" and "rowid". In normal mode, tapping a row broadcasts its position locally and
 * finishes the activity. The edit menu item toggles a mode whose rows carry checkboxes, and
 * tapping a row then opens EditCardListActivity. The delete item removes checked entries from the
 * user database and from mCardIds, which the adapter shares as its backing list, then sends a
 * synchronous "notificationFlashcardUpdate" broadcast. mIsEditing picks the row layout, and the
 * static mNumOfChecked counts checked boxes to show or hide the delete item.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FlashcardListFragment extends ListFragment {

    public static final String EXTRA_FLASHCARD_LIST_DECK_ID = "com.miredor.flaschardList.deckId";
    public static final String EXTRA_FLASHCARD_LIST_CARD_IDS = "com.toplefsoft.flaschardList.cardIds";
    /**
     * Same list object the adapter displays, so removing an entry here removes the row after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> mCardIds;
    private FlashcardListArrayAdapter mAdapter;
    private boolean mIsEditing;
    /**
     * Captured in onCreateOptionsMenu; the checkbox listener calls setVisible on it, so the menu
     * must exist before a box is clicked.
     */
    private MenuItem mDeleteMenuItem;

    public FlashcardListFragment() {

    }

    /**
     * cardIds must hold serializable maps, because onCreate casts the argument back to an
     * ArrayList of HashMaps.
     */
    public static FlashcardListFragment newInstance(int deckId, ArrayList cardIds) {

        Bundle args = new Bundle();
        args.putInt(EXTRA_FLASHCARD_LIST_DECK_ID, deckId);
        args.putSerializable(EXTRA_FLASHCARD_LIST_CARD_IDS, cardIds);

        FlashcardListFragment flashcardListFragment = new FlashcardListFragment();
        flashcardListFragment.setArguments(args);

        return flashcardListFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the adapter is built on the next lines, since the adapter constructor
        // hands mCardIds to ArrayAdapter as its backing list.
        mCardIds = (ArrayList)getArguments().getSerializable(EXTRA_FLASHCARD_LIST_CARD_IDS);
        mIsEditing = false;
        // The counter is static and outlives earlier fragment instances, so it is reset here with
        // each new fragment.
        mNumOfChecked = 0;

        mAdapter = new FlashcardListArrayAdapter(getActivity(), R.layout.flashcard_list_view_item);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mIsEditing) {
            Intent intent = new Intent(getActivity(), EditCardListActivity.class);
            // The position indexes mCardIds, which is passed along so the edit screen can resolve
            // it.
            intent.putExtra("com.miredor.editCardList.nTh", position);
            intent.putExtra("com.toplefsoft.editCardList.cardIds", mCardIds);
            startActivity(intent);
        } else {
            // Send broadcast
            Intent intent = new Intent("notificationFlashcardShow");
            // Receivers of "notificationFlashcardShow" get the index into the card list, not a
            // database row id.
            intent.putExtra("notificationFlashcardShowNthIdKey", position);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcard_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_flashcard_list_1, menu);
        mDeleteMenuItem = menu.findItem(R.id.menu_item_delete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                delete();
                return true;
            case R.id.menu_item_edit:
                edit();
                return true;
            // Home finishes the activity and still defers to the superclass for the return value.
            case android.R.id.home:
                getActivity().finish();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Private method
    private void delete() {
        int rowId;

        // Positions only get entries when their checkbox is clicked in edit mode.
        SparseBooleanArray checkedArray = mAdapter.getCheckedArray();
        // Walk backwards so removing a card does not shift the positions still to be checked
        for (int i = checkedArray.size() - 1; i >= 0; i--) {
            // SparseBooleanArray keeps keys sorted ascending, so with positions 1 and 3 checked
            // the loop removes 3 and then 1; going forward, index 3 would then point at the former
            // entry 4.
            if (checkedArray.valueAt(i)) {
                // The key is the list position, while "rowid" is the database row the bookmark is
                // removed by; the cast expects an Integer in the map.
                rowId = (int)mCardIds.get(checkedArray.keyAt(i)).get("rowid");
                UserDatabaseHelper db = new UserDatabaseHelper(getActivity());
                db.removeBookmarks(rowId);
                db.close();
                // keyAt returns an int, so this calls ArrayList.remove(int) and removes by index,
                // not by value.
                mCardIds.remove(checkedArray.keyAt(i));
            }
        }
        // Update list
        mNumOfChecked = 0;
        // Checked positions refer to the old ordering, so they are cleared once entries are gone.
        mAdapter.getCheckedArray().clear();
        mAdapter.notifyDataSetChanged();
        Intent intent = new Intent("notificationFlashcardUpdate");
        // sendBroadcastSync runs the registered receivers before returning, so listeners refresh
        // before this method ends.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
    }

    private void edit() {
        // notifyDataSetChanged makes getView rebuild every visible row with the other layout; the
        // checked array is kept, so boxes reappear as they were.
        mIsEditing = !mIsEditing;
        mAdapter.notifyDataSetChanged();
    }


    /*
     *  Custom list adapter
     */
    public static int mNumOfChecked = 0;
    private class FlashcardListArrayAdapter extends ArrayAdapter<HashMap<String, Object>> {

        private final Context mContext;
        /**
         * Maps list position to checkbox state; positions never clicked are absent and read as
         * false.
         */
        private SparseBooleanArray mCheckedArray;

        public SparseBooleanArray getCheckedArray() {
            return mCheckedArray;
        }


        public FlashcardListArrayAdapter(Context context, int resource) {
            super(context, resource, mCardIds);
            mContext = context;
            mCheckedArray = new SparseBooleanArray();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            TextView itemView;

            if (mIsEditing) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.flashcard_list_view_item, parent, false);
                itemView = (TextView)rowView.findViewById(R.id.text2);
                CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkbox);
                // Rows are re-inflated, so each checkbox's state is restored from the array.
                checkBox.setChecked(mCheckedArray.get(position));

                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox2 = (CheckBox)v;
                        mCheckedArray.put(position, checkBox2.isChecked());

                        // The first check (count 0 to 1) shows the delete item and the last
                        // uncheck (1 to 0) hides it; checking two boxes and unchecking one goes 0,
                        // 1, 2, 1 and keeps it visible.
                        if (checkBox2.isChecked() && mNumOfChecked == 0) {
                            mNumOfChecked++;
                            mDeleteMenuItem.setVisible(true);
                        } else if (checkBox2.isChecked()) {
                            mNumOfChecked++;
                        } else if (!checkBox2.isChecked() && mNumOfChecked == 1) {
                            mNumOfChecked--;
                            mDeleteMenuItem.setVisible(false);
                        } else if (!checkBox2.isChecked()) {
                            mNumOfChecked--;
                        }
                    }
                });
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.flashcard_list_view_item_without_checkbox, parent, false);
                // In the layout without a checkbox the inflated root is itself the TextView.
                itemView = (TextView)rowView;
            }

            HashMap<String, Object> listElement = mCardIds.get(position);
            String title = (String)listElement.get("title");
            int checked = (int)listElement.get("checked");
            itemView.setText(title);


            // A positive "checked" value puts the check icon in the right-hand compound drawable
            // slot; zero clears all four slots.
            if (checked > 0) {
                itemView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.btn_check_on, 0);
            } else {
                itemView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return rowView;
        }

    }

}
