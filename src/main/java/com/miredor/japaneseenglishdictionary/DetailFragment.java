/*
 * Renders one dictionary entry as HTML in a WebView and handles the links inside that page.
 * setContent picks one of four layouts from database counts: kanji, Japanese lemma, English word,
 * or no entry. It builds the page body in mDesc, and wrapByHTMLTag adds a stylesheet sized from
 * the application-wide Globals. Every generated link uses the app scheme, and CustomWebViewClient
 * intercepts those links. A link can speak a reading, load more compounds, replay the stroke
 * animation, or record the linked word in history and move the parent ViewPager to it. Later
 * redraws reuse mDesc, so it must be built before any of them. onCreate must set mWord and
 * mJpHelper before onCreateView calls setContent.
 */
package com.miredor.japaneseenglishdictionary;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One page of the detail ViewPager, showing the word passed to newInstance; it casts its host to
 * DetailActivity and the pager adapter to DetailPagerAdapter to refresh pages after bookmark,
 * history or font changes.
 */
public class DetailFragment extends Fragment {

    public static final String EXTRA_HISTORY_POSITION = "com.miredor.history.position";
    private final static String TAG = "DetailFragment";
    /**
     * Prefix of every in-page link and the base URL of the loaded page; the URL handlers act only
     * on URLs with this prefix and read their payload from the part after '#'.
     */
    private static final String APP_SCHEME = "japaneseenglishdictionary-app:";
    /**
     * Underline drawn as a CSS border-bottom under linked words, together with underline_color.
     */
    private final static String underline_width = "0.12em";
    private final static String underline_color = "#78bfb5";
    /**
     * Number of compounds rendered with the kanji page; the "Load all compounds" button appears
     * only when the total is larger, and the background task passes this value to the database
     * when fetching the rest.
     */
    private final static int compounds_limit = 20;

    public WebView mWebView;
    private JPDatabaseHelper mJpHelper;
    private String mWord;
    private ImageView mBookmarkView;
    /**
     * Body HTML built by setContent and its helpers; replaying the stroke animation and changing
     * the font size both re-wrap this same string instead of querying the database again.
     */
    private String mDesc;
    /**
     * Incremented for every speak link so no two speaker URLs on one page are identical; the value
     * rides after the ':' in the fragment and speakText splits it off.
     */
    private int mImgIndex = 0;
    private SeekBar mSeekBar;
    private TextToSpeech mTts;
    private String mFontSize;
    private String mEnFontSize;
    private String mTitleFontSize;
    /**
     * Kanji drawing markup produced by setWord, either an SVG with strokes or a plain text div,
     * appended to mDesc on kanji pages.
     */
    private String mSvgFormat;

    /**
     * The word travels in the argument bundle under "detailWordKey", which onCreate reads back.
     */
    public static DetailFragment newInstance(String wordIn) {
        Bundle bundle = new Bundle();
        bundle.putString("detailWordKey", wordIn);
        DetailFragment detailFragment = new DetailFragment();
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is kept across configuration changes, so this onCreate, with its
        // text-to-speech engine, database helper and receiver registration, runs once per
        // fragment, while onCreateView runs again for each new view.
        setRetainInstance(true);
        // getArguments is non-null only when the fragment was made through newInstance.
        mWord = getArguments().getString("detailWordKey");
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        // Listen for bookmark changes made elsewhere.
        LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(mBookmarksDetailUpdateReceiver,
                new IntentFilter("notificationDetailBookmarksUpdateKey"));

        // Shared by page building, the URL handlers and the background compound loader; closed in
        // onDestroy.
        mJpHelper = new JPDatabaseHelper(getActivity());
        // The engine initialises asynchronously, so the Japanese locale is set only once onInit
        // reports success; speakText checks language availability again at the moment of speaking.
        mTts = new TextToSpeech(getActivity(), new
                                TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        if (status == TextToSpeech.SUCCESS) {
                                            mTts.setLanguage(Locale.JAPANESE);
                                        }
                                    }
                                }
                               );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detail, container, false);

        mBookmarkView = (ImageView) v.findViewById(R.id.bookmarksView);
        // Bookmarks button handler.
        mBookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible icon means the word is bookmarked, so a click can only remove
                // bookmarks; adding them goes through the options menu.
                if (mBookmarkView.getVisibility() == View.VISIBLE) {
                    UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                    // A word can map to several bookmark rows, and each one is removed before the
                    // icon is hidden.
                    List<Integer> bookmarksIdList = userHelper.fetchBookmarksId(mWord);
                    for (Integer bookmarksId : bookmarksIdList) {
                        userHelper.removeBookmarks(bookmarksId);
                    }
                    mBookmarkView.setVisibility(View.INVISIBLE);
                    // The helper is closed before the pager refresh, where setPositionNone(true)
                    // is set before notifyDataSetChanged so the adapter sees the flag during the
                    // refresh.
                    userHelper.close();
                    // Refresh the PagerAdapter.
                    ((DetailPagerAdapter) ((DetailActivity)
                                           getActivity()).getViewPager().getAdapter()).setPositionNone(true);
                    ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                }
            }
        }
                                       );

        // Bookmark will be loaded.
        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
        // The icon state is read once when the view is built; after that,
        // mBookmarksDetailUpdateReceiver and the link handlers keep it current.
        if (userHelper.isBookmarked(mWord)) {
            mBookmarkView.setVisibility(View.VISIBLE);
        } else {
            mBookmarkView.setVisibility(View.INVISIBLE);
        }
        userHelper.close();

        // Seekbar FOR font-size.
        mSeekBar = (SeekBar)v.findViewById(R.id.seek1);
        mWebView = (WebView) v.findViewById(R.id.webView);
        // JavaScript is needed for the SVG stroke animation script and for the scripts that swap
        // the compound list and loading indicator.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            mSeekBar.setVisibility(View.INVISIBLE);
                                            // Returning false leaves the touch to the WebView, so
                                            // scrolling and link taps still work after the seek
                                            // bar is hidden.
                                            return false;
                                        }
                                    }
                                   );

        // Must run after mWebView is assigned because setContent loads the finished page into it.
        setContent();

        return v;
    }

    /**
     * The branches are tried in order: kanji count, then lemma count, then English count. A word
     * that is both a kanji and a lemma therefore gets the kanji page.
     */
    private void setContent() {
        // Sizes are reset to em values on every build; they scale relative to the body font size
        // that wrapByHTMLTag takes from Globals.
        mFontSize = "0.95em";
        mEnFontSize = "0.95em";
        mTitleFontSize = "1.2em";
        int numLemmas = mJpHelper.getLemmasCount(mWord);
        int numJP =     mJpHelper.getJapaneseCount(mWord);
        int numKan =    mJpHelper.getKanjiCount(mWord);

        // Only the kanji branch and the no-entry branch start mDesc here. The lemma branch relies
        // on setTitleAndPronunciations assigning mDesc, and the English branch assigns the heading
        // before appending.
        if (numKan > 0) {
            // only kanji
            mDesc = "";
            // Set brash.
            setWord(mWord, true, true);
            // setWord was called with animation and stroke numbers on, so mSvgFormat holds the
            // animated SVG that is placed first in the page.
            mDesc += mSvgFormat;

            // Whole string builds as kanji place.
            setDescriptionForKanji(mWord);
        } else if (numLemmas > 0) {
            // JP -> English
            setTitleAndPronunciations(mWord);

            // Second half.
            String rubies = mJpHelper.fetchRubies(mWord);
            // Reading groups are separated by '|'. The first group is used in the title, and
            // groups from index 1 on are listed here. For example, "a,b|c,d" lists only the ruby
            // built from "c,d".
            if (rubies.matches(".*\\|.*")) {
                StringBuilder variationBuilder = new StringBuilder();
                String[] tmpArray = rubies.split("\\|");
                // Each extra reading group is applied to the same word, producing one ruby
                // rendering per group, joined with ", ".
                for (int i=1; i<tmpArray.length; i++) {
                    String rubyTmp = tmpArray[i];
                    variationBuilder.append(getHTMLFormattedLemmaRuby(mWord, rubyTmp));
                    variationBuilder.append(", ");
                }
                // A length above 2 means at least one entry was added, and the last two characters
                // are the trailing ", " that the subSequence drops.
                if (variationBuilder.length() > 2) {
                    mDesc += ("<h2>【" + variationBuilder.subSequence(0,variationBuilder.length()-2) + "】</h2>");
                }
            }

            // Variations are comma-separated. An empty result splits into one empty element; when
            // that element has no ruby, the builder holds only ", " and the empty heading branch
            // below is taken.
            String[] variationArray = mJpHelper.getVariations(mWord).split(",");
            List<String> variationList = Arrays.asList(variationArray);
            StringBuilder variationBuilder = new StringBuilder();
            for(String word: variationList){
                String ruby = mJpHelper.getVariationRuby(word);
                if (ruby != null && ruby.length() > 0) {
                    variationBuilder.append(getHTMLFormattedLemmaRubyWithLink(word, ruby));
                    variationBuilder.append(", ");
                } else {
                    variationBuilder.append(word);
                    variationBuilder.append(", ");
                }
            }
            // Each entry appended ", ", so the substring without the last two characters removes
            // the final separator before the heading is written.
            if (variationBuilder.length() > 2) {
                variationBuilder.substring(0, variationBuilder.length() - 2);
                mDesc += ("<h2>（" + variationBuilder.substring(0, variationBuilder.length() - 2) + "）</h2>");
            } else {
                mDesc += "<h2></h2>";
            }
            setDescriptionForJP(mWord);
        } else if (numJP > 0) {
            // English -> JP
            mDesc = "<h1>" + TextUtils.htmlEncode(mWord) + "</h1>";
            setDescriptionForEn(mWord);
        } else {
            // No entry
            mDesc = "<h1>" + TextUtils.htmlEncode(mWord) + "</h1>";
            mDesc += "<div id=\"exampleTitle\"><span style=\"font-size:" + mEnFontSize + ";color:#003399;\">" + "No Entry:" + "</span></div>";
        }

        // wrapByHTMLTag reads font and image sizes from Globals at each call, so re-wrapping mDesc
        // later picks up new sizes.
        String html = wrapByHTMLTag(mDesc);
        // The base URL is the app scheme, the same prefix every generated link carries.
        mWebView.loadDataWithBaseURL(APP_SCHEME, html, "text/html", "UTF-8", null);
    }

    /**
     * Routes in-page links. The String overload serves older platform versions and the
     * WebResourceRequest overload serves newer ones. Both dispatch on path first (/speak/,
     * /loadingCompounds/), then on the "brash" payload, then on which dictionary table knows the
     * phrase.
     */
    private class CustomWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any URL without the app prefix returns false and is left to the WebView.
            if (url.startsWith(APP_SCHEME)) {
                Uri uri = Uri.parse(url);
                // Links such as "scheme:dictionary#word" are opaque URIs whose getPath is null,
                // which is why each path test checks for null. Links such as
                // "scheme:/speak/#text:3" have the path "/speak/".
                String phrase = uri.getFragment().trim();
                String path = uri.getPath();
                // The lemma count is taken before the path is examined, so it is also queried for
                // speak and compound payloads.
                int numLemmas = mJpHelper.getLemmasCount(phrase);

                // matches requires the whole path to equal the pattern, so only the exact path
                // "/speak/" is handled here.
                if (path != null && path.matches("/speak/")) {
                    speakText(phrase);
                } else if (path != null && path.matches("/loadingCompounds/")) {
                    startCompoundsLoadingIndicator();
                    asyncCompoundsLoading(phrase);
                } else if (phrase.equalsIgnoreCase("brash")) {
                    // The kanji stroke link carries the payload "brash"; reloading the unchanged
                    // page reruns the SVG onload script and so replays the stroke animation.
                    String html = wrapByHTMLTag(mDesc);
                    mWebView.loadDataWithBaseURL(APP_SCHEME, html, "text/html", "UTF-8", null);
                } else {
                    // matches succeeds only when the entire phrase is a single code unit from the
                    // listed character class, so this branch catches one-character kanji links.
                    if (phrase.matches("[\u4E00-\u9FA0\u3005\uD842\uDF9F\uFA1F\u3005\u30F6\u30F5\u3006]")) {
                        //  JP -> English
                        // Add the linked word to the history; this page keeps its own word and
                        // bookmark state.
                        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                        // The linked word is appended to history and the pager moves to it; this
                        // fragment's own page is not rebuilt.
                        userHelper.insertHistory(phrase);
                        if (userHelper.isBookmarked(mWord)) {
                            mBookmarkView.setVisibility(View.VISIBLE);
                        } else {
                            mBookmarkView.setVisibility(View.INVISIBLE);
                        }

                        // Counted after the insert, so the new entry's index is count - 1. For
                        // example, 6 rows after the insert selects pager item 5.
                        int position = userHelper.countHistory();
                        userHelper.close();

                        // Local broadcast telling list screens registered for
                        // "notificationMainListUpdate" that history changed.
                        Intent intent = new Intent("notificationMainListUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Refresh the PagerAdapter.
                        ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                        ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                        ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                    } else if (numLemmas > 0) {
                        // Add the linked word to the history; this page keeps its own word and
                        // bookmark state.
                        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                        userHelper.insertHistory(phrase);
                        if (userHelper.isBookmarked(mWord)) {
                            mBookmarkView.setVisibility(View.VISIBLE);
                        } else {
                            mBookmarkView.setVisibility(View.INVISIBLE);
                        }

                        int position = userHelper.countHistory();
                        userHelper.close();

                        Intent intent = new Intent("notificationMainListUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Refresh the PagerAdapter.
                        ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                        ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                        ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                    } else {
                        // The English table is consulted only when the phrase is neither a single
                        // kanji nor a known lemma.
                        if (mJpHelper.getJapaneseCount(phrase) > 0) {
                            // Add the linked word to the history; this page keeps its own word and
                            // bookmark state.
                            UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                            userHelper.insertHistory(phrase);
                            if (userHelper.isBookmarked(mWord)) {
                                mBookmarkView.setVisibility(View.VISIBLE);
                            } else {
                                mBookmarkView.setVisibility(View.INVISIBLE);
                            }

                            int position = userHelper.countHistory();
                            userHelper.close();

                            Intent intent = new Intent("notificationMainListUpdate");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            // Refresh the PagerAdapter.
                            ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                            ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                            ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                        }
                    }
                }
                // Every app-scheme URL is consumed here, even one that matched no branch, so the
                // WebView never tries to load it.
                return true;
            } else return false;
        }

        /**
         * Same routing as the older overload. The scheme is compared with ":" re-appended, because
         * getScheme returns it without the colon.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

            // For example, scheme "japaneseenglishdictionary-app" plus ":" equals APP_SCHEME, so
            // startsWith succeeds.
            if ((request.getUrl().getScheme() + ":").startsWith(APP_SCHEME)) {
                Uri uri = request.getUrl();
                String phrase = uri.getFragment().trim();
                String path = uri.getPath();
                phrase = phrase.trim();
                int numLemmas = mJpHelper.getLemmasCount(phrase);
                int numJP =     mJpHelper.getJapaneseCount(phrase);

                if (path != null && path.matches("/speak/")) {
                    speakText(phrase);
                    return true;
                } else if (path != null && path.matches("/loadingCompounds/")) {
                    // The indicator is not started here; MyAsync.onPreExecute starts it on the
                    // main thread before the background query.
                    asyncCompoundsLoading(phrase);
                    return true;
                } else if (phrase.equalsIgnoreCase("brash")) {
                    String html = wrapByHTMLTag(mDesc);
                    mWebView.loadDataWithBaseURL(APP_SCHEME, html, "text/html", "UTF-8", null);
                    return true;
                } else {
                    if (phrase.matches("[\u4E00-\u9FA0\u3005\uD842\uDF9F\uFA1F\u3005\u30F6\u30F5\u3006]")) {
                        //  JP -> English
                        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                        userHelper.insertHistory(phrase);
                        if (userHelper.isBookmarked(mWord)) {
                            mBookmarkView.setVisibility(View.VISIBLE);
                        } else {
                            mBookmarkView.setVisibility(View.INVISIBLE);
                        }

                        int position = userHelper.countHistory();
                        userHelper.close();

                        Intent intent = new Intent("notificationMainListUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Refresh the PagerAdapter.
                        ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                        ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                        ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                        return true;
                    } else if (numLemmas > 0) {
                        //  JP -> English
                        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                        userHelper.insertHistory(phrase);
                        if (userHelper.isBookmarked(mWord)) {
                            mBookmarkView.setVisibility(View.VISIBLE);
                        } else {
                            mBookmarkView.setVisibility(View.INVISIBLE);
                        }

                        int position = userHelper.countHistory();
                        userHelper.close();

                        Intent intent = new Intent("notificationMainListUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Refresh the PagerAdapter.
                        ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                        ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                        ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                        return true;
                    } else if (numJP > 0) {
                        UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                        userHelper.insertHistory(phrase);
                        if (userHelper.isBookmarked(mWord)) {
                            mBookmarkView.setVisibility(View.VISIBLE);
                        } else {
                            mBookmarkView.setVisibility(View.INVISIBLE);
                        }

                        int position = userHelper.countHistory();
                        userHelper.close();

                        Intent intent = new Intent("notificationMainListUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Refresh the PagerAdapter.
                        ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(false);
                        ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
                        ((DetailActivity) getActivity()).getViewPager().setCurrentItem(position-1);
                        return true;
                    } else {
                        // A phrase found in no table returns false, which hands the URL back to
                        // the WebView.
                        return false;
                    }
                }
            } else return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_detail_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // The up button and the search item both close the detail activity rather than opening a
        // new screen.
        case android.R.id.home:
            getActivity().finish();
            return true;
        case R.id.menu_item_search:
            getActivity().finish();
            return true;
        // Started for a result so onActivityResult can check whether any history remains after the
        // user edits bookmarks.
        case R.id.menu_item_bookmarks:
            intent = new Intent(getActivity(), BookmarksActivity.class);
            startActivityForResult(intent, GlobalConstant.BOOKMARKSACTIVITY_REQUEST_CODE);
            return true;
        case R.id.menu_item_addbookmarks:
            // The word travels under the extra key "com.miredor.addbookmarks.word"; the icon
            // updates later through the bookmark broadcast.
            intent = new Intent(getActivity(), AddBookmarksActivity.class);
            intent.putExtra("com.miredor.addbookmarks.word", mWord);
            startActivity(intent);
            return true;
        case R.id.menu_item_fontsize:
            openOrCloseFontChangeView();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close this screen if no history is left.
        if (requestCode == GlobalConstant.BOOKMARKSACTIVITY_REQUEST_CODE) {
            // requestCode == 1 : Bookmarks
            UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
            // With no history left, the activity finishes.
            int historyCount = userHelper.countHistory();
            userHelper.close();
            // update view after bookmarks operations.
            if (historyCount == 0) {
                // Finishing the activity closes the detail pager.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops speech in progress so audio does not continue after the page leaves the screen.
        if(mTts != null){
            mTts.stop();
        }
        // The seek bar is hidden on pause so it does not reappear open when the page returns.
        if (mSeekBar.getVisibility() == View.VISIBLE) {
            mSeekBar.setVisibility(View.INVISIBLE);
        }

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // shutdown releases the engine created in onCreate. Closing mJpHelper and unregistering
        // the receiver pair with the setup in onCreate, which for a retained fragment runs once.
        if(mTts != null){
            mTts.shutdown();
        }
        mJpHelper.close();
        // Uses the same LocalBroadcastManager instance and receiver object that onCreate
        // registered.
        LocalBroadcastManager.getInstance(getActivity())
        .unregisterReceiver(mBookmarksDetailUpdateReceiver);

        super.onDestroy();
    }

    /**
     * Created with the fragment, before onCreate registers it, and re-reads the bookmark table on
     * each "notificationDetailBookmarksUpdateKey" broadcast.
     */
    private BroadcastReceiver mBookmarksDetailUpdateReceiver =  new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Refresh the bookmark icon.
                    UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
                    // Checks mWord, this page's word, so each pager page shows its own bookmark
                    // state.
                    if (userHelper.isBookmarked(mWord)) {
                        DetailFragment.this.mBookmarkView.setVisibility(View.VISIBLE);
                    } else {
                        DetailFragment.this.mBookmarkView.setVisibility(View.INVISIBLE);
                    }
                    userHelper.close();
                }
            };

    //
    //	Top of mDesc.
    //
    private void setTitleAndPronunciations(String phrase) {
        // Builds the head of a lemma page: a speaker link followed by the ruby title. It assigns
        // mDesc rather than appending, so it must run first in the lemma branch.
        String titleDesc="";
        String yomiSrc="";
        String imgFile="";

        // Get the title.
        titleDesc = getHTMLFormattedJPTitle(phrase);
        /* Get the pronunciations. */
        String yomi = mJpHelper.getYomi(phrase);

        // Only the first reading is spoken.
        yomiSrc = yomi.matches(".*,.*") ? yomi.split(",")[0] : yomi;
        // The speaker icon comes from the app assets; its size is set by the #speaker rule in
        // wrapByHTMLTag.
        imgFile = "<img ID=\"speaker\" valign=\"middle\" src=\"file:///android_asset/speaker.png\"/>";
        // For example, yomi "あい,あいする" with mImgIndex 0 yields the fragment "あい:0" under /speak/,
        // and mImgIndex becomes 1.
        mDesc = "<span style=\"position:relative;top:-0.1em;\"><a href=\"" + APP_SCHEME +"/speak/#" + yomiSrc + ":" + mImgIndex++ + "\">" + imgFile + "</a></span>";

        // The title span uses mTitleFontSize, which setContent sets before this method runs.
        mDesc += ("<span style=\"margin-left:0.2em;font-family:helvetica;font-size:" + mTitleFontSize + ";font-weight:bold \" >" + titleDesc + "</span>");
        return;
    }

    //
    // UTILITIES
    //
    private String getHTMLFormattedJPTitle(String phrase) {
        // Returns null for an empty phrase, the plain phrase when no readings exist, and otherwise
        // per-character linked ruby built from the first '|' group.
        String rubies = null;
        String[] rubyArray;

        if (phrase == null || phrase.length() == 0) {
            return null;
        }

        rubies = mJpHelper.fetchRubies(phrase);
        if (rubies == null || rubies.length() == 0) {
            return phrase;
        }
        // Only the first reading group is used in the title; setContent lists the other groups
        // below it.
        if (rubies.matches(".*\\|.*")) {
            rubies = rubies.split("\\|")[0];
        }
        rubyArray = rubies.split(",");
        // split never returns null; the real test is whether the first reading is empty. For
        // example, rubies ",x" gives the plain phrase.
        if ( (rubyArray == null) || (rubyArray.length == 0) ||
                (rubyArray[0].length() == 0) ) {
            return phrase;
        } else {
            return getHTMLFormattedLemmaRubyWithLink(phrase, rubies);
        }
    }

    /**
     * Same lookup as getHTMLFormattedJPTitle but produces ruby without links, for places where the
     * whole word is already wrapped in one link.
     */
    private String getHTMLFormattedLemmaRuby(String phrase) {
        String rubies = null;

        if (phrase == null || phrase.length() == 0) {
            return null;
        }

        rubies = mJpHelper.fetchRubies(phrase);
        if (rubies == null || rubies.length() == 0) {
            return phrase;
        }
        if (rubies.matches(".*\\|.*")) {
            rubies = rubies.split("\\|")[0];
        }
        String[] yomi = rubies.split(",");
        if ( (yomi == null) || (yomi.length <= 0) ||
                (yomi[0].length() <= 0) ) {
            return phrase;
        } else {
            return getHTMLFormattedLemmaRuby(phrase, rubies);
        }
    }

    /**
     * Splits the phrase into kanji runs and gives the i-th non-empty run the i-th comma-separated
     * reading, copying kana and other characters unchanged. For example, "食べ物" with "た,もの" gives
     * ruby 食(た), then べ, then ruby 物(もの). Rubies must hold at least as many readings as there are
     * runs, otherwise indexing rubyArray throws.
     */
    private String getHTMLFormattedLemmaRuby(String phrase, String rubies) {
        if (rubies == null || rubies.length() == 0) {
            return null;
        }

        // These phrases contain digits, which are outside the kanji class, so splitting would
        // separate them; instead the whole phrase gets one ruby carrying the full reading string.
        if (phrase.equalsIgnoreCase("1月1日") ||
                phrase.equalsIgnoreCase("20歳")) {
            return "<ruby>" + phrase + "<rp>(</rp><rt>" + rubies +
                   "</rt><rp>)</rp></ruby>";
        }

        // Readings are comma-separated, one per kanji run, in the order the runs appear.
        String[] rubyArray = rubies.split(",");
        // The split character class covers kanji and a few related marks. Runs of anything else
        // act as separators, so a phrase starting with kana yields an empty first token.
        String[] tokenArray = phrase.split("[^\u4E00-\u9FA0\u3005\uD842\uDF9F\uFA1F\u3005\u30F6\u30F5]+");

        String tmp = null;
        int startPos = 0;
        int endPos = 0;
        StringBuilder wordBuilder = new StringBuilder();
        String token;
        String ruby;
        int tokenCPCount;
        int i, j, rubyArrayIndex;

        rubyArrayIndex = 0;

        for (i=0; i<tokenArray.length; i++) {
            token = tokenArray[i];
            // Empty tokens come from a leading separator and consume no reading.
            if (token.length() == 0) {
                continue;
            }
            // Readings are consumed only by non-empty tokens, so the reading index stays aligned
            // with the kanji runs.
            ruby = rubyArray[rubyArrayIndex++];
            // Add Ruby.
            tokenCPCount = token.length();
            // Scans forward from the end of the previous match, copying each non-matching
            // character, until the token is found. The token always comes from the phrase, so it
            // is found before substring would run past the end.
            phraseLoop:
            for (j=startPos; j<phrase.length(); j++) {
                // endPos is where the current token would end if it starts at j; on a match it
                // becomes the next start.
                endPos = j + tokenCPCount;
                tmp = phrase.substring(j,endPos);
                if (tmp.equalsIgnoreCase(token)) {
                    wordBuilder.append("<ruby>" + token + "<rp>(</rp><rt>" + ruby + "</rt><rp>)</rp></ruby>");
                    startPos = endPos;
                    break phraseLoop;
                } else {
                    wordBuilder.append(phrase.substring(j,j+1));
                    startPos = j + 1;
                }
            }
        }
        // Copies characters after the last kanji run, such as trailing okurigana.
        if (startPos < phrase.length()) {
            wordBuilder.append(phrase.substring(startPos, phrase.length()));
        }
        return wordBuilder.toString();
    }

    /**
     * Like the two-argument ruby builder, but each kanji links to its own single-character entry.
     * A multi-character run becomes one ruby whose base holds one link per character. A single
     * character has the link wrapping the whole ruby. Returns null when rubies is empty.
     */
    private String getHTMLFormattedLemmaRubyWithLink(String phrase, String rubies) {
        if (rubies == null || rubies.length() == 0) {
            return null;
        }

        // Digit-bearing phrases and this one are spelled out by hand: only the kanji are linked,
        // and one ruby spans the whole phrase.
        if (phrase.equalsIgnoreCase("20歳")) {
            return "<ruby>20" +
                   "<a href=\"" + APP_SCHEME + "dictionary#歳" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">歳</a>" +
                   "<rp>(</rp><rt>" + rubies + "</rt><rp>)</rp></ruby>";
        }
        if (phrase.equalsIgnoreCase("二十歳")) {
            return "<ruby>" +
                   "<a href=\"" + APP_SCHEME + "dictionary#二" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">二</a>" +
                   "<a href=\"" + APP_SCHEME + "dictionary#十" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">十</a>" +
                   "<a href=\"" + APP_SCHEME + "dictionary#歳" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">歳</a>" +
                   "<rp>(</rp><rt>" + rubies + "</rt><rp>)</rp></ruby>";
        }
        if (phrase.equalsIgnoreCase("1月1日")) {
            return "<ruby>1" +
                   "<a href=\"" + APP_SCHEME + "dictionary#月" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">月</a>" +
                   "1" +
                   "<a href=\"" + APP_SCHEME + "dictionary#日" + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\">日</a>" +
                   "<rp>(</rp><rt>" + rubies + "</rt><rp>)</rp></ruby>";
        }

        String[] rubyArray = rubies.split(",");
        // Same kanji character class as the unlinked builder, so both split a phrase into
        // identical runs.
        String[] tokenArray = phrase.split("[^\u4E00-\u9FA0\u3005\uD842\uDF9F\uFA1F\u3005\u30F6\u30F5]+");

        String tmp = null;
        int startPos = 0;
        int endPos = 0;
        StringBuilder wordBuilder = new StringBuilder();
        String token;
        String ruby;
        int tokenCPCount;
        int i, j, rubyArrayIndex;

        rubyArrayIndex = 0;

        for (i=0; i<tokenArray.length; i++) {
            token = tokenArray[i];
            if (token.length() == 0) {
                continue;
            }
            ruby = rubyArray[rubyArrayIndex++];

            // Add Ruby.
            tokenCPCount = token.length();
            phraseLoop:
            for (j=startPos; j<phrase.length(); j++) {
                endPos = j + tokenCPCount;
                tmp = phrase.substring(j,endPos);
                if (tmp.equalsIgnoreCase(token)) {
                    // For example, run "漢字" with reading "かんじ" gives one ruby whose base holds
                    // links to 漢 and to 字, with かんじ shown over both.
                    if (tmp.length() > 1) {
                        // Two or more characters: each character gets its own link.
                        String tmpWord;
                        String rubyString = "<ruby style=\"" + "border-bottom:" + underline_width + " solid " + underline_color + "\"" + ";" + ">";
                        for (int k=0; k<tmp.length(); k++) {
                            tmpWord = tmp.substring(k,k+1);
                            rubyString += "<a href=\"" + APP_SCHEME + "dictionary#" + tmpWord + "\" style=\"border-bottom:" + underline_width + " solid " + underline_color + "\"" + ";" + ">"
                                          + tmpWord + "</a>";
                        }
                        rubyString += "<rp>(</rp><rt>" + ruby + "</rt><rp>)</rp>" + "</ruby>";
                        wordBuilder.append(rubyString);
                    } else {
                        // One character: the link wraps the whole ruby.
                        wordBuilder.append("<a href=\"" + APP_SCHEME + "dictionary#" + token + "\">" +
                                           "<ruby style=\"" + "border-bottom:" + underline_width + " solid " + underline_color + "\"" + ";" + ">"
                                           + token + "<rp>(</rp><rt>" + ruby + "</rt><rp>)</rp>" + "</ruby>" +
                                           "</a>");
                    }
                    // Continues scanning after the matched run, so the next token is searched only
                    // in the rest of the phrase.
                    startPos = endPos;
                    break phraseLoop;
                } else {
                    wordBuilder.append(phrase.substring(j,j+1));
                    startPos = j + 1;
                }
            }
        }
        if (startPos < phrase.length()) {
            wordBuilder.append(phrase.substring(startPos, phrase.length()));
        }
        return wordBuilder.toString();
    }

    //
    // description.
    //
    private void setDescriptionForJP(String phrase) {
        // The returned map carries the English glosses and example reference lists under fixed
        // keys; other keys are skipped.
        HashMap<String, String> lemmas = mJpHelper.getLemmasForJP(phrase);
        StringBuilder exampleBuilder = new StringBuilder();

        // Examples collect in exampleBuilder and are appended after the loop, so the English
        // section always comes before the examples whatever order the HashMap yields.
        for(String key: lemmas.keySet()){
            String value = lemmas.get(key);
            if (key.equalsIgnoreCase("uidKey")) {
                continue;
            } else if (key.equalsIgnoreCase("englishKey")){
                value.replaceAll("\\([^)]*\\) ?","");
                // Splits on commas outside parentheses and quotes, so "run (fast, far), walk"
                // stays two glosses rather than three.
                String[] tempIntArray = splitDisplayableWord(value);
                StringBuilder intBuilder = new StringBuilder();
                for (int i=0;i<tempIntArray.length;i++ ) {
                    String eachValue = tempIntArray[i];
                    // The href drops parenthesised parts and encodes '"' as &#34; so the attribute
                    // is not cut short; the visible text keeps them. Example: "run (a race)" links
                    // to "run ", and the URL handler trims the trailing space.
                    intBuilder.append("<a href=\"" + APP_SCHEME + "dictionary#" + eachValue.trim().replaceAll("\\([^)]*\\) ?","").replaceAll("\"", "&#34;") + "\">" +
                                      "<span style=\"border-bottom:" + underline_width + " solid " + underline_color + ";" + "\">" + eachValue + "</span>" + "</a>");
                    intBuilder.append(", ");
                }
                // Removes the trailing ", " left after the last gloss.
                if (intBuilder.length() > 2) {
                    intBuilder.delete(intBuilder.length()-2,intBuilder.length());
                }
                mDesc += ("<div id=\"english\"><span style=\"font-size:" + mEnFontSize + ";color:#003399;\">" + getString(R.string.english) + ":" + "</span> " +
                          "<span style=\"font-size:" + mFontSize + ";\">" + intBuilder + "</span>" + "</div>");
            } else if (key.equalsIgnoreCase("synsetoffsetKey")){
                // Each comma-separated synset offset is looked up separately; offsets with no
                // examples add nothing.
                for (String synsetoffsetkey : value.split(",")) {
                    String tmpString = getHTMLFormattedExamples(mJpHelper.getExamplesForSynsetoffset(synsetoffsetkey));
                    if (tmpString != null && tmpString.length() > 0) {
                        exampleBuilder.append(tmpString);
                    }
                }
            } else if (key.equalsIgnoreCase("ent_seqsKey")){
                // Entry sequence numbers are handled the same way as synset offsets, appending
                // into the same example list.
                for (String ent_seqkey : value.split(",")) {
                    String tmpString = getHTMLFormattedExamples(mJpHelper.getExamplesForEntSeq(ent_seqkey));
                    if (tmpString != null && tmpString.length() > 0) {
                        exampleBuilder.append(tmpString);
                    }
                }
            } else {
                continue;
            }
        }
        // The Examples heading is written only when at least one example produced markup.
        if (exampleBuilder.length() > 0) {
            mDesc += ("<div id=\"exampleTitle\"><span style=\"font-size:" + mEnFontSize + ";color:#003399;\">" + getString(R.string.example) + ":" + "</span>" + "</div>");
            mDesc += exampleBuilder;
        }

        return;
    }

    private void setDescriptionForEn(String phrase) {
        /* Convert JP text. */
        String japanese = mJpHelper.getJapaneses(phrase);
        // English to Japanese: each Japanese equivalent becomes one link to its own entry. Ruby
        // comes from the one-argument builder, which adds no anchors inside that link.
        String retDesc="";
        StringBuilder jpBuilder = new StringBuilder();
        // Equivalents are comma-separated; an empty result still yields one empty link.
        String[] japaneseArray = japanese.split(",");

        for (String jpTmp : japaneseArray) {
            // Each entry ends with ", ", and the delete below trims the last one.
            jpBuilder.append("<a href=\"" + APP_SCHEME + "dictionary#" + jpTmp + "\">" +
                             "<span style=\"border-bottom:" + underline_width + " solid " + underline_color + ";" + "\">" + getHTMLFormattedLemmaRuby(jpTmp) + "</span>" + "</a>" +
                             ", ");
        }
        if (jpBuilder.length() > 2) {
            jpBuilder.delete(jpBuilder.length()-2,jpBuilder.length());
        }

        // The larger line height leaves room for the ruby readings above each word.
        retDesc = "<div id=\"english\"><span style=\"font-size:" + mEnFontSize + ";color:#003399;\">" + getString(R.string.japanese) + ":" + "</span> " +
                  "<span style=\"line-height:2.1em;font-size:" + mFontSize + ";\">" + jpBuilder + "</span>" + "</div>";
        mDesc += retDesc;

        return;
    }

    private void setDescriptionForKanji(String phrase) {

        StringBuilder sb = new StringBuilder();
        // The map provides the keys svg, stroke_counts, reading_ons, reading_kuns and meanings.
        HashMap<String, String> kanjiSet = mJpHelper.fetchKanjiSet(phrase);
        String svgFormat = kanjiSet.get("svg");
        // stroke_counts must be a decimal integer; a missing value makes Integer.valueOf throw.
        Integer strokeCount = Integer.valueOf(kanjiSet.get("stroke_counts"));
        // The 150px top margin clears the 150px-high drawing that setWord positions absolutely at
        // the top of the page.
        sb.append(String.format("<div style=\"margin-top:%dpx;font-size:%s;\">", 150, mEnFontSize));
        // Singular or plural label: 1 gives "【1 stroke】" and 12 gives "【12 strokes】".
        String strokeString = strokeCount > 1 ? "【%d strokes】" : "【%d stroke】";
        strokeString = String.format(strokeString, strokeCount);
        // The label becomes a replay link only when stroke data exists; its payload "brash" makes
        // the URL handler reload the page.
        if (svgFormat != null && svgFormat.length() > 0) {
            sb.append(String.format("<span style=\"position:relative;top:0pt;border-bottom:%s solid %s;\"><a href=\"%s/brash/#brash\">%s</a></span>", underline_width, underline_color, APP_SCHEME, strokeString));
        } else {
            sb.append(strokeString);
        }
        sb.append("</div>");

        sb.append(String.format("<div id=\"container\" style=\"margin-top:%dpx;\"/>", 10));

        // On readings are inserted as stored; kun readings go through getHTMLFormattedReadings,
        // which greys the part after each '・'.
        String onRead = kanjiSet.get("reading_ons");
        if (onRead != null && onRead.length() > 0) {
            sb.append(String.format("<div id=\"row\"><div id=\"left\"><span style=\"color:%s;white-space:nowrap;\">ON reading: </span></div><div id=\"right\">%s</div></div>", "#003399", onRead));
        }

        String kunRead = kanjiSet.get("reading_kuns");
        if (kunRead != null && kunRead.length() > 0) {
            // getHTMLFormattedReadings returns the string unchanged when it contains no '・'.
            sb.append(String.format("<div id=\"row\"><div id=\"left\"><span style=\"color:%s;white-space:nowrap;\">Kun reading: </span></div><div id=\"right\">%s</div></div>", "#003399", getHTMLFormattedReadings(kunRead)));
        }

        String meaningArrayString = kanjiSet.get("meanings");
        if (meaningArrayString != null && meaningArrayString.length() > 0) {
            meaningArrayString.replaceAll("\\([^)]*\\) ?","");
            // Meanings get the same treatment as English glosses: parenthesised parts are dropped
            // from each href, quotes are encoded, and the visible text is kept whole.
            String[] meaningArray = splitDisplayableWord(meaningArrayString);

            StringBuilder builder = new StringBuilder();
            for (int i=0; i<meaningArray.length; i++) {
                String eachValue = meaningArray[i];
                builder.append("<a href=\"" + APP_SCHEME + "dictionary#" + eachValue.trim().replaceAll("\\([^)]*\\) ?","").replaceAll("\"", "&#34;") + "\">" +
                               "<span style=\"border-bottom:" + underline_width + " solid " + underline_color + ";" + "\">" +
                               eachValue + "</span>" + "</a>" + ", ");
            }
            if (builder.length() > 2) {
                builder.delete(builder.length()-2,builder.length());
            }
            sb.append(String.format("<div id=\"row\"><div id=\"left\"><span style=\"color:%s;white-space:nowrap;\">Meaning: </span></div><div id=\"right\"><span id=\"meanings\">%s</span></div></div>", "#003399", builder));
        }
        sb.append("</div>");

        /* COMPOUNDS */
        int numCompounds = mJpHelper.getComponentCount(phrase);
        // The total count is shown in the circular badge even though at most compounds_limit
        // compounds are rendered at first.
        if (numCompounds > 0) {
            // Fetches and formats up to compounds_limit compounds, returning null when none come
            // back.
            String compounds = getHTMLFormattedCompounds(phrase);
            sb.append(String.format("<div style=\"margin-top:0.8em;float:clear;\"><span style=\"font-size:%s;color:#003399;\">Compounds</span> <span style=\"font-size:%s\"><span class=\"countCircular\">%d</span></div>"
                                    , mFontSize, mFontSize, numCompounds));
            sb.append(String.format("<div id=\"compounds\">%s", compounds));
            // For example, 25 compounds shows 20 plus the button. The button sits in the span with
            // class "compounds", which is the element the loading scripts replace.
            if (numCompounds > compounds_limit) {
                // The button link puts the kanji in the fragment under /loadingCompounds/, so the
                // handler receives it as the phrase to load.
                sb.append(String.format("<br/><span class=\"compounds\"><a href=\"%s/loadingCompounds/#%s\" id=\"loadingButton\">Load all compounds</a></span></div>", APP_SCHEME, phrase));
            } else {
                sb.append("</div>");
            }
        }

        // Appended after mSvgFormat, which setContent has already placed in mDesc.
        mDesc += sb.toString();

        return;
    }


    //
    //   Utilities for mDesc.
    //
    private String getHTMLFormattedExamples(String exampleList) {
        // Returns null for an empty list, so callers skip it; otherwise one block per example,
        // each with a speaker link, the Japanese line and the translation.
        if (exampleList == null || exampleList.length() == 0) {
            return null;
        }

        // Entries are separated by "|<", and inside each entry ">|" separates translation from
        // Japanese. For example, "A>|B((k:v))|<C>|D" gives the entries "A>|B((k:v))" and "C>|D".
        // Every entry must contain ">|", otherwise index 1 is missing.
        String[] examplesArray1 = exampleList.split("\\|<");
        String desc="";
        String dstDesc="";
        for (String example : examplesArray1) {
            String[] examplesArray2 = example.split(">\\|");
            String trans = examplesArray2[0];
            // An optional reading spec follows "((" and ends with "))". For example,
            // "彼は走る((彼:かれ::走:はし))" gives the expression "彼は走る" and the spec "彼:かれ::走:はし".
            String[] exArray = examplesArray2[1].split("\\(\\(");
            String expression = exArray[0];
            String paraphrase = null;
            if (exArray.length > 1) {
                paraphrase = exArray[1].replaceAll("\\)\\)", "");
            }
            // The spoken text comes from the plain expression after stringToYomi rewrites words
            // the speech engine misreads, not from the ruby markup.
            String dstEx = stringToYomi(exArray[0]);
            if (exArray.length > 1) {
                paraphrase = exArray[1].replaceAll("\\)\\)", "");
            }
            // Ruby is applied only when the expression contains at least one kanji from the class;
            // kana-only sentences stay plain text.
            if (expression.matches(".*[\u4E00-\u9FA0\u3005\uD842\uDF9F\uFA1F].*")) {
                expression = getHTMLFormattedRubyWithLink(expression, paraphrase);
            }

            // The speaker link carries the spoken text plus an incrementing index, in the same
            // "text:index" form speakText expects.
            desc = "<div id=\"bullet\">" + "<a href=\"" + APP_SCHEME +"/speak/#" + dstEx + ":" + mImgIndex++ + "\">" + "<img ID=\"speaker\" style=\"position:relative;top:0.5em;\" src=\"file:///android_asset/speaker.png\"/>" + "</a>" + "</div>";
            desc +=  "<div id=\"example\">";
            desc += "<span style=\"font-size:" + mEnFontSize + "\">" + expression + "</span>" + "<br/>";
            desc += "<span style=\"font-size:" + mEnFontSize + "\">" + trans + "</span>";
            desc += "</div>";
            dstDesc += desc;
        }
        return dstDesc;
    }

    /**
     * Applies a "key:reading::key:reading" spec to a sentence. Each key is searched forward from
     * the end of the previous match, and the text in between is copied. Keys must appear in the
     * sentence in spec order: a missing one-character key copies the rest of the sentence, and a
     * missing longer key makes substring run past the end.
     */
    private String getHTMLFormattedRubyWithLink(String expression, String rubies) {
        if (rubies == null || rubies.length() == 0) {
            return expression;
        }

        // For example, "彼は走る" with "彼:かれ::走:はし" gives linked 彼(かれ), then は, then linked 走(はし), and
        // the tail る is appended after the loop.
        String[] parts = rubies.split("::");
        String[] tmpArray = null;
        String desc = "";
        int startPos = 0;
        int endPos = expression.length();

        // Parts that do not split into exactly one key and one reading are skipped and consume no
        // text.
        for (String part : parts) {
            tmpArray = part.split(":");
            if (tmpArray.length == 2) {
                String key = tmpArray[0];
                String value = tmpArray[1];
                String tmpWord;
                int tokenLen = key.length();
                String tmp = null;
                int j, k;
                phraseLoop:
                for (j=startPos; j<endPos; j++) {
                    int end = j + tokenLen;
                    tmp = expression.substring(j, end);
                    if (tmp.equalsIgnoreCase(key)) {
                        if (tmp.length() > 1) {
                            // Two or more characters: each character gets its own link.
                            String rubyString = "<ruby style=\"" + "border-bottom:" + underline_width + " solid " + underline_color + "\"" + ";" + ">";
                            for (k=0; k<tmp.length(); k++) {
                                tmpWord = tmp.substring(k,k+1);
                                rubyString += "<a href=\"" + APP_SCHEME + "dictionary#" + tmpWord + "\" style=\"line-height:2.1em;" + "border-bottom:" + underline_width + " solid " + underline_color + "\">"
                                              + tmpWord + "</a>";
                            }
                            rubyString += "<rp>(</rp><rt>" + value + "</rt><rp>)</rp>" + "</ruby>";
                            desc += rubyString;
                        } else {
                            // One character: the link wraps the whole ruby.
                            desc += "<a href=\"" + APP_SCHEME + "dictionary#" + key + "\">" +
                                    "<ruby style=\"line-height:2.1em;" + "border-bottom:" + underline_width + " solid " + underline_color + "\"" + ">" + key + "<rp>(</rp><rt>" + value + "</rt><rp>)</rp>" + "</ruby>" +
                                    "</a>";
                        }
                        startPos = end;
                        break phraseLoop;
                    } else {
                        desc += expression.substring(j, j+1);
                        startPos = j + 1;
                    }
                }
            }
        }
        // Appends whatever follows the last matched key.
        if (startPos < endPos) {
            desc += expression.substring(startPos,endPos);
        }
        return desc;
    }

    /**
     * Same "key:reading::key:reading" walk as getHTMLFormattedRubyWithLink, but emits plain ruby
     * with no links.
     */
    private String getHTMLFormattedRuby(String expression, String rubies) {
        if (rubies == null || rubies.length() == 0) {
            return expression;
        }

        String[] parts = rubies.split("::");
        String[] tmpArray = null;
        String desc = "";
        int startPos = 0;
        int endPos = expression.length();

        for (String part : parts) {
            tmpArray = part.split(":");
            if (tmpArray.length == 2) {
                String key = tmpArray[0];
                String value = tmpArray[1];
                int tokenLen = key.length();
                String tmp = null;
                int j;
                phraseLoop:
                for (j=startPos; j<endPos; j++) {
                    int end = j + tokenLen;
                    tmp = expression.substring(j,end);
                    if (tmp.equalsIgnoreCase(key)) {
                        desc += "<ruby>" + key + "<rp>(</rp><rt>" + value + "</rt><rp>)</rp></ruby>";
                        startPos = end;
                        break phraseLoop;
                    } else {
                        desc += expression.substring(j,j+1);
                        startPos = j + 1;
                    }
                }
            }
        }
        if (startPos < endPos) {
            desc += expression.substring(startPos,endPos);
        }
        return desc;
    }

    /**
     * Greys the part after each '・' and removes the dot. For example, "あ・がる,うえ" becomes "あ" plus a
     * grey "がる", followed by ",うえ". Returns null for null or empty input.
     */
    private String getHTMLFormattedReadings(String readings) {
        String desc = null;
        if (readings == null || readings.length() == 0) {
            return desc;
        }
        if (!readings.contains("・")) {
            return readings;
        } else {
            String tmpString = "<span style=\"font-size:1.0em;color:#666666;\">";
            // The first alternative can match an empty string, so it always succeeds: $1 runs from
            // the dot up to the next '・' or ','.
            desc = readings.replaceAll("・(([^・,]*)|([^・]*$))", tmpString + "$1" + "</span>");
            return desc;
        }
    }

    /**
     * Builds the initial compound list of up to compounds_limit lemmas. Each entry is a "jplemma#"
     * link, which the URL handlers route by lemma count, and shows ruby when readings exist.
     */
    private String getHTMLFormattedCompounds(String phrase) {
        if (phrase == null || phrase.length() == 0) {
            return null;
        }

        // compounds_limit caps the first batch; MyAsync fetches the remainder later.
        List<String> compoundsList = mJpHelper.getLemmas(phrase, compounds_limit);

        if (compoundsList == null || compoundsList.size() == 0) {
            return null;
        } else {
            StringBuilder compBuilder = new StringBuilder();

            for (String lemma : compoundsList) {
                String rubies = null;
                String[] rubyArray;

                rubies = mJpHelper.fetchRubies(lemma);
                if (rubies == null || rubies.length() == 0) {
                    // A lemma without readings is shown as plain linked text with the normal line
                    // height.
                    compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, lemma));
                    continue;
                }
                if (rubies.matches(".*\\|.*")) {
                    rubies = rubies.split("\\|")[0];
                }
                rubyArray = rubies.split(",");
                if ( (rubyArray == null) || (rubyArray.length == 0) ||
                        (rubyArray[0].length() == 0) ) {
                    compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"line-height:2.1em;border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, lemma));
                } else {
                    compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"line-height:2.1em;border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, getHTMLFormattedLemmaRuby(lemma, rubies)));
                }
            }
            // Runs only when the list is non-empty, so there is always a trailing ", " to remove.
            compBuilder.replace(compBuilder.length()-2, compBuilder.length(), "");
            String list = String.valueOf(compBuilder);
            return list;
        }
    }

    /**
     * Speaks the part of the payload before the first ':'. The payload must have a second part
     * that parses as an integer, which every generated speak link supplies from mImgIndex.
     */
    private void speakText(String string){
        String[] parts = string.split(":");
        String s = parts[0];
        // A payload missing the ':index' part makes parts[1] throw, and a non-numeric one makes
        // valueOf throw.
        Integer.valueOf(parts[1]).intValue();
        if (s.length() > 0) {
            int result = mTts.isLanguageAvailable(Locale.JAPANESE);
            // QUEUE_FLUSH drops any utterance in progress, so tapping another speaker interrupts
            // the previous one.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                mTts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
            } else {
                // Japanese voice data is missing; ask the user to install it.
                try {
                    // Without Japanese voice data, the platform's install-data screen is opened.
                    // Any failure to start it is caught and printed, so the tap does nothing
                    // further.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                    Toast.makeText(getActivity().getApplicationContext(), "Please install Japanese voice data.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps a body in a full HTML page whose stylesheet is rebuilt at each call from the current
     * Globals sizes. This is how a font change takes effect without rebuilding mDesc.
     */
    private String wrapByHTMLTag (String desc) {
        int IMAGE_SIZE = ((Globals)getActivity().
                          getApplication()).getImageSize();
        int BODY_FONT_SIZE = ((Globals)getActivity().
                              getApplication()).getBodyFontSize();
        // Derived icon sizes: for an image size of 20, the small speaker is 17 and the loading
        // image is 30, truncated to int.
        int SMALL_IMAGE_SIZE = (int)(IMAGE_SIZE * 0.85);
        int LARGE_IMAGE_SIZE = (int)(IMAGE_SIZE * 1.5);

        String ls = desc;
        // The ids used here (english, exampleTitle, bullet, example, compounds, row, left, kanji,
        // meanings, loadingImg) and the countCircular class must match the markup the builders
        // emit.
        String htmlTag = "<html>\n" +
                         "<head><style type=\"text/css\"> \n" +
                         "body{font-family:\"Times New Roman\";font-size:" + BODY_FONT_SIZE + ";}" +
                         "a{text-decoration:none;}" +
                         "a:link {color:#000000;}" +
                         "a:visited{color: #000000; text-decoration:none;}" +
                         "a#loadingButton {position:relative;top:5px;-webkit-box-shadow:inset 0px 1px 0px 0px #ffffff;box-shadow:inset 0px 1px 0px 0px #ffffff;background-color:#ffffff;-webkit-border-radius:6px;border-radius:6px;border:1px solid #dcdcdc;display:inline-block;cursor:pointer;color:#666666;font-family:arial;font-size:" + BODY_FONT_SIZE + ";padding:5px 14px;text-decoration:none;}" +
                         "h1 {font-family:helvetica;font-size:" + mTitleFontSize + ";font-weight:bold}" +
                         " h2 {margin-left:-0.6em;font-family:helvetica;font-size:" + "0.95em" + ";font-weight:bold;color:#000000;} " +
                         "h3 {font-size:0.9em; font-weight:normal;}" +
                         "span{text-indent:10px;margin-top:0.5em;margin-bottom:0.5em;}" +
                         "#speaker{width:" + IMAGE_SIZE +";height:" + IMAGE_SIZE +";}" +
                         "#smallSpeaker {width:" + SMALL_IMAGE_SIZE +";height:" + SMALL_IMAGE_SIZE +";}" +
                         "div#syn {margin-left:0.5em;margin-top:0.1em;margin-bottom:0.1em;margin-right:0.25em;float:clear}" +
                         "div#english {line-height:1.5em;margin-left:0.5em;margin-top:0.1em;margin-bottom:1.0em;margin-right:0.25em;float:clear}" +
                         "div#exampleTitle {margin-top:0.5em;margin-left:0.5em;@;margin-right:0.25em;float:clear}" +
                         "div#bullet {margin-top:0.5em;margin-left:0.5em;@;margin-right:0.25em;float:left;}" +
                         "div#example {margin-top:0.5em;margin-left:1.7em;@;margin-right:0.25em;float:clear}" +
                         "div#compounds {line-height:2.1em;flat:clear;}" +
                         "div#left " + "{margin-top:0.5em;" + "}" +
                         "div#row " + "{margin-top:0.8em;" + "}" +
                         "#kanji " + "{font-family:\"HiraKakuProN-W3\"; font-size:" + "135" + "; color:#000000; opacity:0.3; position:absolute;top:-0.20em;}" +
                         "#meanings " + "{line-height:1.5em;margin-top:0.1em;margin-bottom:0.1em;margin-right:0.25em;float:clear}" +
                         "img#loadingImg {display:inline;width:" + LARGE_IMAGE_SIZE +";height:" + LARGE_IMAGE_SIZE +";position:relative;top:1.0em;" +"left:50%;}" +
                         ".countCircular {background-color:#78bfb5;-webkit-border-radius:24px;border-radius:24px;display:pointer;color:#ffffff;font-family:arial;" +
                         "padding:1px 3px;}" +
                         "</style></head><body>" +
                         ls +
                         "</br>" +
                         "</body></html>";

        return htmlTag;
    }

    /**
     * Splits on commas that are outside parentheses and double quotes, keeping the quote and
     * parenthesis characters in the pieces. Returns null for null or empty input. Parentheses do
     * not nest: the first ')' ends the parenthesised state.
     */
    String[] splitDisplayableWord(String inString) {
        if (inString == null || inString.length() == 0) {
            return null;
        }
        List<String>  list = new ArrayList<String>();
        String outString="";
        boolean inQuote = false;
        boolean inParenthesis = false;

        for (int i=0; i<inString.length(); i++) {
            char tmp = inString.charAt(i);
            // Each '"' toggles the quoted state, and the character itself still falls through to
            // the append below.
            if (tmp == '"' && inQuote == false) {
                inQuote = true;
            } else if (tmp == '"' && inQuote == true) {
                inQuote = false;
            }
            // A parenthesis is always kept in the text while it switches the state that protects
            // commas.
            if (tmp == '(') {
                inParenthesis = true;
                outString += tmp;
            } else if (tmp == ')') {
                inParenthesis = false;
                outString += tmp;
            } else if (tmp == ',' && inParenthesis == true) {
                outString += tmp;
            } else if (tmp == ',' && inParenthesis == false && inQuote == false) {
                // A separating comma ends the current piece without adding the comma. Empty middle
                // pieces are kept, so "a,,b" gives "a", "" and "b".
                list.add(outString);
                outString = "";
            } else {
                outString += tmp;
            }
        }
        // A trailing empty piece is dropped, so "a,b," gives only "a" and "b".
        if (outString != null && outString.length() > 0) {
            list.add(outString);
        }
        return list.toArray(new String[list.size()]);
    }

    private boolean isNullOrEmpty(String string) {
        return (string == null) || (string.length() == 0);
    }

    /**
     * Toggles the seek bar and installs a fresh listener on each call. Bar progress p maps to body
     * font size p + FONT_MIN_SIZE.
     */
    public void openOrCloseFontChangeView() {
        // Toggle the seek bar.
        if (mSeekBar.getVisibility() == View.VISIBLE) {
            mSeekBar.setVisibility(View.INVISIBLE);
        } else {
            mSeekBar.setVisibility(View.VISIBLE);
        }

        // fonts changes
        int BODY_FONT_SIZE = ((Globals)getActivity().
                              getApplication()).getBodyFontSize();

        // Max 11 gives twelve steps, from FONT_MIN_SIZE to FONT_MIN_SIZE + 11.
        mSeekBar.setMax(11);
        mSeekBar.setProgress(BODY_FONT_SIZE - GlobalConstant.FONT_MIN_SIZE);
        // Dragging reloads only this page, and releasing the bar then refreshes the whole pager so
        // other pages pick up the size.
        mSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // On release, the bar is set back to the stored size and the pager adapter is
                // refreshed the same way the bookmark button does it.
                Globals globals = ((Globals)getActivity().getApplication());
                globals.setBodyFontSize(globals.getBodyFontSize());
                arg0.setProgress(globals.getBodyFontSize() - GlobalConstant.FONT_MIN_SIZE);

                // Refresh the PagerAdapter.
                ((DetailPagerAdapter) ((DetailActivity) getActivity()).getViewPager().getAdapter()).setPositionNone(true);
                ((DetailActivity) getActivity()).getViewPager().getAdapter().notifyDataSetChanged();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Only user drags change the size; setProgress calls from code arrive with
                // fromUser false and do not reload the page.
                if(arg2){
                    Globals globals = ((Globals)getActivity().getApplication());
                    int bodyFontSize = globals.getBodyFontSize();
                    int tmpSize = progress + GlobalConstant.FONT_MIN_SIZE;
                    // Reloads only when the step actually changes, so small movements within one
                    // step do not redraw.
                    if (bodyFontSize != tmpSize ) {
                        globals.setBodyFontSize(progress + GlobalConstant.FONT_MIN_SIZE);
                        String html = wrapByHTMLTag(mDesc);
                        mWebView.loadDataWithBaseURL(APP_SCHEME, html, "text/html", "UTF-8", null);
                    }
                }
            }
        }
        );
    }


    ///////////////////////////////////////////////
    // Utilities                                 //
    ///////////////////////////////////////////////
    // Replaces words whose reading the speech engine gets wrong with kana.
    private String stringToYomi (String originWords) {
        // Patterns run in order, so longer words must come before their prefixes. "愛国者" is
        // replaced before "愛国"; in the reverse order it would become "あいこく者". The two wave-dash
        // variants are removed outright.
        return originWords
               .replaceAll("ああいう風" , "ああいうふう")
               .replaceAll("～","")
               .replaceAll("〜","")
               .replaceAll("愛国者","あいこくしゃ")
               .replaceAll("愛国心","あいこくしん")
               .replaceAll("愛国","あいこく")
               .replaceAll("殺人","さつじん")
               .replaceAll("道徳的","どうとくてき")
               .replaceAll("道徳","どうとく")
               .replaceAll("何人も空の胃の腑","なんびともからのいのふ")
               .replaceAll("何人も学がある","なんびともがくがある")
               .replaceAll("今日の青年の心に","こんにちのせいねんのこころに")
               .replaceAll("人気","にんき")
               .replaceAll("人物","じんぶつ")
               .replaceAll("教徒","きょうと")
               .replaceAll("家中","いえじゅう")
               .replaceAll("続柄","ぞくがら")
               .replaceAll("七五三","しちごさん")
               .replaceAll("１つ","ひとつ")
               .replaceAll("２つ","ふたつ")
               .replaceAll("３つ","みっつ")
               .replaceAll("４つ","よっつ")
               .replaceAll("５つ","いつつ")
               .replaceAll("６つ","むっつ")
               .replaceAll("７つ","ななつ")
               .replaceAll("８つ","やっつ")
               .replaceAll("９つ","ここのつ")
               .replaceAll("彼は","かれわ")
               .replaceAll("複数形","ふくすうけい")
               .replaceAll("一番上","いちばんうえ")
               .replaceAll("博士","はかせ")
               .replaceAll("合気道","あいきどう")
               .replaceAll("他人","たにん")
               .replaceAll("曝け出す","さらけだす")
               .replaceAll("形式張","けいしきば")
               .replaceAll("恭子","きょうこ")
               .replaceAll("行ってしまった","いってしまった")
               .replaceAll("老人","ろうじん")
               .replaceAll("必死な訳","ひっしなわけ");
    }


    ///////////////////////////////////
    // Utilities for brash modification
    ///////////////////////////////////
    private void setWord(String phrase, boolean highlight, boolean strokeNumbers) {
        // Sets mSvgFormat to an SVG of the strokes or, when no stroke data exists, to the
        // character in the faded #kanji div. The highlight flag selects the animated form in
        // getStrokeTag.
        if (phrase == null) {
            return;
        }

        // A null or empty result takes the plain-text branch.
        String svg = mJpHelper.getSVG(phrase);
        if (svg == null || svg.length() == 0) {
            mSvgFormat = "<div id=\"kanji\">" + phrase + "</div>";
        } else {
            // The 109-unit viewBox is scaled to 150px and drawn behind the text (z-index -1).
            // onload calls the init function that getSVGJSCode defines.
            mSvgFormat =
                "<svg xmlns=\"http://www.w3.org/2000/svg\" " +
                "width=\"109\" height=\"109\" " +
                "viewBox=\"0 0 109 109\" " +
                "onload=\"init()\" " +
                "style=\"" + "width:150px; height:150px; position:absolute; " + "top:0; left:0; z-index:-1;" + "\">" +
                getSVGJSCode() +
                getStrokeTag(svg, highlight, 0.3F, 4, strokeNumbers) +
                "</svg>";
        }
    }

    /**
     * Emits a faded copy of all strokes (opacity alpha) and then either animated strokes with
     * numbers revealed in turn, or static numbers. The input must list path elements before text
     * elements on one line. Returns null for empty input.
     */
    private String getStrokeTag(String svg, boolean animate, float alpha, int width, boolean strokeNumbers) {
        String tagString = null;
        if (svg == null || svg.length() == 0) {
            return tagString;
        }

        String pathStyle = null;
        String animStyle = null;
        String animTag = null;
        String tmpString = null;
        String stroke_style = ";stroke:#444444";
        int count = 0;
        StringBuilder sb = new StringBuilder();

        // <g style="fill:none;stroke:#000000;stroke-width:3;stroke-linecap:round;stroke-linejoin:round;stroke-opacity:0.3">
        pathStyle = "<g style=\"fill:none;" +
                    "stroke:#000000;" +
                    "stroke-width:" + String.valueOf(width) + ";" +
                    "stroke-linecap:round;" +
                    "stroke-linejoin:round;" +
                    "stroke-opacity:" + String.valueOf(alpha) + "\">";

        // The greedy group ends at the last "/>" that precedes a "<text ", so $1 keeps only the
        // path elements and drops every text element.
        tmpString = svg.replaceAll("(<path .*/>)(<text .*)","$1");
        // The faded background copy keeps the original path ids.
        sb.append(pathStyle + tmpString + "</g>");

        // The animated copy reuses the same path elements, given new ids and a solid style.
        if (animate) {
            // <path id="sa1" ... style=" fill:none;stroke:#444444;stroke-width:4;stroke-linecap:round;stroke-linejoin:round;">
            animStyle = " style=\"" +
                        "fill:none;" +
                        "stroke:#444444;" +
                        "stroke-width:" + String.valueOf(width) + ";" +
                        "stroke-linecap:round;" +
                        "stroke-linejoin:round;" +
                        "\">";
            // Renaming ids from "s…" to "sa…" avoids clashes with the background copy and matches
            // the script's lookup of 'sa' plus the stroke number. Replacing "/>" with the style
            // and ">" leaves each path open so an animate element can be nested before "</path>".
            tmpString = tmpString.replaceAll("id=\"s","id=\"sa").replaceAll("/>",animStyle);

            // 属性を調べる正規表現
            String regEx = "<path id.*?>";
            // The lazy pattern matches one opening path tag at a time, ending at the '>' added by
            // animStyle.
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(tmpString);

            // Each stroke animation starts when the previous one ends.
            while(m.find()) {
                // The first stroke waits for the script to start it, and every later stroke begins
                // when the previous one ends. With three strokes: a1 is indefinite, a2 begins at
                // a1.end, and a3 begins at a2.end.
                if (count == 0) {
                    animTag = "<animate id=\"a" + (count+1) + "\" begin=\"indefinite\" attributeName=\"stroke-dashoffset\" from=\"0\" to=\"0\" dur=\"0.3s\" fill=\"freeze\"/></path>";
                } else {
                    // from and to are both 0 here; the script overwrites from with each path's
                    // length before anything plays.
                    animTag = "<animate id=\"a" + (count+1) + "\" begin=\"a" + count + ".end" + "\" attributeName=\"stroke-dashoffset\" from=\"0\" to=\"0\" dur=\"0.3s\" fill=\"freeze\"/></path>";
                }
                // Appends the open path tag, its animate element, and the closing tag, in that
                // order.
                sb.append(m.group() + animTag);
                count++;
            }

            // text TAG
            tmpString = svg.replaceAll("(<path .*/>)(<text .*)","$2");
            // $2 keeps everything from the first text element to the end, and this pattern then
            // picks each text element lazily.
            String regEx2 = "<text transform.*?</text>";
            Pattern p2 = Pattern.compile(regEx2);
            Matcher m2 = p2.matcher(tmpString);
            count=0;
            // Number k starts hidden and becomes visible when animation ak ends, so each stroke
            // number appears as its stroke finishes drawing.
            while(m2.find()) {
                count++;
                // Numbering both paths and texts from 1 assumes the k-th text belongs to the k-th
                // path.
                sb.append(String.format("<g id=\"text%d\" visibility=\"hidden\" style=\"font-size:10px;fill:#444444\">", count) + m2.group() +
                          String.format("<set attributeName=\"visibility\" to=\"visible\" begin=\"a%d.end\"/>", count) +
                          "</g>");
            }
        } else {
            // The static form adds no second copy of the paths, so only the faded background
            // strokes are drawn.
            animStyle = " style=\"" +
                        "fill:none;" +
                        "stroke:#444444;" +
                        "stroke-width:" + String.valueOf(width) + ";" +
                        "stroke-linecap:round;" +
                        "stroke-linejoin:round;" +
                        "\">";

            // text TAG
            tmpString = svg.replaceAll("(<path .*/>)(<text .*)","$2");
            String regEx2 = "<text transform.*?</text>";
            Pattern p2 = Pattern.compile(regEx2);
            Matcher m2 = p2.matcher(tmpString);
            // The strokeNumbers flag decides only whether the number groups start visible; nothing
            // reveals them later in this branch.
            String stroke_number_tag = strokeNumbers
                                       ? "<g id=\"text%d\" visibility=\"visible\" style=\"font-size:10px;fill:%s\">"
                                       : "<g id=\"text%d\" visibility=\"hidden\" style=\"font-size:10px;fill:%s\">";
            count=0;
            while(m2.find()) {
                count++;
                // The same count feeds the group id and the text order.
                sb.append(String.format(stroke_number_tag, count, stroke_style) + m2.group() + "</g>");
            }
        }
        tagString = String.valueOf(sb);

        return tagString;
    }

    /**
     * Returns the script embedded in the SVG. init colours every animated stroke with the first
     * palette entry and prepares each dash animation, then starts a1 once the window load event
     * fires.
     */
    private String getSVGJSCode() {
        String strSvg = "";
        strSvg += "<script language=\"javascript\"><![CDATA[ ";
        // For a path 41.3 units long, ceil(41.3 + 1) gives 43, so the dash array is "43 43" and
        // the offset starts at 43, hiding the stroke. The animation runs from 43 to 0, drawing the
        // stroke over 0.3s. The loop count is the number of animate elements in the document.
        strSvg += "function init() { " +
                  "var colors = initColorPalette(); " +
                  "for(var i=1; i<=document.getElementsByTagName('animate').length; i++) { " +
                  "setColors(i, colors[0]); " +
                  "setAnimations(i); " +
                  "} " +
                  "window.addEventListener('load',function (event) {event.preventDefault();var animate = document.getElementById('a1');animate.beginElement();},false);" +
                  "} " +
                  "function setColors(number, color) { " +
                  "document.getElementById('sa'+number).style.stroke=color;} " +
                  "function setAnimations(number) { " +
                  "strokeTrack=document.getElementById('sa'+number); " +
                  "trackLength=Math.ceil(strokeTrack.getTotalLength()+1).toString(); " +
                  "strokeTrackAnim=document.getElementById('a'+number); " +
                  "strokeTrack.setAttributeNS(null,'stroke-dasharray',trackLength+\" \"+trackLength); " +
                  "strokeTrack.setAttributeNS(null,'stroke-dashoffset',trackLength); " +
                  "strokeTrackAnim.setAttributeNS(null,'from',trackLength); " +
                  "} " +
                  "function initColorPalette() { " +
                  "var colors = {}; " +
                  "colors[\"0\"] = \"#000000\"; " +
                  "colors[\"1\"] = \"#FF0000\"; " +
                  "colors[\"2\"] = \"#FF7F00\"; " +
                  "colors[\"3\"] = \"#FF007F\"; " +
                  "colors[\"4\"] = \"#7FFF00\"; " +
                  "colors[\"5\"] = \"#00FF00\"; " +
                  "colors[\"6\"] = \"#00FF7F\"; " +
                  "colors[\"7\"] = \"#00FFFF\"; " +
                  "colors[\"8\"] = \"#007FFF\"; " +
                  "colors[\"9\"] = \"#0000FF\"; " +
                  "colors[\"10\"] = \"#7F00FF\"; " +
                  "colors[\"11\"] = \"#FF00FF\"; " +
                  "colors[\"12\"] = \"#FFFF00\"; " +
                  "colors[\"13\"] = \"#FF0033\"; " +
                  "colors[\"14\"] = \"#FF6633\"; " +
                  "colors[\"15\"] = \"#FFCC66\"; " +
                  "colors[\"16\"] = \"#CCCC33\"; " +
                  "colors[\"17\"] = \"#669966\"; " +
                  "colors[\"18\"] = \"#00CC66\"; " +
                  "colors[\"19\"] = \"#00FF99\"; " +
                  "colors[\"20\"] = \"#0099FF\"; " +
                  "colors[\"21\"] = \"#0066CC\"; " +
                  "colors[\"22\"] = \"#0000CC\"; " +
                  "colors[\"23\"] = \"#6600CC\"; " +
                  "colors[\"24\"] = \"#990066\"; " +
                  "colors[\"25\"] = \"#9933CC\"; " +
                  "colors[\"26\"] = \"#CC0066\"; " +
                  "colors[\"27\"] = \"#CC33FF\"; " +
                  "colors[\"28\"] = \"#FF3333\"; " +
                  "colors[\"29\"] = \"#FFFF33\"; " +
                  "colors[\"30\"] = \"#00FF66\"; " +
                  "colors[\"31\"] = \"#00CCCC\"; " +
                  "colors[\"32\"] = \"#6666FF\"; " +
                  "colors[\"33\"] = \"#FF66FF\"; " +
                  "colors[\"34\"] = \"#FF99FF\"; " +
                  "return colors; " +
                  "} ";
        strSvg += "]]> </script>";

        return strSvg;
    }

    /**
     * Loads the compounds beyond the first batch. The query and formatting run in the background;
     * the indicator changes and script injection run on the main thread.
     */
    private class MyAsync extends AsyncTask<Void, Integer, String> {
        private final static String TAG = "TestAsyncFragment";
        private String word;
        public MyAsync(String phrase) {
            word = phrase;
        }

        @Override
        /* main thread */
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the loading indicator in place of the button before the query starts.
            startCompoundsLoadingIndicator();
        }

        @Override
        /* background thread */
        protected String doInBackground(Void... params) {
            // Passes compounds_limit together with the kanji, and uses the shared mJpHelper from
            // the background thread.
            List<String> compoundsList = mJpHelper.getLemmasFrom(compounds_limit, word);

            if (compoundsList == null || compoundsList.size() == 0) {
                return "";
            } else {
                // Starts with ", " so the added entries read as a continuation of the list already
                // on the page.
                StringBuilder compBuilder = new StringBuilder(", ");

                for (String lemma : compoundsList) {
                    String rubies = null;
                    String[] rubyArray;

                    rubies = mJpHelper.fetchRubies(lemma);
                    if (rubies == null || rubies.length() == 0) {
                        compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, lemma));
                        continue;
                    }
                    if (rubies.matches(".*\\|.*")) {
                        rubies = rubies.split("\\|")[0];
                    }
                    rubyArray = rubies.split(",");
                    if ( (rubyArray == null) || (rubyArray.length == 0) ||
                            (rubyArray[0].length() == 0) ) {
                        compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"line-height:2.1em;border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, lemma));
                    } else {
                        compBuilder.append(String.format("<a href=\"%sjplemma#%s\"><span style=\"line-height:2.1em;border-bottom:%s solid %s;\">%s</span></a>, ", APP_SCHEME, lemma, underline_width, underline_color, getHTMLFormattedLemmaRuby(lemma, rubies)));
                    }
                }
                // The markup is placed inside a single-quoted JavaScript string; the builders use
                // only double quotes in attributes for this reason.
                String script = String.format("document.getElementsByClassName('compounds')[0].innerHTML='%s'", compBuilder);
                return script;
            }
        }
        @Override
        /* main thread */
        protected void onPostExecute(String script) {
            super.onPostExecute(script);

            // The indicator is removed before the list is injected. Once the compounds span's
            // content is replaced, the loadingImg element inside it would no longer exist to
            // remove.
            stopCompoundsLoadingIndicator();

            final MyJavaScriptInterface myJavaScriptInterface
            = new MyJavaScriptInterface();
            mWebView.addJavascriptInterface(myJavaScriptInterface, "HTMLOUT");
            // The injected function runs the assignment script and passes its result to the
            // HTMLOUT bridge registered just before.
            mWebView.loadUrl("javascript:(function () {var resultSrc = " + script + "; window.HTMLOUT.someCallback(resultSrc); } ) ()");
        }
    }

    private void asyncCompoundsLoading(String phrase) {
        // A new task is created on each call because an AsyncTask instance can execute only once.
        new MyAsync(phrase).execute();
    }

    /**
     * Replaces the content of the first element with class "compounds", which holds the button,
     * with the animated loading GIF from the assets. It then hides the element with id
     * loadingButton.
     */
    private void startCompoundsLoadingIndicator() {
        final String compounds_indicator;
        compounds_indicator = new StringBuilder()
        .append("<img src=\"file:///android_asset/indicator.gif\"")
        .append("; id=\"loadingImg\";>")
        .toString();
        // The image tag is embedded in a single-quoted JavaScript literal and uses only double
        // quotes inside.
        String script = String.format("document.getElementsByClassName('compounds')[0].innerHTML='%s';" +
                                      "document.getElementById('loadingButton').style.display='none';",
                                      compounds_indicator);

        final MyJavaScriptInterface myJavaScriptInterface
        = new MyJavaScriptInterface();
        mWebView.addJavascriptInterface(myJavaScriptInterface, "HTMLOUT");
        mWebView.loadUrl("javascript:(function () {var resultSrc = " + script + "; window.HTMLOUT.someCallback(resultSrc); } ) ()");
    }

    private void stopCompoundsLoadingIndicator() {

        final MyJavaScriptInterface myJavaScriptInterface
        = new MyJavaScriptInterface();
        mWebView.addJavascriptInterface(myJavaScriptInterface, "HTMLOUT");
        // Setting outerHTML to an empty string removes the loadingImg element from the page.
        String js = "javascript:(function () {var resultSrc = " + "document.getElementById('loadingImg').outerHTML=''" + "; window.HTMLOUT.someCallback(resultSrc); } ) ()";
        mWebView.loadUrl(js);

    }

}
