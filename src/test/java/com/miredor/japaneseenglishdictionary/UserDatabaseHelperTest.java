/*
 * Tests the bookmark folder tree, stored as a closure table in which treepaths holds one row per
 * ancestor and descendant pair with the path length between them, and the history trimming. setUp
 * builds three folders and a word under the root, row 1, and the expected ids rely on new rows
 * being numbered 2 to 5 in insertion order. Paths are read with raw SQL and folder listings are
 * checked through each row's title and depth.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The folder tree (a closure table) and the history rules that the bookmark jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseHelperTest {
    private UserDatabaseHelper mHelper;

    /** Root (1) > A (2) > B (3) > word (4); root (1) > C (5). */
    @Before
    public void setUp() {
        mHelper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        mHelper.insertBookmark("A", 1, GlobalConstant.FOLDER_TYPE_ID);
        mHelper.insertBookmark("B", 2, GlobalConstant.FOLDER_TYPE_ID);
        // The word row takes its English gloss as a fourth argument; folder rows take none.
        mHelper.insertBookmark("日本", 3, GlobalConstant.WORD_TYPE_ID, "Japan");
        mHelper.insertBookmark("C", 1, GlobalConstant.FOLDER_TYPE_ID);
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    /** "ancestor:length" of every path that ends at the row, nearest ancestor last. */
    private String paths(int rowId) {
        // Sorting by length descending puts the farthest ancestor first and the row's own path, of
        // length 0, last; a removed row gives an empty string.
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "select ancestor || ':' || length from treepaths where descendant = ? order by length desc",
                new String[] { String.valueOf(rowId) });
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(' ');
        }
        c.close();
        return sb.toString().trim();
    }

    /**
     * Each row prints as its title followed directly by its depth, so the root reads Bookmarks0.
     */
    private static String folders(ArrayList list) {
        StringBuilder sb = new StringBuilder();
        for (Object row : list) {
            HashMap data = (HashMap) row;
            sb.append(data.get("title")).append(data.get("length")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void insertedRowGetsAPathFromEveryAncestorAndItself() {
        // The word under B has four paths: from the root at 3, A at 2, B at 1 and itself at 0.
        assertEquals("1:3 2:2 3:1 4:0", paths(4));
        assertEquals("1:1 5:0", paths(5));
    }

    @Test
    public void moveAtCarriesTheWholeSubtreeUnderTheNewParent() {
        // Moving A under C gives every node in A's subtree paths through C: root to the word
        // becomes 1 (root to C) + 1 (C to A) + 2 (A to word) = 4, and A and B list one level
        // deeper.
        mHelper.moveAt(2, 5);

        assertEquals("1:2 5:1 2:0", paths(2));
        assertEquals("1:4 5:3 2:2 3:1 4:0", paths(4));
        assertEquals("Bookmarks0 C1 A2 B3", folders(mHelper.fetchBookmarksIdsForFolder()));
    }

    @Test
    public void removingAFolderRemovesEverythingBelowIt() {
        // Removing folder A also removes B and the word with all their paths, so the word is no
        // longer bookmarked and B's title reads as empty.
        mHelper.removeBookmarks(2);

        assertEquals("", mHelper.fetchBookmarkTitle(3));
        assertFalse(mHelper.isBookmarked("日本"));
        assertEquals("", paths(4));
        assertEquals("Bookmarks0 C1", folders(mHelper.fetchBookmarksIdsForFolder()));
    }

    @Test
    public void folderListIsDepthFirstAndCanLeaveOutAFolderWithItsSubfolders() {
        // Folders are listed depth first from the root; passing an id leaves out that folder and
        // its subfolders, so 2 drops A and B while 3 drops only B.
        assertEquals("Bookmarks0 A1 B2 C1", folders(mHelper.fetchBookmarksIdsForFolder()));
        assertEquals("Bookmarks0 C1", folders(mHelper.fetchBookmarksIdsForFolder(2)));
        assertEquals("Bookmarks0 A1 C1", folders(mHelper.fetchBookmarksIdsForFolder(3)));
    }

    @Test
    public void keepLatestEntriesKeepsOnlyTheNewestHistory() {
        for (String word : new String[] { "一", "二", "三", "四" }) {
            mHelper.insertHistory(word);
        }
        // Keeping the latest two removes the two oldest entries; index 0 is then the oldest kept
        // entry, and an index past the end gives null.
        mHelper.keepLatestEntries(2);

        assertEquals(2, mHelper.countHistory());
        assertEquals("三", mHelper.fetchHistory(0));
        assertEquals("四", mHelper.fetchHistory(1));
        assertEquals(null, mHelper.fetchHistory(2));
    }

    @Test
    public void folderNamesAreDuplicatesAcrossTheWholeTreeButWordsAreNot() {
        // Folder names are checked against every folder in the tree, not one parent's children,
        // and a word's title does not count as a folder name.
        assertTrue(mHelper.isDupFolderName("B"));
        assertFalse(mHelper.isDupFolderName("日本"));
    }
}
