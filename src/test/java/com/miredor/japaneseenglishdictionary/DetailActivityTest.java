/*
 * Drives DetailActivity under Robolectric and checks the HTML that each word page loads into its
 * WebView. The open helper writes the given words to the user database's history and then builds
 * the activity, whose pager pages over that history. The page helper takes the current
 * DetailFragment from the pager's adapter, and html reads the last loadDataWithBaseURL call
 * recorded for that fragment's WebView. The follow helper pushes a link through the page's
 * WebViewClient and then drains the main looper. Within one test the database keeps every word
 * inserted so far, so a later open also sees the earlier history.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Word pages: jobs 3 to 9. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Scheme prefix of every link the pages generate. Tests append a path to it; for example, APP
     * + "dictionary#food" looks up "food".
     */
    private static final String APP = "japaneseenglishdictionary-app:";

    /**
     * Words are inserted in the order given, so with no position extra the pager opens on the last
     * of them. With three words it lands on item 2.
     */
    static DetailActivity open(Intent intent, String... history) {
        UserDatabaseHelper userHelper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        for (String word : history) {
            userHelper.insertHistory(word);
        }
        // Closes this helper's connection before the activity opens its own connection on the same
        // database.
        userHelper.close();
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    static DetailFragment page(DetailActivity activity) {
        ViewPager pager = activity.getViewPager();
        // The pager exposes only a position, so the fragment shown there comes from asking the
        // adapter for the item at that position.
        return (DetailFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static String html(DetailActivity activity) {
        // Only loadDataWithBaseURL calls count here. A later loadUrl, such as a javascript: call,
        // leaves this value unchanged.
        return shadowOf(page(activity).mWebView).getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link on the current page as the WebView does on API 24 and up. */
    static boolean follow(DetailActivity activity, String url) {
        // Final so that the anonymous request below can return it.
        final Uri uri = Uri.parse(url);
        WebView webView = page(activity).mWebView;
        // True means the client handled the link itself instead of letting the WebView navigate to
        // it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        });
        // Runs whatever the link handler posted, such as a page change or a started activity,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void japaneseLemmaPageShowsRubyVariationsMeaningsAndExamples() {
        String html = html(open(null, "食べ物"));

        // Each kanji of the title links to its own entry, such as 食, and carries its kana as ruby.
        // The speak link carries the whole reading before a colon.
        assertTrue(html.contains("dictionary#食\""));
        assertTrue(html.contains("<rt>た</rt>"));
        assertTrue(html.contains("/speak/#たべもの:"));
        assertTrue(html.contains("（"));
        assertTrue(html.contains("<rt>たべもの</rt>"));
        assertTrue(html.contains("dictionary#food\""));
        assertTrue(html.contains("どんな"));
        assertTrue(html.contains("Food prices are going up."));
    }

    @Test
    public void kanjiPageShowsStrokesReadingsMeaningsAndCompounds() {
        String html = html(open(null, "人"));

        // The strokes are drawn as SVG whose animations chain, with the second starting when the
        // first ends.
        assertTrue(html.contains("<svg"));
        assertTrue(html.contains("<animate id=\"a2\" begin=\"a1.end\""));
        assertTrue(html.contains("/brash/#brash\">【2 strokes】"));
        assertTrue(html.contains("ジン, ニン"));
        assertTrue(html.contains("dictionary#person\""));
        assertTrue(html.contains("<span class=\"countCircular\">22</span>"));
        // The first render holds only part of the compounds: 日本人 is there, while 人々 arrives only
        // through the load button.
        assertTrue(html.contains("jplemma#日本人"));
        assertFalse(html.contains("jplemma#人々"));
        assertTrue(html.contains("/loadingCompounds/#人\" id=\"loadingButton\">Load all compounds"));
    }

    @Test
    public void strokeCountLinkReplaysAndLoadAllCompoundsAddsTheRest() {
        DetailActivity activity = open(null, "人");
        WebView webView = page(activity).mWebView;

        // Kept so the test can check by identity that the stroke link triggers a fresh load rather
        // than leaving the first one in place.
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(follow(activity, APP + "/brash/#brash"));
        ShadowWebView.LoadDataWithBaseURL replay = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The replay reloads the page with the app scheme as its base URL and with the first
        // stroke animation again.
        assertTrue(replay != first && APP.equals(replay.baseUrl) && replay.data.contains("<animate id=\"a1\""));
        // The same link sent through the older String overload must also be handled, and it must
        // load the page once more.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, APP + "/brash/#brash"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL() != replay);

        // Runs AsyncTask work inline so that the compound lookup completes inside follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(follow(activity, APP + "/loadingCompounds/#人"));
        // The remaining compounds arrive as a javascript: URL passed to loadUrl, not as a new page
        // load.
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.contains("javascript:") && script.contains("jplemma#人々"));
    }

    @Test
    public void englishWordShowsItsJapaneseAndUnknownWordShowsNoEntry() {
        // An English word lists its Japanese entries, each linked, with rubies on their kanji, for
        // example 食う.
        String html = html(open(null, "eat"));
        assertTrue(html.contains("Japanese:"));
        assertTrue(html.contains("dictionary#食べる\""));
        assertTrue(html.contains("<ruby>食<rp>(</rp><rt>く</rt><rp>)</rp></ruby>う"));

        // A word with no entry still renders a page, marked No Entry.
        assertTrue(html(open(null, "xyzzy")).contains("No Entry:"));
    }

    @Test
    public void linkLooksTheWordUpAddsItToHistoryAndPagesToIt() {
        DetailActivity activity = open(null, "食べ物");

        // Following a meaning link appends the word to history after 食べ物. That makes it history
        // row 1 and pager item 1.
        assertTrue(follow(activity, APP + "dictionary#food"));

        assertEquals(1, activity.getViewPager().getCurrentItem());
        // The new page for food links back to 食べ物 among its Japanese entries.
        assertTrue(html(activity).contains("dictionary#食べ物\""));
        UserDatabaseHelper userHelper = new UserDatabaseHelper(activity);
        assertEquals("food", userHelper.fetchHistory(1));
        userHelper.close();
    }

    @Test
    public void pageBackFromAFollowedLinkStillAnswersItsOwnWord() {
        DetailActivity activity = open(null, "食べ物");
        follow(activity, APP + "dictionary#food");
        // Paging back must leave the menu acting on page 0's word, not on the last word followed.
        activity.getViewPager().setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_item_addbookmarks);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddBookmarksActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("食べ物", intent.getStringExtra("com.miredor.addbookmarks.word"));
    }

    @Test
    public void speakerLinkSpeaksOrAsksForJapaneseVoiceData() {
        DetailActivity activity = open(null, "食べ物");

        // Without Japanese voice data in the shadow engine, the link asks to install that data
        // instead of speaking.
        follow(activity, APP + "/speak/#たべもの:0");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        follow(activity, APP + "/speak/#たべもの:0");
        // Once Japanese is reported available, the same link speaks the reading that comes before
        // the colon.
        assertEquals("たべもの", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void fontSizeSeekBarChangesAndKeepsTheBodySize() {
        DetailActivity activity = open(null, "食べ物");
        assertTrue(html(activity).contains("#speaker{width:19;height:19;}"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_fontsize);
        SeekBar seekBar = (SeekBar) page(activity).getView().findViewById(R.id.seek1);
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        // setProgress alone reports a change not made by the user. The listener is therefore
        // called as a drag would call it: with fromUser true, then with the end of tracking.
        seekBar.setProgress(8);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 8, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();

        // Progress 8 gives a body size of 22. The size is kept on the application object, so it
        // outlives the page, and the page is redrawn with it.
        assertEquals(22, ((Globals) activity.getApplication()).getBodyFontSize());
        assertTrue(html(activity).contains("font-size:22;"));
    }

    @Test
    public void pagerOpensOnTheLastWordOrTheGivenPosition() {
        DetailActivity activity = open(null, "食べ物", "人", "eat");
        // With no position given, the pager opens on the last of the three words, eat, at item 2.
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertTrue(html(activity).contains("Japanese:"));

        activity.getViewPager().setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(activity).contains("/speak/#たべもの:"));

        // No words are added here. The history written above still holds, so position 1 is 人 and
        // shows the kanji page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra(DetailFragment.EXTRA_HISTORY_POSITION, 1);
        assertTrue(html(open(intent)).contains("<svg"));
    }

    @Test
    public void addBookmarkSavesTheWordWithItsDescriptionInTheChosenFolder() {
        Context context = RuntimeEnvironment.getApplication();
        UserDatabaseHelper userHelper = new UserDatabaseHelper(context);
        // Later lookups read folder 2, the id this first folder insert receives, which the
        // flashcard setUp also assumes.
        userHelper.insertBookmark("Verbs", 1, GlobalConstant.FOLDER_TYPE_ID);
        DetailActivity detail = open(null, "食べる");

        shadowOf(detail).clickMenuItem(R.id.menu_item_addbookmarks);
        AddBookmarksActivity add = Robolectric.buildActivity(AddBookmarksActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The folder field opens the folder tree to choose where the bookmark is saved.
        add.findViewById(R.id.folder).performClick();
        Intent treeIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(FolderTreeViewActivity.class.getName(), treeIntent.getComponent().getClassName());
        FolderTreeViewActivity tree = Robolectric.buildActivity(FolderTreeViewActivity.class, treeIntent).setup().get();
        android.widget.ListView folders = (android.widget.ListView) tree.findViewById(android.R.id.list);
        // Picks the second row of the tree, Verbs. Making the choice closes the tree.
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        assertTrue(tree.isFinishing());

        add.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Verbs", ((android.widget.TextView) add.findViewById(R.id.folder)).getText().toString());
        assertEquals("食べる", userHelper.fetchBookmarksIn(2).get(0).get("title"));
        // The description saved with the bookmark is the word's meanings joined with commas.
        assertEquals("eat, have (a meal, lunch), live on", userHelper.fetchDescription((Integer) userHelper.fetchBookmarksIn(2).get(0).get("rowid")));
        // After saving, the bookmark icon shows on the word page.
        assertEquals(View.VISIBLE, page(detail).getView().findViewById(R.id.bookmarksView).getVisibility());
        userHelper.close();
    }

    @Test
    public void bookmarkIconRemovesEveryBookmarkOfTheWord() {
        UserDatabaseHelper userHelper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        userHelper.insertBookmark("Verbs", 1, GlobalConstant.FOLDER_TYPE_ID);
        // The same word is bookmarked in two folders, and one click must remove both bookmarks.
        userHelper.insertBookmark("食べる", 1, GlobalConstant.WORD_TYPE_ID, "eat");
        userHelper.insertBookmark("食べる", 2, GlobalConstant.WORD_TYPE_ID, "eat");
        DetailActivity activity = open(null, "食べる");
        View icon = page(activity).getView().findViewById(R.id.bookmarksView);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(userHelper.isBookmarked("食べる"));
        // The icon is hidden with INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, page(activity).getView().findViewById(R.id.bookmarksView).getVisibility());
        userHelper.close();
    }
}
