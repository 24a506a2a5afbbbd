/*
 * Checks the formatting rules of DetailFragment. splitDisplayableWord is called directly on a bare
 * fragment. The other tests render one word's page through DetailActivityTest's helpers and match
 * exact HTML fragments, including link targets, ruby markup and inline styles.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formatting rules of the word page: word splitting, rubies, readings and examples. */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {
    private static final String APP = "japaneseenglishdictionary-app:";

    /**
     * Renders the word as the only history entry and returns the HTML of its page.
     */
    private static String page(String word) {
        return DetailActivityTest.html(DetailActivityTest.open(null, word));
    }

    @Test
    public void splitDisplayableWordKeepsCommasInsideParenthesesAndQuotes() {
        DetailFragment fragment = new DetailFragment();

        // Commas inside parentheses or double quotes do not split. The space after each splitting
        // comma stays at the start of the next piece.
        assertArrayEquals(new String[] { "run (fast, quick)", " \"a, b\"", " walk" },
                fragment.splitDisplayableWord("run (fast, quick), \"a, b\", walk"));
        // Adjacent commas give an empty piece, but a trailing comma adds none.
        assertArrayEquals(new String[] { "a", "", "b" }, fragment.splitDisplayableWord("a,,b,"));
        // Empty input gives null, not an empty array.
        assertEquals(null, fragment.splitDisplayableWord(""));
    }

    @Test
    public void titleRubyLinksEachKanjiRunAndCopiesTheKana() {
        String html = page("食べ物");

        // Each kanji links to itself under its own ruby, while the kana between them, here べ, is
        // copied without a link.
        assertTrue(html.contains("<a href=\"" + APP + "dictionary#食\"><ruby style=\"border-bottom:0.12em solid #78bfb5\";>食<rp>(</rp><rt>た</rt><rp>)</rp></ruby></a>べ"
                + "<a href=\"" + APP + "dictionary#物\">"));
    }

    @Test
    public void multiCharacterRunLinksEachCharacterUnderOneRubyAndOtherReadingsFollow() {
        String html = page("日本");

        // A run of two kanji gets one ruby over both, with each character linked separately. Other
        // readings follow in an h2 between 【】.
        assertTrue(html.contains("dictionary#日\" style=\"border-bottom:0.12em solid #78bfb5\";>日</a><a href=\"" + APP + "dictionary#本\""));
        assertTrue(html.contains("<rt>にほん</rt>"));
        assertTrue(html.contains("<h2>【<ruby>日本<rp>(</rp><rt>にっぽん</rt><rp>)</rp></ruby>】</h2>"));
    }

    @Test
    public void meaningLinksDropParenthesesButTheTextKeepsThem() {
        String html = page("食べる");

        // The link target keeps only the text before the parenthesis, trailing space included,
        // while the shown text keeps all of it.
        assertTrue(html.contains("<a href=\"" + APP + "dictionary#have \"><span style=\"border-bottom:0.12em solid #78bfb5;\"> have (a meal, lunch)</span></a>"));
    }

    @Test
    public void examplesGetRubiesFromTheirReadingsAndSpeakTheirText() {
        String html = page("食べる");

        // The speak link carries the example sentence itself.
        assertTrue(html.contains("/speak/#毎朝パンを食べる。:"));
        assertTrue(html.contains(">毎</a><a href=\"" + APP + "dictionary#朝\""));
        assertTrue(html.contains("<rt>まいあさ</rt>"));
        // Example rubies carry a line-height that the title rubies lack.
        assertTrue(html.contains("パンを<a href=\"" + APP + "dictionary#食\"><ruby style=\"line-height:2.1em;border-bottom:0.12em solid #78bfb5\">食<rp>(</rp><rt>た</rt>"));
        assertTrue(html.contains("Let's eat together."));
    }

    @Test
    public void exampleWithoutReadingsIsShownAsItIs() {
        String html = page("ありがとう");

        // Without readings, the sentence is still spoken and shown with its translation.
        assertTrue(html.contains("/speak/#どうもありがとう。:"));
        assertTrue(html.contains("Thank you very much."));
    }

    @Test
    public void kunReadingsGreyTheOkurigana() {
        String html = page("食");

        // The part of each kun reading after the kanji is shown grey, for example た followed by a
        // grey べる.
        assertTrue(html.contains("た<span style=\"font-size:1.0em;color:#666666;\">べる</span>, く<span style=\"font-size:1.0em;color:#666666;\">う</span>"));
        assertTrue(html.contains("<div id=\"kanji\">食</div>"));
        assertTrue(html.contains("【9 strokes】"));
    }
}
