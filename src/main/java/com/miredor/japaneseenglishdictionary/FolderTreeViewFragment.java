/*
 * Shows bookmark folders as a list indented by depth, lets the user pick one, saves the pick and
 * announces it, then closes the host activity. newInstance packs three ints into the arguments
 * bundle, and onCreate reads them back. onCreate then loads folder rows from UserDatabaseHelper
 * and hands them to the inner adapter. The adapter puts a check icon on the row whose rowId
 * matches the ancestor id. onListItemClick reads the same mFolders list by position, so the
 * adapter and the click handler must keep sharing one list. Each row is a map whose "rowId" and
 * "length" values are parsed as integers and whose "title" value is shown as text.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderTreeViewFragment extends ListFragment {

    /**
     * The same keys are written by newInstance and read by onCreate, so a change to one key string
     * must hold on both sides.
     */
    public static final String EXTRA_FOLDER_TREE_VIEW_ANCESTOR_ID
            = "com.miredor.foldertreeview.ancestorId";
    public static final String EXTRA_FOLDER_TREE_VIEW_BOOKMARKS_ID
            = "com.miredor.foldertreeview.bookmarksId";

    public static final String EXTRA_FOLDER_TREE_VIEW_TAG_ID
            = "com.miredor.foldertreeview.tagId";

    /**
     * Holds folder rows in display order. The adapter wraps this same list, so a click position
     * indexes the row that was drawn.
     */
    private ArrayList<HashMap<String, String>> mFolders;

    /**
     * Starts as the folder id to show checked. On a click it is overwritten with the clicked row's
     * id, which is then saved and broadcast.
     */
    private int mAncestorId;
    private int mBookmarksId;
    /**
     * Picks the broadcast sent on a click. FOLDER_TREE_VIEW_TAG_FOR_ADDBOOKMARK_ID (1) sends the
     * add action and FOLDER_TREE_VIEW_TAG_FOR_EDITBOOKMARK_ID (2) sends the edit action. Any other
     * value sends nothing but still saves and finishes.
     */
    private int mTagId;

    /**
     * The values go into the arguments bundle rather than fields because the system restores a
     * re-created fragment with its arguments. Build the fragment only through this method, since
     * onCreate calls getArguments() without a null check.
     */
    public static FolderTreeViewFragment newInstance(int ancestorId, int bookmarksId, int tagId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_FOLDER_TREE_VIEW_ANCESTOR_ID, ancestorId);
        args.putInt(EXTRA_FOLDER_TREE_VIEW_BOOKMARKS_ID, bookmarksId);
        args.putInt(EXTRA_FOLDER_TREE_VIEW_TAG_ID, tagId);

        FolderTreeViewFragment fragment = new FolderTreeViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /****************************************
     *
     * Override methods
     *
     *****************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        mAncestorId = getArguments().getInt(EXTRA_FOLDER_TREE_VIEW_ANCESTOR_ID);
        mBookmarksId = getArguments().getInt(EXTRA_FOLDER_TREE_VIEW_BOOKMARKS_ID);
        mTagId = getArguments().getInt(EXTRA_FOLDER_TREE_VIEW_TAG_ID);

        UserDatabaseHelper DBHelper = new UserDatabaseHelper(getActivity());

        // A negative bookmarks id, such as -1, selects the overload that takes no id. A zero or
        // positive id is passed to the other overload.
        if (mBookmarksId < 0) {
            mFolders = DBHelper.fetchBookmarksIdsForFolder();
        } else {
            mFolders = DBHelper.fetchBookmarksIdsForFolder(mBookmarksId);
        }

        // The adapter receives a copy of the ancestor id taken at this point. Reassigning
        // mAncestorId on a click does not move the check mark.
        setListAdapter(new FolderListArrayAdapter(getActivity(), R.layout.folder_tree_view_item, mFolders, mAncestorId));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        HashMap<String, String> info = mFolders.get(position);
        String title = info.get("title");
        // Integer.valueOf throws NumberFormatException if the stored rowId is not an integer
        // string.
        mAncestorId = Integer.valueOf(info.get("rowId"));

        // Remember the selected folder
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit() writes synchronously, so the saved folder id is on disk before any receiver
        // runs or the activity finishes.
        settings.edit().putInt(GlobalConstant.BOOKMARKS_FOLDER_ID, mAncestorId).commit();

        if (mTagId == GlobalConstant.FOLDER_TREE_VIEW_TAG_FOR_ADDBOOKMARK_ID) {
            Intent notificationIntent = new Intent(GlobalConstant.NOTIFICATION_ADDBOOKMARKS_UPDATE);
            notificationIntent.putExtra(GlobalConstant.NOTIFICATION_ADDBOOKMARKS_FOLDER_TITLE_KEY, title);
            notificationIntent.putExtra(GlobalConstant.NOTIFICATION_ADDBOOKMARKS_FOLDER_ID_KEY, mAncestorId);
            // sendBroadcastSync runs the matching receivers before it returns, so they see the
            // pick before finish() below. The edit case uses sendBroadcast, which only queues
            // delivery.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(notificationIntent);
        } else if (mTagId == GlobalConstant.FOLDER_TREE_VIEW_TAG_FOR_EDITBOOKMARK_ID) {
            Intent notificationIntent = new Intent(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_UPDATE);
            notificationIntent.putExtra(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_FOLDER_TITLE_KEY, title);
            notificationIntent.putExtra(GlobalConstant.NOTIFICATION_EDITBOOKMARKS_FOLDER_ID_KEY, mAncestorId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
        }

        // Every click ends the host activity, whichever tag was set.
        getActivity().finish();
    }

    /////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_folder_tree_view, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_folder_tree_view_list, menu);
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

    ///////////////////////////////////////////////////////////////
    private class FolderListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context mContext;
        private final ArrayList<HashMap<String, String>> mObjects;
        /**
         * Fixed when the adapter is built and compared with each row's rowId to place the check
         * icon.
         */
        private int mAncestorId;

        public FolderListArrayAdapter(Context context, int resource, ArrayList<HashMap<String, String>> objects, int ancestorId) {
            super(context, resource, objects);
            mObjects = objects;
            mContext = context;
            mAncestorId = ancestorId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView entryView;
            // A layout is inflated only when there is no recycled view to reuse. Its root must be
            // a TextView, because of the cast below.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.folder_tree_view_item, parent, false);
            }

            entryView = (TextView) convertView;
            HashMap<String, String> info = mObjects.get(position);
            String title = info.get("title");
            int rowId = Integer.valueOf(info.get("rowId"));
            int length = Integer.valueOf(info.get("length"));

            // Indent each folder by its depth in the tree
            entryView.setText(title);
            // Left padding is in pixels, with 50 per depth level on top of a base of 30. For
            // example, length 0 gives 30 and length 2 gives 2*50+30 = 130.
            entryView.setPadding(length * 50 + 30, entryView.getPaddingTop(),
                    entryView.getPaddingRight(), entryView.getPaddingBottom());

            // With unique rowIds, at most one row gets the check icon.
            if (mAncestorId == rowId) {
                entryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.btn_check_on, 0);
            } else {
                // Icons must be cleared here because a recycled view may still carry the check
                // from another row.
                entryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return convertView;
        }
    }
}
