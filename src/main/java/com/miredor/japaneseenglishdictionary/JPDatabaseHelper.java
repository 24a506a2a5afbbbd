/*
 * Read-only lookup layer over a dictionary SQLite database that SQLiteAssetHelper ships as the
 * bundled asset jp.db and opens on first access. Each method opens the readable database and runs
 * one parameterised query against the lemmas, lemmas_en, relations, example or lemmas_fts3 tables.
 * Most methods copy the wanted columns out, close their cursor and return a plain value: "", 0,
 * null, or an empty map or list when nothing matches. The two FTS query methods instead hand back
 * the live cursor, which the caller must close.
 */
package com.miredor.japaneseenglishdictionary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JPDatabaseHelper extends SQLiteAssetHelper {
	private static final String DATABASE_NAME = "jp.db";
	/**
	 * Version handed to SQLiteAssetHelper and compared with the installed database's version when
	 * it is opened.
	 */
	private static final int DATABASE_VERSION = 1;  
    
    private static final String TAG = "JPDatabaseHelper";

    
    public JPDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	// With forced upgrade set, any version bump overwrites the device copy with the asset file
    	// instead of running upgrade scripts, so local changes to the database do not survive an
    	// upgrade.
    	setForcedUpgrade();
    }
    
    
	/**
	 * Returns the ruby column of the first lemmas row whose lemma equals the argument exactly, or
	 * "" when there is none; no trimming is applied here, so " X" does not find "X".
	 */
	public String fetchRubies(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select ruby from lemmas where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		// On an empty result moveToFirst leaves the cursor after the last row, so the isAfterLast
		// check is what keeps getString from being called without a row; the same pattern recurs
		// in the methods below.
		cur.moveToFirst();
		
		String ruby = "";
		if (!cur.isAfterLast()) {
			ruby = cur.getString(0);
		} 
		
		cur.close();
		
		return ruby;
	}
	
	/*
	 * Get number of rows containing this lemma
	 */
	public int getLemmasCount(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The argument is trimmed in SQL, so "abc " counts the same as "abc"; count() always
		// yields exactly one row, so the result is 0 rather than absent when nothing matches.
		String selectSQL = "select count(lemma) from lemmas where lemma = trim(?)";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		int count = 0;
		if (!cur.isAfterLast()) {
			count = cur.getInt(0);
		} 
		
		cur.close();
		
		return count;
	}
	
	/**
	 * Returns the lemma of the index-th (zero-based) FTS match ordered by rowid, or null when
	 * index is at or past the number of matches; for example, with four matches index 2 gives the
	 * third and index 4 gives null. The argument is an FTS MATCH expression, so FTS tokenising and
	 * operators apply to it.
	 */
	public String getLemmaAt(String lemma, int index) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select lemma from lemmas_fts3 where lemmas_fts3 match ? order by rowid limit ?, 1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma, Integer.toString(index)});
		cur.moveToFirst();
		
		String lemmaresult = null;
		if (!cur.isAfterLast()) {
			lemmaresult = cur.getString(0);
		} 
		
		cur.close();
		
		return lemmaresult;
	}
	
	/**
	 * Collects english, synsetoffset and ent_seqs for rows whose lemma equals the argument into a
	 * map keyed uidKey, englishKey, synsetoffsetKey and ent_seqsKey. Each row overwrites only the
	 * keys for which it has non-empty values. With several rows, the map therefore holds the last
	 * row's values plus earlier rows' values for columns the last row left empty. With no rows,
	 * the map is empty.
	 */
	public HashMap<String, String> getLemmasForJP(String kanji_lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select rowid, english, synsetoffset, ent_seqs from lemmas where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{kanji_lemma});
		cur.moveToFirst();
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		while (!cur.isAfterLast()) {
			if (cur.isNull(0)) {
				cur.moveToNext();
			} else {
			
			// The row id is stored as decimal text so every value fits the one String-to-String
			// map.
			map.put("uidKey", String.valueOf(cur.getInt(0)));
			
			String english = cur.getString(1);
			
			if (english != null && english.length() > 0 ) 
				map.put("englishKey", english);
			
			String synsetoffset = cur.getString(2);
			
			if (synsetoffset != null && synsetoffset.length() > 0 ) 
				map.put("synsetoffsetKey", synsetoffset);
			
			String ent_seqs = cur.getString(3);
			
			if (ent_seqs != null && ent_seqs.length() > 0 ) 
				map.put("ent_seqsKey", ent_seqs);
			}
			
			cur.moveToNext();
		}
		
		cur.close();
		
		return map;
	}
	
	/**
	 * Joins the examples column of every matching row with no separator between them, in the order
	 * SQLite returns the rows; returns "" when no row matches.
	 */
	public String getExamplesForEntSeq(String ent_seqs) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select examples from ent_seqs_examples where ent_seqs = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{ent_seqs});
		cur.moveToFirst();
		
		String examples = "";
		
		while (!cur.isAfterLast()) {
			examples = examples + cur.getString(0);
			cur.moveToNext();
		}
		
		cur.close();
		return examples;
	}
	
	public String getExamplesForSynsetoffset(String synsetoffset) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Same concatenation as getExamplesForEntSeq, but keyed by synsetoffset in its own table.
		String selectSQL = "select examples from synsetoffset_examples where synsetoffset = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{synsetoffset});
		cur.moveToFirst();
		
		String examples = "";
		
		while (!cur.isAfterLast()) {
			examples = examples + cur.getString(0);
			cur.moveToNext();
		}
		
		cur.close();
		return examples;
	}
	
	
	/*
	 * getEnglish
	 */
	public String getEnglish(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns the first matching row's english, or "" when the lemma is absent.
		String selectSQL = "select english from lemmas where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		String english = "";
		
		if (!cur.isAfterLast()) {
			english = cur.getString(0);
		}
		
		cur.close();
		return english;
	}
	
	/**
	 * Builds a labelled text block for a kanji row (isKanji = 1), leaving out empty parts; for
	 * example, on reading "A", an empty kun reading and meaning "B" give "On reading: A\nMeaning:
	 * B". Returns "" for a non-kanji or unknown lemma.
	 */
	public String getkanjiDescription(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select reading_ons, reading_kuns, english from lemmas where lemma = ? and isKanji = 1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();

		StringBuilder sb = new StringBuilder();

		if (!cur.isAfterLast()) {
			
			String reading_ons = cur.getString(0);
			
			if (reading_ons != null && reading_ons.length() > 0 ) 
				sb.append("On reading: " + reading_ons + "\n");
			
			String reading_kuns = cur.getString(1);
			
			if (reading_kuns != null && reading_kuns.length() > 0 ) 
				sb.append("Kun reading: " + reading_kuns + "\n");
			
			String meanings = cur.getString(2);
			
			if (meanings != null && meanings.length() > 0 ) 
				sb.append("Meaning: " + meanings);
		}
		
		cur.close();
		
		
		return String.valueOf(sb);
		
	}
	
	/************
	 * USING FTS
	 */
	 /** Fetch all lemmas matching the given yomi from fts table. */
    public Cursor queryYomiFTS(String searchTerm) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The _id alias is the column name CursorAdapter requires. The match is limited to the
        // yomi column, and the returned cursor stays open for the caller to close.
        return db.rawQuery("select rowid as _id, lemma from lemmas_fts3 where yomi match ? order by rowid", new String[]{searchTerm});
    }
    
    public Cursor queryEnglishFTS(String searchTerm) {
    	
    	SQLiteDatabase db = this.getReadableDatabase();

        // Same as queryYomiFTS, but matches only the english column.
        return db.rawQuery("select rowid as _id, lemma from lemmas_fts3 where english match ? order by rowid", new String[]{searchTerm});
    }
    
    /*
	 * Get Japanese count
	 */
    public int getJapaneseCount(String english) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts lemmas_en rows whose lemma equals the trimmed English term; the result is 0 when
		// there are none.
		String selectSQL = "select count(rowid) from lemmas_en where lemma = trim(?)";
		Cursor cur = db.rawQuery(selectSQL, new String[]{english});
		cur.moveToFirst();
		
		int count = 0;
		if (!cur.isAfterLast()) {
			count = cur.getInt(0);
		} 
		
		cur.close();
		return count;
	}
    
    
    /*
	 * Get Kanji Count
	 */
    public int getKanjiCount(String japanese) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only rows flagged isKanji = 1 are counted, so a word that exists but is not flagged
		// gives 0.
		String selectSQL = "select count(rowid) from lemmas where lemma = trim(?) and isKanji = 1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{japanese});
		cur.moveToFirst();
		
		int count = 0;
		if (!cur.isAfterLast()) {
			count = cur.getInt(0);
		} 
		
		cur.close();
		return count;
	}
	
	/*
	 * Get Japanese
	 */
	public String getJapaneses(String english) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first matching row's japanese value is returned, and "" when the English term
		// is unknown.
		String selectSQL = "select japanese from lemmas_en where lemma = trim(?)";
		Cursor cur = db.rawQuery(selectSQL, new String[]{english});
		cur.moveToFirst();
		
		StringBuilder japanese = new StringBuilder();
		
		if (!cur.isAfterLast()) {
			japanese.append(cur.getString(0));
		} 
		
		cur.close();
		
		return String.valueOf(japanese);
		
	}
	
	/*
	 * getVariationRuby
	 */
	public String getVariationRuby(String variation) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Looks the value up in relations by variation rather than in lemmas, returning "" when
		// absent.
		String selectSQL = "select ruby from relations where variation = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{variation});
		cur.moveToFirst();
		
		String ruby = "";
		
		if (!cur.isAfterLast()) {
			ruby = cur.getString(0);
		}
		
		cur.close();
		return ruby;
	}
	
	/*
	 * getYomi
	 */
	public String getYomi(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select yomi from lemmas where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		String yomi = "";
		
		if (!cur.isAfterLast()) {
			yomi = cur.getString(0);
		}
		
		cur.close();
		return yomi;
	}
	
	/*
	 * getVariations
	 */
	public String getVariations(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectSQL = "select variations from lemmas where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		String variations = "";
		
		if (!cur.isAfterLast()) { 
			variations = cur.getString(0);
		}
		
		cur.close();
		return variations;
	}
	
	public String getSVG(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns the svg text of a kanji row, or "" for a non-kanji or unknown lemma.
		String selectSQL = "select svg from lemmas where lemma = ? and isKanji = 1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		String variations = "";
		
		if (!cur.isAfterLast()) { 
			variations = cur.getString(0);
		}
		
		cur.close();
		return variations;
	}
	
	/*
	 * Fetch stroke count, readings, meanings and SVG for this kanji
	 */
	public HashMap<String, String> fetchKanjiSet(String kanji) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The loop body ends in break, so only the first kanji row is read and the loop acts as an
		// if. Null columns get no key, so callers must expect missing keys, and the map is empty
		// for an unknown kanji.
		String selectSQL = "select stroke_counts, reading_ons, reading_kuns, english, svg from lemmas where lemma = ? and isKanji = 1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{kanji});
		cur.moveToFirst();
		HashMap<String, String> map = new HashMap<String, String>();
		
		while (!cur.isAfterLast()) {
			
			// The stroke count is read as an int and stored as its decimal text.
			map.put("stroke_counts", String.valueOf(cur.getInt(0)));
			
			String reading_ons = cur.getString(1);
			
			if (reading_ons != null) 
				map.put("reading_ons", reading_ons);
			
			String reading_kuns = cur.getString(2);
			
			if (reading_kuns != null) 
				map.put("reading_kuns", reading_kuns);
			
			String meanings = cur.getString(3);
			
			if (meanings != null) 
				map.put("meanings", meanings);
			
			String svg = cur.getString(4);
			
			if (svg != null) 
				map.put("svg", svg);
			
			break;
		}
		
		cur.close();
		
		return map;
	}
	
	/*
	 * Get Component count
	 */
    public int getComponentCount(String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Wrapping the argument in % counts distinct lemmas that contain it anywhere but are not
		// the argument itself. A % or _ inside the argument also acts as a wildcard, and SQLite's
		// LIKE ignores ASCII case by default.
		String selectSQL = "select count(distinct(lemma)) from lemmas where lemma like ? and lemma != ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{"%" + lemma + "%", lemma});
		cur.moveToFirst();
		
		int count = 0;
		if (!cur.isAfterLast()) {
			count = cur.getInt(0);
		} 
		
		cur.close();
		return count;
	}
    
    /*
	 * Get lemmas containing this lemma, up to the given limit
	 */
    public List<String> getLemmas(String lemma, int limit) {
		SQLiteDatabase db = this.getReadableDatabase();
		// LIMIT 0, ? returns at most limit rows, in rowid order.
		String selectSQL = "select distinct(lemma) from lemmas where lemma like ? and lemma != ? order by rowid limit 0, ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{"%" + lemma + "%", lemma, String.valueOf(limit)});
		cur.moveToFirst();
		List<String> components = new ArrayList<String>();
		
		while (!cur.isAfterLast()) {
			if (!cur.isNull(0)) {
				String temp = cur.getString(0);
				
				// SQL != is case-sensitive while LIKE is not for ASCII, so this check also drops
				// case variants, such as "Cat" when searching "cat". The list can therefore hold
				// fewer than limit entries.
				if (!temp.equalsIgnoreCase(lemma)) {
					components.add(temp);
				}
			}
			
			cur.moveToNext();
		}
		
		cur.close();
		
		return components;
	}
    
    /*
	 * Get lemmas containing this lemma, starting at the given offset
	 */
    public List<String> getLemmasFrom(int from, String lemma) {
		SQLiteDatabase db = this.getReadableDatabase();
		// LIMIT from, -1 skips the first from rows and returns all the rest, so getLemmas(lemma,
		// n) followed by getLemmasFrom(n, lemma) covers the whole SQL result between them.
		String selectSQL = "select distinct(lemma) from lemmas where lemma like ? and lemma != ? order by rowid limit ?, -1";
		Cursor cur = db.rawQuery(selectSQL, new String[]{"%" + lemma + "%", lemma, String.valueOf(from)});
		cur.moveToFirst();
		List<String> components = new ArrayList<String>();
		
		while (!cur.isAfterLast()) {
			if (!cur.isNull(0)) {
				String temp = cur.getString(0);
				
				if (!temp.equalsIgnoreCase(lemma)) {
					components.add(temp);
				}
			}
			cur.moveToNext();
		}
		
		cur.close();
		
		return components;
	}
    
    /*
     * Return Yomi for Kanji
     */
    public String getKanjiYomi(String lemma) {
    	SQLiteDatabase db = this.getReadableDatabase();
		// Reads yomi from the FTS table with a plain equality test on its lemma column, taking the
		// first row only; returns "" when absent.
		String selectSQL = "select yomi from lemmas_fts3 where lemma = ?";
		Cursor cur = db.rawQuery(selectSQL, new String[]{lemma});
		cur.moveToFirst();
		
		String yomi = "";
		
		if (!cur.isAfterLast()) { 
			yomi = cur.getString(0);
		}
		
		cur.close();
		return yomi;
    }

}
