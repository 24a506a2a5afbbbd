/*
 * Drives the start screen through Robolectric: before every test the activity is built, set up and
 * made visible, and the drawer and result list are looked up once. Drawer rows are clicked
 * directly and the intent the activity then starts is read back from its shadow. Search text is
 * typed into the box and the main looper is drained so any work queued by the change finishes
 * before the list is read. History is written and checked through a separate UserDatabaseHelper
 * opened on the activity.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start screen: the drawer rows (jobs 1 and 18) and the search (job 2). */
@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest {
    private MainListActivity mActivity;
    private ListView mDrawer;
    private ListView mList;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainListActivity.class).setup().visible().get();
        mDrawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        mList = (ListView) mActivity.findViewById(android.R.id.list);
    }

    private Intent clickDrawerRow(int position) {
        // Clicks with position and id both set to the row index, then returns the next started
        // activity, or null when the click started none; getChildAt only reaches rows that are
        // currently laid out.
        mDrawer.performItemClick(mDrawer.getChildAt(position), position, position);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private void type(String text) {
        ((EditText) mActivity.findViewById(R.id.searchText)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row(int position) {
        // Reads column index 1 of the cursor row behind the list position, which the tests compare
        // with the expected lemma.
        return ((Cursor) mList.getAdapter().getItem(position)).getString(1);
    }

    /** Runs the drawer's slide, which a device advances on each drawn frame. */
    private boolean drawerOpenAfterSlide() {
        DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        // Twenty steps of 50 ms advance the clock by a second in all, and computeScroll after each
        // lets the drawer's slide move, so the open or closed state has settled before it is
        // checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        return drawerLayout.isDrawerOpen(mDrawer);
    }

    @Test
    public void drawerHasSixRowsAndTheHomeButtonOpensAndClosesIt() {
        // Six rows; the last is the version row, whose label and number are separated by an
        // ideographic space and which carries a left drawable.
        assertEquals(6, mDrawer.getAdapter().getCount());
        TextView version = (TextView) mDrawer.getChildAt(5);
        assertEquals("Version\u30001.0", version.getText().toString());
        assertTrue(version.getCompoundDrawables()[0] != null);

        // The home button toggles the drawer: the first click opens it and the second closes it.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(drawerOpenAfterSlide());
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertFalse(drawerOpenAfterSlide());
    }

    @Test
    public void versionRowKeepsTheDrawerOpenAndOtherRowsCloseIt() {
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        drawerOpenAfterSlide();

        // The version row starts nothing and leaves the drawer open, while the privacy row at
        // index 4 closes it.
        assertEquals(null, clickDrawerRow(5));
        assertTrue(drawerOpenAfterSlide());
        clickDrawerRow(4);
        assertFalse(drawerOpenAfterSlide());
    }

    @Test
    public void rateOpensTheMarket() {
        // Robolectric does not check by default that any activity can handle a started intent, so
        // the market link is recorded as started.
        Intent intent = clickDrawerRow(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.miredor.japaneseenglishdictionary", intent.getDataString());
    }

    @Test
    public void rateFallsBackToTheWebWithoutAMarket() {
        // With activity checks on, the market link has no handler; registering a browser for the
        // web page lets the fallback intent resolve, and its data must equal that page.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.miredor.japaneseenglishdictionary"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(web, browser);

        assertEquals(web.getData(), clickDrawerRow(0).getData());
    }

    @Test
    public void tellFriendsMailsTheVersion() {
        Intent intent = clickDrawerRow(1);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        // The shared text carries the app name and its version.
        assertEquals("Japanese Wordbook & Flashcard Ver. 1.0", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackMailsSupportWithTheVersion() {
        Intent intent = clickDrawerRow(2);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:feedback@mail.example", intent.getDataString());
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Ver. 1.0"));
    }

    @Test
    public void mailRowsWithoutAMailAppLeaveTheScreenOpen() {
        // With checks on and no mail app registered, both mail rows must fail quietly without
        // finishing the activity.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        clickDrawerRow(1);
        clickDrawerRow(2);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void informationShowsTheCredits() {
        Intent intent = clickDrawerRow(3);
        // The intent from the information row builds the credits screen, whose first content child
        // is a container holding the credits text; pressing home there finishes it.
        CopyrightActivity credits = Robolectric.buildActivity(CopyrightActivity.class, intent).setup().get();
        View text = ((android.view.ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) ((android.view.ViewGroup) text).getChildAt(0)).getText().toString().contains("written for this project"));

        shadowOf(credits).clickMenuItem(android.R.id.home);
        assertTrue(credits.isFinishing());
    }

    @Test
    public void privacyPolicyOpensTheBrowser() {
        Intent intent = clickDrawerRow(4);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.site.example/privacy", intent.getDataString());
    }

    @Test
    public void readingAndEnglishWordsSearchTheDictionary() {
        // たべ matches two readings and eat three English entries with 食う second, while a word with
        // a double quote yields an empty list.
        type("たべ");
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("食べる", row(0));
        assertEquals("食べ物", row(1));

        type("eat");
        assertEquals(3, mList.getAdapter().getCount());
        assertEquals("食う", row(1));

        type("食\"");
        assertEquals(0, mList.getCount());
    }

    @Test
    public void tappingAResultRecordsItAndOpensItsPage() {
        type("ありが");
        shadowOf(Looper.getMainLooper()).idle();
        mList.performItemClick(mList.getChildAt(0), 0, 0);

        // Clicking a result opens the detail page and records the word in history at index 0;
        // clearing the box then lists history with that word first.
        assertEquals(DetailActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        UserDatabaseHelper userHelper = new UserDatabaseHelper(mActivity);
        assertEquals("ありがとう", userHelper.fetchHistory(0));
        userHelper.close();

        type("");
        assertEquals("ありがとう", row(0));
    }

    @Test
    public void historyIsCutBackOnceItPassesTheMaximum() {
        UserDatabaseHelper userHelper = new UserDatabaseHelper(mActivity);
        // Filling history to the maximum means the click adds one more and passes it, after which
        // KEEP_NUM_HISTORY entries remain and the clicked word is the newest, at the last index.
        for (int i = 0; i < GlobalConstant.MAX_NUM_HISTORY; i++) {
            userHelper.insertHistory("word" + i);
        }
        type("ぱん");
        mList.performItemClick(mList.getChildAt(0), 0, 0);

        assertEquals(GlobalConstant.KEEP_NUM_HISTORY, userHelper.countHistory());
        assertEquals("パン", userHelper.fetchHistory(GlobalConstant.KEEP_NUM_HISTORY - 1));
        userHelper.close();
    }

    @Test
    public void emptyBoxShowsHistoryAndRedrawsWhenItChanges() {
        // The empty box shows history, which starts empty; the local broadcast tells the screen to
        // reload, and draining the looper delivers it before the first row is read.
        assertEquals(0, mList.getAdapter().getCount());
        UserDatabaseHelper userHelper = new UserDatabaseHelper(mActivity);
        userHelper.insertHistory("日本");
        userHelper.close();

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(GlobalConstant.NOTIFICATION_MAIN_LIST_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("日本", row(0));
    }

    @Test
    public void bookmarksItemOpensTheBookmarksScreen() {
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_bookmarks);
        assertEquals(BookmarksActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
