/*
 * Stores bookmarks and search history in an SQLite database that SQLiteAssetHelper copies from the
 * app's bundled assets. Bookmarks form a tree held as a closure table: treepaths has one row per
 * (ancestor, descendant) pair with their distance as length, including a length-0 row linking each
 * node to itself. Insert, move and remove keep that table complete, and the listing queries select
 * direct children through rows of length 1. The folder-list methods build a map from each folder
 * to its child folders, flatten it depth-first with traverse starting at the root constant, and
 * then look up each folder's title and depth. History is a separate table that keepLatestEntries
 * trims to the newest rows.
 */
package com.miredor.japaneseenglishdictionary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class UserDatabaseHelper extends SQLiteAssetHelper {
	private static final String TAG = "UserDatabaseHelper";
	/**
	 * SQLiteAssetHelper opens user.db from the app's assets under this name, so the name has to
	 * match the bundled file.
	 */
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "user.db";

	public UserDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
    /**
     * Returns the rows exactly level steps below the ancestor, with rowid aliased as _id, the
     * column name CursorAdapter requires. Rows with no display_order become the text '2147483647',
     * so they sort after every row that has an order. Ties go to the higher type_id, then to
     * insertion order. The caller must close the cursor.
     */
    public Cursor fetchAllSubBookmarksUnder(int ancestorRowId, int level) {
    	SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("select b.rowid as _id, title from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.length = ? order by coalesce(b.display_order,'2147483647'), b.type_id desc, b.rowid", new String[] {Integer.toString(ancestorRowId), Integer.toString(level)});
    }

    /**
     * Uses the same ordering as fetchAllSubBookmarksUnder, so row positions match between the two
     * cursors.
     */
    public Cursor fetchBookmarks(int ancestorRowId, int level) {
    	SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("select b.rowid as _id, b.title, b.type_id, b.flashcard_description from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.length = ? order by coalesce(b.display_order,'2147483647'), b.type_id desc, b.rowid", new String[] {Integer.toString(ancestorRowId), Integer.toString(level)});
    }

    public HashMap<String, Integer> fetchBookmarksAt(int ancestorRowId, int position) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	// LIMIT offset, 1 picks the zero-based position-th direct child in fetchBookmarks' order,
    	// so a list position maps back to its row. For example, position 2 skips the first two
    	// children. Past the last child, the map comes back empty.
    	Cursor c = db.rawQuery("select b.rowid, b.type_id from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.length = 1 order by coalesce(b.display_order,'2147483647'), b.type_id desc, b.rowid limit ?, 1", new String[] {Integer.toString(ancestorRowId), Integer.toString(position)});
    	c.moveToFirst();
    	HashMap<String, Integer> info = new HashMap<String, Integer>();
    	
    	// The loop breaks after its first pass, so it acts as an if that reads at most one row.
    	while (c.isAfterLast() == false) {
    		int rowId = c.getInt(0);
    		int typeId = c.getInt(1);

    		info.put("rowId", rowId);
    		info.put("typeId", typeId);
    		break;
    	}
    	c.close();
    	
    	return info;
    }

    // remove all descendants under the specified row ID, e.g.,
    // make sure you handle folder descendants before removing
    // the folder itself
    public void removeBookmarks(int rowId) {
    	// The subquery also matches rowId's own length-0 row, so the bookmark itself is deleted
    	// too. Bookmarks must go first, because once the treepaths rows below are gone this
    	// subquery finds nothing.
    	getWritableDatabase().execSQL("delete from bookmarks where rowid in (select descendant from treepaths where ancestor = ?)",
    			new String[] {Integer.toString(rowId)});
    	// Removes every path that ends inside the subtree, including the paths from ancestors
    	// above rowId.
    	getWritableDatabase().execSQL("delete from treepaths where descendant in (select descendant from treepaths where ancestor = ?)", new String[] { Integer.toString(rowId) });
    }
    
    public String fetchBookmarkTitle(int rowId) {
    	// Stays empty when no row has this rowid.
    	String s = "";

    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor c = db.rawQuery("select title from bookmarks where rowid = ?", new String[] {Integer.toString(rowId)});
    	c.moveToFirst();
    	while (c.isAfterLast() == false) {
    		s = c.getString(0);
    		break;
    	}
    	c.close();
    	
    	return s;
    }

    /**
     * Returns title, typeId (as a string) and description, where description may be null. An
     * unknown rowid gives an empty map.
     */
    public HashMap<String, String> fetchBookmark(int rowId) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor c = db.rawQuery("select title, type_id, flashcard_description from bookmarks where rowid = ?", new String[] {String.valueOf(rowId)});
    	c.moveToFirst();
    	HashMap<String, String> info = new HashMap<String, String>();
    	
    	while (c.isAfterLast() == false) {
    		String title = c.getString(0);
    		int typeId = c.getInt(1);
    		String description = c.getString(2);

    		info.put("title", title);
    		info.put("typeId", String.valueOf(typeId));
    		info.put("description", description);
    		break;
    	}
    	c.close();

    	return info;    	
    }
    
    /**
     * Folders get display_order 0, so they sort ahead of rows with no order, which fall back to
     * the '2147483647' default.
     */
    public void insertBookmark(String title, int parentRowId, int typeId, String description) {
    	ContentValues cv = new ContentValues();
    	cv.put("title", title);
    	cv.put("type_id", typeId);
    	if (typeId == GlobalConstant.FOLDER_TYPE_ID) cv.put("display_order", 0);
    	cv.put("flashcard_description", description);
    	
    	long row = getWritableDatabase().insert("bookmarks", null, cv);
    	
    	// Copies each path that reaches the parent, including the parent's self row, with
    	// length+1, and adds the new node's self row. For example, parent 5 under root 1 has
    	// (1,5,1) and (5,5,0), so new row 9 gets (1,9,2), (5,9,1) and (9,9,0).
    	getWritableDatabase().execSQL("insert into treepaths(ancestor, descendant, length) " +
    			       "select ancestor, ?, length+1 from treepaths where descendant = ? " +
    			       "union all select ?,?,0", 
    				   new String[] {Double.toString(row), Integer.toString(parentRowId), Double.toString(row), Double.toString(row)});
    }
    
    /**
     * Same as the overload above, but leaves flashcard_description unset.
     */
    public void insertBookmark(String title, int parentRowId, int typeId) {
    	ContentValues cv = new ContentValues();
    	cv.put("title", title);
    	cv.put("type_id", typeId);
    	if (typeId == GlobalConstant.FOLDER_TYPE_ID) cv.put("display_order", 0);
    	
    	long row = getWritableDatabase().insert("bookmarks", null, cv);
    	
    	getWritableDatabase().execSQL("insert into treepaths(ancestor, descendant, length) " +
    			       "select ancestor, ?, length+1 from treepaths where descendant = ? " +
    			       "union all select ?,?,0",     			       
    				   new String[] {String.valueOf(row), String.valueOf(parentRowId), String.valueOf(row), String.valueOf(row)});    			       
    }
    
    public void updateFolderName(String name, int rowId) {
    	// Sets the title of whatever row has this rowid; type_id is not checked.
    	getWritableDatabase().execSQL("update bookmarks set title = ? where rowid = ?", new String[] { name, String.valueOf(rowId) });
    }
    
    /**
     * Returns one map per folder reachable from the root, in depth-first order. Each map holds
     * title, length (depth below the root), rowId and lastchecked.
     */
    public ArrayList fetchBookmarksIdsForFolder() {
    	ArrayList result = new ArrayList();
    	
		// Collects the rowids of all type 2 rows; each one becomes a key in the parent-to-children
		// map.
		Cursor c = getReadableDatabase().rawQuery("select rowid from bookmarks where type_id = 2", null);
		ArrayList ids = new ArrayList();
   	
    	// hashmap holds key=parent id and value= ArrayList of its direct children
    	HashMap h = new HashMap();
    	c.moveToFirst();
    	while (c.isAfterLast() == false) {
    		ids.add(c.getInt(0));
    		c.moveToNext();
    	}
    	
    	for (int i = 0; i < ids.size(); i++) {
    		int parentId = (Integer)ids.get(i);
    		
    		ArrayList children = new ArrayList();    
        	// Closes the previous cursor before the variable is reassigned, so each query's cursor
        	// is released.
        	c.close();
        	// Lists only the folder children one level down; non-folder rows never enter the map.
        	c = getReadableDatabase().rawQuery("select b.rowid from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.length = 1 and b.type_id = 2 order by b.display_order, b.rowid", new String[] {Integer.toString(parentId)});

        	c.moveToFirst();

        	while (c.isAfterLast() == false) {
        		children.add(c.getInt(0));
        		c.moveToNext();
        	}
        	
        	h.put(parentId, children);
    	}
    	
    	ArrayList ret = new ArrayList();
    	// The root goes in first because traverse appends only descendants, never the node it
    	// starts from.
    	ret.add(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA);
    	
    	// folder's id starts at 1
    	traverse(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA, h, ret);
    	
    	for (int i = 0; i < ret.size(); i++) {
    		int rowId = (Integer)ret.get(i);
    		
    		// should return exactly one record here, just use loop to show the skeleton for loading every folder
    		c.close();
    		// t.length here is the folder's depth below the root. last_checked is read as Unix
    		// seconds and shown as a local yyyy/mm/dd date, or null when unset. A rowid with no
    		// path from the root yields no row and is left out of the result.
    		c = getReadableDatabase().rawQuery("select b.rowId, b.title, t.length, strftime('%Y/%m/%d', datetime(b.last_checked, 'unixepoch', 'localtime')) from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.descendant = ?", new String[] { Integer.toString(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA), Integer.toString(rowId) });
        	c.moveToFirst();
        	
        	while (c.isAfterLast() == false) {
        		int id = c.getInt(0);
        		String title = c.getString(1);
        		int length = c.getInt(2);
        		String lastchecked = c.getString(3) == null ? null : c.getString(3);
        		HashMap data = new HashMap();
        		data.put("title", title);
        		data.put("length", Integer.valueOf(length).toString());
        		data.put("rowId", Integer.valueOf(id).toString());
        		data.put("lastchecked", lastchecked);
        		result.add(data);
        		break;
        	}
    	}
    	
    	c.close();
    	
    	return result;
    }

    /**
     * Same as the no-argument version, but currentId is dropped from every child list, so neither
     * it nor any folder beneath it appears. lastchecked is not fetched.
     */
    public ArrayList fetchBookmarksIdsForFolder(int currentId) {
    	ArrayList result = new ArrayList();
    	
		Cursor c = getReadableDatabase().rawQuery("select rowid from bookmarks where type_id = 2", null);
		ArrayList ids = new ArrayList();
   	
    	// hashmap holds key=parent id and value= ArrayList of its direct children
    	HashMap h = new HashMap();
    	c.moveToFirst();
    	while (c.isAfterLast() == false) {
    		ids.add(c.getInt(0));
    		c.moveToNext();
    	}
    	
    	for (int i = 0; i < ids.size(); i++) {
    		int parentId = (Integer)ids.get(i);
    		
    		ArrayList children = new ArrayList();
    			
        	c.close();
        	// Because currentId never enters any child list, traverse cannot reach its subtree.
        	c = getReadableDatabase().rawQuery("select b.rowid from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.length = 1 and b.type_id = 2 and b.rowid != ? order by b.display_order, b.rowid", new String[] {Integer.toString(parentId), Integer.toString(currentId)});

        	c.moveToFirst();

        	while (c.isAfterLast() == false) {
        		children.add(c.getInt(0));
        		c.moveToNext();
        	}
        	
        	h.put(parentId, children);
    	}
    	
    	ArrayList ret = new ArrayList();
    	ret.add(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA);
    	
    	// folder's id starts at 1
    	traverse(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA, h, ret);
    	
    	for (int i = 0; i < ret.size(); i++) {
    		int rowId = (Integer)ret.get(i);
    		
    		// should return exactly one record here, just use loop to show the skeleton for loading every folder
    		c.close();
    		c = getReadableDatabase().rawQuery("select b.rowId, b.title, t.length from bookmarks b join treepaths t on (b.rowid = t.descendant) where t.ancestor = ? and t.descendant = ?", new String[] { Integer.toString(GlobalConstant.BOOKMARKS_ROOT_ID_EN_JA), Integer.toString(rowId) });
        	c.moveToFirst();
        	
        	while (c.isAfterLast() == false) {
        		int id = c.getInt(0);
        		String title = c.getString(1);
        		int length = c.getInt(2);

        		HashMap data = new HashMap();
        		data.put("title", title);
        		data.put("length", String.valueOf(length));
        		data.put("rowId", String.valueOf(id));
        		result.add(data);
        		break;
        	}
    	}
    	
    	c.close();
    	
    	return result;
    }
    
    /**
     * Returns "" when the rowid is unknown; a stored null comes back as null.
     */
    public String fetchDescription(int rowId) {
		SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor c;
	    String s = "";
 	    
	    c = db.rawQuery("select flashcard_description from bookmarks where rowid = ?", new String[] {String.valueOf(rowId)});
		c.moveToFirst();

		while (c.isAfterLast() == false) {
			s = c.getString(0);
			break;
		}
		c.close();

		return s;    	
    }
    
    /**
     * Builds a depth-first pre-order list: each child is appended, then its own children, before
     * its next sibling. For example, with root 1 → [3,4] and 3 → [7], ret grows from [1] to
     * [1,3,7,4]. A folder with no entry in h, or an empty entry, ends that branch.
     */
    public void traverse(int parentId, HashMap h, ArrayList ret) { 
    	ArrayList children = (ArrayList)h.get(parentId);
    	if (children == null || children.size() == 0) return;

    	for (int i = 0; i < children.size(); i++) {
    		ret.add(children.get(i));
    		traverse((Integer)children.get(i), h, ret);
    	}
    }
    
    // break current -> parent relationship and make a new one, the one single insert will add all necessary rows to treepaths
    public void moveAt(int currentId, int newParentId) {
    	// Keeps the paths inside the subtree and deletes only those whose ancestor lies outside
    	// it, which detaches currentId and its descendants from their old ancestors. This must run
    	// before the insert, because the new ancestors also lie outside the subtree and their rows
    	// would be deleted too.
    	getWritableDatabase().execSQL("delete from treepaths where descendant in (select descendant from treepaths where ancestor = ?) and ancestor not in (select descendant from treepaths where ancestor = ?)",
    			new String[]{String.valueOf(currentId), String.valueOf(currentId)});
    	
    	// Pairs every ancestor of newParentId, including its self row, with every node in
    	// currentId's subtree, and sets length to the sum of the two lengths plus 1. For example,
    	// supertree (1,5,1),(5,5,0) and subtree (9,9,0),(9,12,1) give
    	// (1,9,2),(1,12,3),(5,9,1),(5,12,2). newParentId must not lie inside currentId's subtree.
    	getWritableDatabase().execSQL("insert into treepaths (ancestor, descendant, length) select supertree.ancestor, subtree.descendant,supertree.length+subtree.length+1 FROM TreePaths AS supertree JOIN TreePaths AS subtree WHERE subtree.ancestor = ? and supertree.descendant = ?",
    			new String[]{ String.valueOf(currentId), String.valueOf(newParentId)});
    }
    
    public void insertHistory(String word) {
    	getWritableDatabase().execSQL("insert into history(word) values(?)", new String[] { word });
    }
    
    public int countHistory() {
    	int count = 0;
    	Cursor c = getReadableDatabase().rawQuery("select count(*) from history", null);
    	c.moveToFirst();
    	
    	while (c.isAfterLast() == false) {
    		count = c.getInt(0);
    		break;
    	}
    	c.close();
    	
    	return count;
    }
    
	public Cursor fetchHistory()
	{
		// Lists history newest first by _id, with creation_time formatted as a yyyy/mm/dd date.
		return getReadableDatabase().rawQuery("select rowid as _id, word, strftime('%Y/%m/%d', creation_time) from history order by _id desc", null);
	}

	public String fetchHistory(int rowId)
	{
		String s = null;
		
		// The argument is a zero-based offset in ascending _id order, not a rowid, so 0 is the
		// oldest entry. Past the end, the method returns null.
		Cursor c = getReadableDatabase().rawQuery("select word from history order by _id asc limit ?, 1", new String[]{ Integer.toString(rowId) });
		c.moveToFirst();
		
		while (c.isAfterLast() == false) {
			s = c.getString(0);
			break;
		}
		c.close();
		
		return s;
	}
	
	public void removeAllHistory() {
		getWritableDatabase().execSQL("delete from history");
	}
	
	public void keepLatestEntries(int count) {
		// Keeps the count rows with the highest _id and deletes the rest. For example, 60 rows
		// with count 50 loses the 10 oldest. A count of 0 deletes everything, and in SQLite a
		// negative LIMIT means no limit, so it deletes nothing.
		getWritableDatabase().execSQL("delete from history where _id in (select _id from history where _id not in (select _id from history order by _id desc limit 0,?))",
				new String[]{Integer.toString(count)});
	}

	public boolean isBookmarked(String word){
		boolean ret = false;
		int count = 0;
		// Counts type 1 rows whose title matches exactly, in any folder.
		Cursor c = getReadableDatabase().rawQuery("select count(*) from bookmarks where title = ? and type_id = 1", new String[] {word});
		c.moveToFirst();
		
		while (c.isAfterLast() == false) {
			count = c.getInt(0);
			break;
		}
		c.close();
		
		if (count > 0) ret = true;
		
		return ret;
	}
	
    public ArrayList<HashMap<String, Object>> fetchBookmarksIn(int parentId) {
    	// Returns only type 1 direct children, with unordered rows last. The checked value is
    	// flashcard_checked as read by getInt.
    	Cursor c = getReadableDatabase().rawQuery("select b.rowid, b.title, b.flashcard_checked from bookmarks b join treepaths t on "
    			+ "(t.length = 1 and t.ancestor = ? and b.rowid = t.descendant and b.type_id = 1) order by coalesce(b.display_order,'2147483647')", new String[] { String.valueOf(parentId) });
    	c.moveToFirst();
    	
    	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    	
    	while (c.isAfterLast() == false) {
    		int rowId = c.getInt(0);
    		String word = c.getString(1);
    		int checked = c.getInt(2);
    		
    		HashMap<String, Object> row = new HashMap<String, Object>();
    		row.put("rowid", rowId);
    		row.put("title", word);
    		row.put("checked", checked);
    		data.add(row);
    		
    		c.moveToNext();
    	}
    	c.close();
    	
    	return data;
    }

    public ArrayList<Integer> fetchBookmarksId(String title) {
    	// Returns every type 1 row with this title across all folders, or an empty list if there
    	// is none.
    	Cursor c = getReadableDatabase().rawQuery("select distinct(rowid) from bookmarks where title = ? and type_id = 1", new String[] { title });
    	c.moveToFirst();
    	
    	ArrayList<Integer> ret = new ArrayList<Integer>();
    	
    	while (c.isAfterLast() == false) {
    		int rowId = c.getInt(0);
    		ret.add(rowId);
    		
    		c.moveToNext();
    	}
    	c.close();
    	
    	return ret;
    }

    public ArrayList<HashMap<String, Object>> fetchOnlyUncheckedBookmarksIn(int parentId) {
    	// Treats a null flashcard_checked as unchecked. There is no ORDER BY, so the row order is
    	// whatever SQLite returns.
    	Cursor c = getReadableDatabase().rawQuery("select b.rowid, b.title from bookmarks b join treepaths t on "
    			+ "(t.length = 1 and t.ancestor = ? and b.rowid = t.descendant and b.type_id = 1 and (b.flashcard_checked is null or b.flashcard_checked = 0))", new String[] { String.valueOf(parentId) });
    	c.moveToFirst();
    	
    	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    	
    	while (c.isAfterLast() == false) {
    		int rowId = c.getInt(0);
    		String word = c.getString(1);
    		// The query filter guarantees each row is unchecked, so 0 is filled in without reading
    		// the column.
    		int checked = 0;
    		
    		HashMap<String, Object> row = new HashMap<String, Object>();
    		row.put("rowid", rowId);
    		row.put("title", word);
    		row.put("checked", checked);
    		data.add(row);
    		
    		c.moveToNext();
    	}
    	c.close();
    	
    	return data;
    }
  
    public void updateCheckmark(int value, int rowId) {
    	getWritableDatabase().execSQL("update bookmarks set flashcard_checked = ? where rowid = ?", new String[]{ String.valueOf(value), String.valueOf(rowId) });
    }
    
    public void updateDescription(String desc, int rowId) {
    	getWritableDatabase().execSQL("update bookmarks set flashcard_description = ? where rowid = ?", new String[]{ desc, String.valueOf(rowId) });
    }
    
    public int countBookmarksIn(int parentId) {
    	// Counts only type 1 rows directly under parentId; subfolders and deeper rows are
    	// excluded.
    	Cursor c = getReadableDatabase().rawQuery("select count(b.rowid) from bookmarks b join treepaths t on (t.length = 1 and t.ancestor = ? and b.rowid = t.descendant and b.type_id = 1)",
    			new String[] { String.valueOf(parentId) });
    	c.moveToFirst();
    	int res = 0;

    	while (c.isAfterLast() == false) {
    		res = c.getInt(0);
    		break;
    	}
    	c.close();
    	
    	return res;
    }

    public boolean isDupFolderName(String folderName) {
    	int count = 0;
    	// Matches a folder with the exact same title anywhere in the tree, not only within one
    	// parent.
    	Cursor c = getReadableDatabase().rawQuery("select count(*) from bookmarks where type_id = ? and title = ?", new String[] { String.valueOf(GlobalConstant.FOLDER_TYPE_ID), folderName });
    	c.moveToFirst();
    	while (c.isAfterLast() == false) {
    		count = c.getInt(0);
    		break;
    	}
    	c.close();
    	
    	return (count > 0) ? true : false;
    }    
}
