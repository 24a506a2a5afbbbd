/*
 * Checks the dictionary lookups against the sample data that JPDatabaseHelper opens from the
 * Robolectric application context. Each test gets a fresh helper in setUp and closes it in
 * tearDown, so no state carries between tests. Cursor results become lists of lemma strings
 * through the lemmas helper, which drains and closes the cursor; map and string lookups are
 * compared directly.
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
import java.util.List;

/** The dictionary lookups that the search and the word pages rest on, against the sample. */
@RunWith(RobolectricTestRunner.class)
public class JPDatabaseHelperTest {
    /**
     * Created before each test and closed after it.
     */
    private JPDatabaseHelper mHelper;

    @Before
    public void setUp() {
        mHelper = new JPDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    /**
     * Collects the lemma column of every remaining row in cursor order, then closes the cursor, so
     * a cursor passed here cannot be read again; the cursor must have a column named lemma.
     */
    private static List<String> lemmas(Cursor cursor) {
        List<String> lemmas = new ArrayList<String>();
        while (cursor.moveToNext()) {
            lemmas.add(cursor.getString(cursor.getColumnIndex("lemma")));
        }
        cursor.close();
        return lemmas;
    }

    @Test
    public void ftsSearchesMatchOnlyTheirOwnColumn() {
        // The trailing asterisk makes this a prefix query, so たべ* matches both lemmas whose
        // reading starts with たべ, while the English word eat finds nothing in the reading column.
        assertEquals("[食べる, 食べ物]", lemmas(mHelper.queryYomiFTS("たべ*")).toString());
        assertEquals("[]", lemmas(mHelper.queryYomiFTS("eat")).toString());
        // The same word searched in the English column matches three lemmas, and the assertion
        // fixes the order the query returns them in.
        assertEquals("[食べる, 食う, 食]", lemmas(mHelper.queryEnglishFTS("eat")).toString());
    }

    @Test
    public void countsTrimTheWordAndTellKanjiFromLemmasAndEnglish() {
        // Spaces around the word are expected to be trimmed, so the padded word still counts once.
        assertEquals(1, mHelper.getLemmasCount(" 食べる "));
        // A lemma with no kanji entry counts zero, while the single kanji 人 counts one.
        assertEquals(0, mHelper.getKanjiCount("食べる"));
        assertEquals(1, mHelper.getKanjiCount("人"));
        assertEquals(1, mHelper.getJapaneseCount("eat "));
        // The matching lemmas come back as one string joined by a comma with no space.
        assertEquals("食べる,食う", mHelper.getJapaneses("eat"));
    }

    @Test
    public void lemmaMapLeavesOutEmptyColumns() {
        // Map keys are the column name with Key appended; 食べ物 has its English, synset offset and
        // entry sequence columns set.
        HashMap<String, String> lemma = mHelper.getLemmasForJP("食べ物");
        assertEquals("food", lemma.get("englishKey"));
        assertEquals("0001-n", lemma.get("synsetoffsetKey"));
        assertEquals("1002", lemma.get("ent_seqsKey"));

        HashMap<String, String> plain = mHelper.getLemmasForJP("食う");
        // Columns with no value are left out of the map, and an unknown word gives an empty map
        // rather than null.
        assertFalse(plain.containsKey("ent_seqsKey") || plain.containsKey("synsetoffsetKey"));
        assertTrue(mHelper.getLemmasForJP("xyzzy").isEmpty());
    }

    @Test
    public void kanjiDescriptionDropsEmptyLinesAndOnlyKanjiHaveOne() {
        // One labelled line per field, joined by newlines with empty fields dropped; a word with
        // no kanji entry gives an empty string.
        assertEquals("On reading: ジン, ニン\nKun reading: ひと\nMeaning: person, human being", mHelper.getkanjiDescription("人"));
        assertEquals("", mHelper.getkanjiDescription("食べる"));
        // fetchKanjiSet keys by plain column name and returns the stroke count as a string; an
        // empty svg column is absent from the map.
        assertEquals("9", mHelper.fetchKanjiSet("食").get("stroke_counts"));
        assertFalse(mHelper.fetchKanjiSet("食").containsKey("svg"));
    }

    @Test
    public void compoundsAreCountedAndTheTwoPagesCoverThemAll() {
        // 人 appears in 22 compounds besides itself: the first page of 20 plus the two returned
        // from offset 20 cover all 22 with no overlap, and the kanji itself is in neither page.
        assertEquals(22, mHelper.getComponentCount("人"));
        List<String> first = mHelper.getLemmas("人", 20);
        List<String> rest = mHelper.getLemmasFrom(20, "人");
        assertEquals(20, first.size());
        assertEquals("[名人, 人々]", rest.toString());
        assertFalse(first.contains("人") || rest.contains("人"));
    }
}
