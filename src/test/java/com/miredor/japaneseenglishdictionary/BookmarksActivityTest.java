/*
 * Robolectric tests that drive the bookmarks screens against the user database seeded in setUp.
 * Started activities are not launched on their own: each test takes the intent a screen recorded
 * and builds the next activity from it, assembling chains such as bookmarks, edit screen and
 * folder tree by hand. Rows and menu items are tapped directly, and results are checked in started
 * intents, the database, the list and the action bar menu. idle() must follow anything that sends
 * a local broadcast.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookmarks and history tabs: jobs 10 to 14. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    /**
     * Seeds and inspects the database the screens read; closed in tearDown.
     */
    private UserDatabaseHelper mUserHelper;

    /** Root (1) holds the folder Verbs (2) and the word 日本 (4); Verbs holds 食べる (3). */
    @Before
    public void setUp() {
        mUserHelper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        mUserHelper.insertBookmark("Verbs", 1, GlobalConstant.FOLDER_TYPE_ID);
        // Parent 2 assumes Verbs got id 2 from the insert above, as the setUp comment states.
        mUserHelper.insertBookmark("食べる", 2, GlobalConstant.WORD_TYPE_ID, "eat");
        mUserHelper.insertBookmark("日本", 1, GlobalConstant.WORD_TYPE_ID, "Japan");
    }

    @After
    public void tearDown() {
        mUserHelper.close();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, where LocalBroadcastManager delivers, so
        // pending broadcasts reach their receivers before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<BookmarksActivity> start(int ancestorId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarksActivity.class);
        intent.putExtra("com.miredor.bookmarks.ancestorid", ancestorId);
        // setup() runs create, start and resume; visible() attaches the window so rows exist as
        // child views for getChildAt.
        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().visible();
        idle();
        return controller;
    }

    private static BookmarksActivity open(int ancestorId) {
        return start(ancestorId).get();
    }

    private static ListView list(BookmarksActivity activity, Class<? extends ListFragment> tab) {
        // Returns the first fragment of the asked class, or null when the activity holds none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        return null;
    }

    /** The options menu as the action bar shows it. */
    static Menu menu(android.app.Activity activity) {
        // Reads the menu from the framework's action bar view, looked up by name, to see which
        // items are visible; the cast assumes that view is a Toolbar.
        int actionBar = activity.getResources().getIdentifier("action_bar", "id", "android");
        return ((Toolbar) activity.getWindow().getDecorView().findViewById(actionBar)).getMenu();
    }

    private static String title(ListView list, int position) {
        return ((Cursor) list.getAdapter().getItem(position)).getString(1);
    }

    private static void click(ListView list, int position) {
        // Goes through the item-click path to onListItemClick; getChildAt indexes visible rows, so
        // the position must be on screen.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    private static String started(android.app.Activity activity) {
        // peek leaves the intent queued, whereas getNextStartedActivity removes it.
        return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    /** Picks a folder in FolderTreeViewActivity started by the given screen. */
    private static void pickFolder(android.app.Activity activity, String folder) {
        activity.findViewById(R.id.folder).performClick();
        // Consumes the folder tree intent that the tap on the folder field recorded.
        FolderTreeViewActivity tree = Robolectric.buildActivity(FolderTreeViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView folders = (ListView) tree.findViewById(android.R.id.list);
        for (int i = 0; i < folders.getCount(); i++) {
            // Matches rows by shown text; the loop goes on past a match, so every row with that
            // name is clicked.
            if (((TextView) folders.getChildAt(i)).getText().toString().equals(folder)) {
                folders.performItemClick(folders.getChildAt(i), i, i);
            }
        }
        // Lets the picked folder's broadcast reach the edit screen before the caller reads its
        // folder field.
        idle();
    }

    @Test
    public void folderOpensItsBookmarksAndAWordOpensItsPage() {
        BookmarksActivity root = open(1);
        ListView rootList = list(root, BookmarksFragment.class);
        assertEquals(2, rootList.getCount());
        assertEquals("Verbs", title(rootList, 0));
        assertEquals("日本", title(rootList, 1));

        // Tapping Verbs records an intent carrying its row id 2 as the next ancestor.
        click(rootList, 0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("com.miredor.bookmarks.ancestorid", -1));
        BookmarksActivity verbs = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().visible().get();
        ListView verbsList = list(verbs, BookmarksFragment.class);
        assertEquals("食べる", title(verbsList, 0));

        // A word tap records it in the history, starts DetailActivity and finishes the Verbs
        // screen.
        click(verbsList, 0);
        assertEquals(DetailActivity.class.getName(), started(verbs));
        assertEquals("食べる", mUserHelper.fetchHistory(0));
        assertTrue(verbs.isFinishing());
    }

    @Test
    public void editInASubfolderLeavesTheScreenUnderneathAsItWas() {
        ActivityController<BookmarksActivity> rootController = start(1);
        // Stopping the root screen unregisters its receivers before Verbs opens, as when one
        // screen covers another.
        rootController.pause().stop();
        ActivityController<BookmarksActivity> verbs = start(2);
        shadowOf(verbs.get()).clickMenuItem(R.id.menu_item_edit);
        idle();
        verbs.pause().stop().destroy();
        rootController.restart().start().resume();

        // The edit broadcast reached only Verbs, so the resumed root still opens a bookmarks
        // screen on a folder tap, not the edit screen.
        click(list(rootController.get(), BookmarksFragment.class), 0);
        assertEquals(BookmarksActivity.class.getName(), started(rootController.get()));
    }

    @Test
    public void newFolderIsSavedUnderTheShownFolder() {
        ActivityController<BookmarksActivity> controller = start(2);
        BookmarksActivity verbs = controller.get();
        shadowOf(verbs).clickMenuItem(R.id.menu_item_new_folder);
        EditBookmarksActivity edit = Robolectric.buildActivity(EditBookmarksActivity.class,
                shadowOf(verbs).getNextStartedActivity()).setup().get();
        // The new-folder screen targets the folder shown, Verbs.
        assertEquals("Verbs", ((TextView) edit.findViewById(R.id.folder)).getText().toString());

        ((EditText) edit.findViewById(R.id.word)).setText("Irregular");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());

        // Pausing and resuming makes the fragment query again, picking up the saved folder.
        controller.pause().resume();
        assertEquals("Irregular", title(list(verbs, BookmarksFragment.class), 0));
    }

    @Test
    public void duplicateOrEmptyFolderNameIsRefused() {
        BookmarksActivity root = open(1);
        shadowOf(root).clickMenuItem(R.id.menu_item_new_folder);
        EditBookmarksActivity edit = Robolectric.buildActivity(EditBookmarksActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();

        ((EditText) edit.findViewById(R.id.word)).setText("Verbs");
        // Verbs already exists, so this save is refused.
        edit.findViewById(R.id.save).performClick();
        assertEquals(edit.getString(R.string.folder_name_duplicated), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.word)).setText(" ");
        // A lone space trims to an empty name.
        edit.findViewById(R.id.save).performClick();
        assertEquals(edit.getString(R.string.folder_name_empty), ShadowToast.getTextOfLatestToast());

        assertFalse(edit.isFinishing());
        // Neither refusal closed the screen or added a folder row.
        assertEquals(2, mUserHelper.fetchBookmarksIdsForFolder().size());
    }

    @Test
    public void editModeChecksRowsAndDeletesThemWithWhatIsBelow() {
        BookmarksActivity root = open(1);
        ListView list = list(root, BookmarksFragment.class);
        shadowOf(root).clickMenuItem(R.id.menu_item_edit);
        idle();
        View checkBox = list.getChildAt(0).findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());

        checkBox.performClick();
        idle();
        assertEquals(1, BookmarksFragment.mNumOfChecked);
        // The first check makes the activity show the delete item; unchecking the same row hides
        // it again.
        assertTrue(menu(root).findItem(R.id.menu_item_bookmarks_delete).isVisible());
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        idle();
        assertFalse(menu(root).findItem(R.id.menu_item_bookmarks_delete).isVisible());

        // Deleting checked Verbs also removes 食べる beneath it, leaving only 日本.
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(root).clickMenuItem(R.id.menu_item_bookmarks_delete);
        idle();

        assertEquals(1, list.getCount());
        assertEquals("日本", title(list, 0));
        assertFalse(mUserHelper.isBookmarked("食べる"));
    }

    @Test
    public void editedFolderIsRenamedAndMovedAndAWordMoved() {
        // Nouns becomes row 5, the folder the move assertion below looks up.
        mUserHelper.insertBookmark("Nouns", 1, GlobalConstant.FOLDER_TYPE_ID);
        ActivityController<BookmarksActivity> controller = start(1);
        BookmarksActivity root = controller.get();
        ListView list = list(root, BookmarksFragment.class);
        shadowOf(root).clickMenuItem(R.id.menu_item_edit);
        idle();

        click(list, 0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        // In edit mode a tap opens EditBookmarksActivity on Verbs, row 2.
        assertEquals(2, intent.getIntExtra("com.miredor.editbookmarks.bookmarksid", -1));
        EditBookmarksActivity folder = Robolectric.buildActivity(EditBookmarksActivity.class, intent).setup().get();
        ((EditText) folder.findViewById(R.id.word)).setText("Actions");
        pickFolder(folder, "Nouns");
        assertEquals("Nouns", ((TextView) folder.findViewById(R.id.folder)).getText().toString());
        folder.findViewById(R.id.save).performClick();

        assertEquals("Actions", mUserHelper.fetchBookmarkTitle(2));
        // Row 2 is now the first child of Nouns, row 5.
        assertEquals(2, mUserHelper.fetchBookmarksAt(5, 0).get("rowId").intValue());

        controller.pause().resume();
        // With Verbs gone from the root, 日本 sits at position 1.
        assertEquals("日本", title(list, 1));
        click(list, 1);
        EditBookmarksActivity word = Robolectric.buildActivity(EditBookmarksActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        // The edit screen opened on a word disables its name field.
        assertFalse(word.findViewById(R.id.word).isEnabled());
        pickFolder(word, "Actions");
        word.findViewById(R.id.save).performClick();

        // Actions now holds 食べる and the moved 日本.
        assertEquals(2, mUserHelper.countBookmarksIn(2));
        assertEquals(0, mUserHelper.countBookmarksIn(1));
    }

    @Test
    public void historyTabOpensAWordAndDeletesAll() {
        mUserHelper.insertHistory("日本");
        BookmarksActivity activity = open(1);
        // Tab 1 is the history list.
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        ListView history = list(activity, HistoryFragment.class);
        assertEquals("日本", ((TextView) history.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        click(history, 0);
        assertEquals(DetailActivity.class.getName(), started(activity));
        // Opening the word from history adds a second entry, so the count goes from 1 to 2.
        assertEquals(2, mUserHelper.countHistory());

        shadowOf(activity).clickMenuItem(R.id.menu_item_delete);
        idle();
        // Confirming deletes the whole history, and the tab's list empties with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, mUserHelper.countHistory());
        assertEquals(0, history.getCount());
    }

    @Test
    public void flashcardModeOpensTheFolderAsADeck() {
        BookmarksActivity root = open(1);
        // After idle the fragment is in flashcard mode, so a folder tap opens its deck at card 0
        // instead of the folder.
        shadowOf(root).clickMenuItem(R.id.menu_item_flashcards);
        idle();

        click(list(root, BookmarksFragment.class), 0);

        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(FlashcardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(FlashcardFragment.EXTRA_BOOKMARKS_ID, -1));
        assertEquals(0, intent.getIntExtra(FlashcardFragment.EXTRA_NTH, -1));
    }
}
