/*
 * Exercises FlashcardActivity over a three-card deck built in setUp. The cards are worked by
 * dispatching synthetic MotionEvents straight to the FlashcardView in front. Card animations move
 * only when the clock advances and the container is drawn, so settle does both and tests call it
 * after gestures. Results are read from the "n of m" counter and from the checked column in the
 * user database. The popup behind the edit menu item switches modes and starts
 * FlashcardListActivity or EditCardListActivity. Tests build those activities from the started
 * intents, so their actions reach the flashcard screen, which stays open.
 */
package com.miredor.japaneseenglishdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Flashcards: jobs 14 to 17. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardActivityTest {
    /**
     * Kept open for the whole test so that assertions read the same database the activity writes.
     * It is closed in tearDown.
     */
    private UserDatabaseHelper mUserHelper;
    private ActivityController<FlashcardActivity> mController;
    private FlashcardActivity mActivity;
    /**
     * Holds the card views. Its last child is drawn on top, so that child is the card in front.
     */
    private ViewGroup mContainer;

    /** The deck Verbs (2) holds 食べる (3), 食う (4) and ありがとう (5). */
    @Before
    public void setUp() {
        mUserHelper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        mUserHelper.insertBookmark("Verbs", 1, GlobalConstant.FOLDER_TYPE_ID);
        mUserHelper.insertBookmark("食べる", 2, GlobalConstant.WORD_TYPE_ID, "eat");
        mUserHelper.insertBookmark("食う", 2, GlobalConstant.WORD_TYPE_ID, "eat (rough speech)");
        mUserHelper.insertBookmark("ありがとう", 2, GlobalConstant.WORD_TYPE_ID, "thank you");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashcardActivity.class);
        intent.putExtra(FlashcardFragment.EXTRA_BOOKMARKS_ID, 2);
        // Position 0 starts on the first card, 食べる.
        intent.putExtra(FlashcardFragment.EXTRA_NTH, 0);
        // visible() attaches the window, so the cards are laid out at the sizes the touch helpers
        // rely on.
        mController = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().visible();
        mActivity = mController.get();
        mContainer = (ViewGroup) mActivity.findViewById(R.id.fragmentFlashcard);
    }

    @After
    public void tearDown() {
        // Its receivers stay with the process-wide LocalBroadcastManager until it is destroyed.
        mController.pause().stop().destroy();
        mUserHelper.close();
    }

    private FlashcardView card() {
        return (FlashcardView) mContainer.getChildAt(mContainer.getChildCount() - 1);
    }

    private String text() {
        return card().getText().toString();
    }

    /**
     * Touches in card coordinates. At Robolectric's default screen a card is 288 x 296: the
     * speaker is the top left 110 x 120, the check mark the bottom 110 rows of the left 140, and
     * (20..270, 150) is free for taps and flings.
     */
    private void touch(int action, float x, float y) {
        // Down time and event time match, and the event carries no meta state.
        long now = SystemClock.uptimeMillis();
        card().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Runs the card animations, which a device advances on each drawn frame. */
    private void settle() {
        // Twenty rounds of 50 ms move the clock a full second. Each round draws the container into
        // an off-screen 400 x 600 bitmap so the animations take a step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            mContainer.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    private String counter() {
        return ((TextView) mActivity.findViewById(R.id.textView)).getText().toString();
    }

    private void fling(float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // A down at fromX, a move to the midpoint 10 ms later and an up at toX 20 ms in. From 20
        // to 270 this covers 250 pixels in 20 ms along row 150, which the tests expect to count as
        // a fling.
        card().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        card().dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
        card().dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 150, 0));
        settle();
    }

    /** Chooses an item of the popup that the edit menu item opens. */
    private void chooseFromEditMenu(String title) {
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_edit);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every item whose title matches is clicked. Titles come from string resources, so callers
        // pass getString values.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        settle();
    }

    @Test
    public void tapTurnsTheCardToItsDescriptionAndBack() {
        assertEquals("食べる", text());
        assertEquals("1 of 3", counter());

        // The centre of the card, clear of both the speaker and the check area.
        tap(144, 150);
        settle();
        assertEquals("eat", text());
        // Where the back of a long card shows its slider; this back is short.
        tap(190, 120);
        settle();
        assertEquals("食べる", text());
    }

    @Test
    public void flingShowsTheNextCardAndTheLastWrapsToTheFirst() {
        fling(20, 270);
        assertEquals("食う", text());
        assertEquals("2 of 3", counter());
        // From card 2, two more flings reach card 3 and then wrap to card 1.
        fling(20, 270);
        fling(20, 270);
        assertEquals("食べる", text());
        assertEquals("1 of 3", counter());
    }

    @Test
    public void doubleTapShowsThePreviousCard() {
        tap(144, 150);
        // The second tap comes 100 ms after the first, close enough to count as a double tap
        // rather than two turns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(144, 150);
        settle();
        // From the first card, the previous card wraps to the last.
        assertEquals("ありがとう", text());
        assertEquals("3 of 3", counter());
    }

    @Test
    public void checkMarkAreaTogglesTheCardInTheDatabase() {
        // A down event alone toggles the check. At x 20, 20 pixels above the bottom edge lies
        // inside the check area.
        touch(MotionEvent.ACTION_DOWN, 20, card().getHeight() - 20);
        assertTrue(card().isChecked());
        // Row 0 of folder 2 is 食べる, the card shown.
        assertEquals(1, mUserHelper.fetchBookmarksIn(2).get(0).get("checked"));

        touch(MotionEvent.ACTION_DOWN, 20, card().getHeight() - 20);
        assertFalse(card().isChecked());
        assertEquals(0, mUserHelper.fetchBookmarksIn(2).get(0).get("checked"));
    }

    @Test
    public void checkAfterTurningTheCardIsSaved() {
        // Turning the card over and back before checking must not stop the check from reaching the
        // database.
        tap(144, 150);
        settle();
        tap(144, 150);
        settle();
        touch(MotionEvent.ACTION_DOWN, 20, card().getHeight() - 20);
        assertEquals(1, mUserHelper.fetchBookmarksIn(2).get(0).get("checked"));
    }

    @Test
    public void speakerAreaSpeaksTheWord() {
        // The point (30, 30) lies in the top left speaker area.
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        assertEquals("食べる", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void editMenuListsShufflesEditsAndSkipsCheckedCards() {
        chooseFromEditMenu(mActivity.getString(R.string.card_list));
        Intent list = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FlashcardListActivity.class.getName(), list.getComponent().getClassName());
        // The list intent carries the ids of all three cards.
        assertEquals(3, ((ArrayList) list.getSerializableExtra(FlashcardListFragment.EXTRA_FLASHCARD_LIST_CARD_IDS)).size());

        chooseFromEditMenu(mActivity.getString(R.string.card_shuffle));
        // Shuffling starts again at the first position.
        assertEquals("1 of 3", counter());

        chooseFromEditMenu(mActivity.getString(R.string.edit_card));
        Intent edit = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EditCardListActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is given the current position, 0.
        assertEquals(0, edit.getIntExtra("com.miredor.editCardList.nTh", -1));

        // Marks bookmark 3, 食べる, as checked directly in the database, so the next mode change must
        // read the new value.
        mUserHelper.updateCheckmark(1, 3);
        chooseFromEditMenu(mActivity.getString(R.string.skip_checkmark));
        // Skip mode leaves only the two unchecked cards.
        assertEquals("1 of 2", counter());
        assertFalse(text().equals("食べる"));
        chooseFromEditMenu(mActivity.getString(R.string.keep_checkmark));
        // Keep mode brings the checked card back.
        assertEquals("1 of 3", counter());
    }

    @Test
    public void informationShowsTheInstructionsAndCloseFinishes() {
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_information);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(mActivity).clickMenuItem(R.id.menu_item_close);
        assertTrue(mActivity.isFinishing());
    }

    private FlashcardListActivity openCardList() {
        chooseFromEditMenu(mActivity.getString(R.string.card_list));
        FlashcardListActivity list = Robolectric.buildActivity(FlashcardListActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void cardListTapShowsThatCard() {
        FlashcardListActivity list = openCardList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Rows follow deck order, so row 2 is the third card.
        assertEquals("ありがとう", ((TextView) rows.getChildAt(2)).getText().toString());

        rows.performItemClick(rows.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing a row closes the list and moves the still-open flashcard screen to that card.
        assertTrue(list.isFinishing());
        assertEquals("ありがとう", text());
        assertEquals("3 of 3", counter());
    }

    @Test
    public void cardChosenWhileTheBackShowsIsShownFromItsFront() {
        tap(144, 150);
        settle();
        ListView rows = (ListView) openCardList().findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ありがとう", text());
        // The chosen card is shown front first, even though the previous card was turned.
        assertFalse(card().isIsBackSide());
        tap(144, 150);
        settle();
        assertEquals("thank you", text());
    }

    @Test
    public void secondVisitToTheCardListShowsDeleteAfterATick() {
        FlashcardListActivity first = openCardList();
        // First visit: enter edit mode and tick a row.
        shadowOf(first).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) first.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        // Leaves through home without deleting anything.
        shadowOf(first).clickMenuItem(android.R.id.home);

        FlashcardListActivity second = openCardList();
        shadowOf(second).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) second.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        // On the second visit, a single tick shows the delete item again.
        assertTrue(BookmarksActivityTest.menu(second).findItem(R.id.menu_item_delete).isVisible());
    }

    @Test
    public void cardListEditModeDeletesCheckedCardsOrOpensTheEditor() {
        // Two flings leave the third card showing.
        fling(20, 270);
        fling(20, 270);
        FlashcardListActivity list = openCardList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();

        // In edit mode, a row tap opens the editor at that row's position instead of showing the
        // card.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditCardListActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("com.miredor.editCardList.nTh", -1));

        // Ticking row 1, 食う, marks it for delete.
        rows.getChildAt(1).findViewById(R.id.checkbox).performClick();
        shadowOf(list).clickMenuItem(R.id.menu_item_delete);
        shadowOf(Looper.getMainLooper()).idle();

        // The card is removed both from the list and from folder 2.
        assertEquals(2, rows.getCount());
        assertEquals(2, mUserHelper.countBookmarksIn(2));
        assertFalse(mUserHelper.isBookmarked("食う"));
        // The third card was shown; with two left the deck starts again.
        assertEquals("1 of 2", counter());
    }

    @Test
    public void checkOutlivesARedrawOfTheCardListAndItsCardIsDeleted() {
        FlashcardListActivity list = openCardList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(2).findViewById(R.id.checkbox).performClick();

        ((ArrayAdapter) rows.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // notifyDataSetChanged above rebinds every row as a redraw would, and the tick must
        // survive it.
        assertTrue(((CheckBox) rows.getChildAt(2).findViewById(R.id.checkbox)).isChecked());

        shadowOf(list).clickMenuItem(R.id.menu_item_delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mUserHelper.countBookmarksIn(2));
        assertFalse(mUserHelper.isBookmarked("ありがとう"));
    }

    @Test
    public void editedBackSideIsSavedAndShownOnTheTurnedCard() {
        tap(144, 150);
        settle();
        chooseFromEditMenu(mActivity.getString(R.string.edit_card));
        EditCardListActivity edit = Robolectric.buildActivity(EditCardListActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        // The editor, opened while the back side shows, loads the card's word and description.
        assertEquals("食べる", ((TextView) edit.findViewById(R.id.word)).getText().toString());
        EditText description = (EditText) edit.findViewById(R.id.description);
        assertEquals("eat", description.getText().toString());

        description.setText("eat, dine");
        edit.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(edit.isFinishing());
        // Bookmark 3 is 食べる, the card that was edited.
        assertEquals("eat, dine", mUserHelper.fetchDescription(3));
        // The turned card shows the new back text without being turned again.
        assertEquals("eat, dine", text());
    }

    @Test
    public void checkedCardIsThrownAwayInSkipModeAndTheDeckWraps() {
        // In skip mode, a card checked while it is shown is taken out of the deck.
        chooseFromEditMenu(mActivity.getString(R.string.skip_checkmark));
        fling(20, 270);
        fling(20, 270);
        assertEquals("3 of 3", counter());

        touch(MotionEvent.ACTION_DOWN, 20, card().getHeight() - 20);
        // The clock moves 400 ms first, so any delayed work from the check runs before the
        // animations settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();

        // The deck wraps to the first card, leaving two cards.
        assertEquals("食べる", text());
        assertEquals("1 of 2", counter());
    }

    @Test
    public void shuffleKeepsEveryCard() {
        chooseFromEditMenu(mActivity.getString(R.string.card_shuffle));
        Set<String> titles = new HashSet<String>();
        // A title is collected before each of three flings, which covers each position once. A set
        // equal to the three words shows that shuffling lost no card.
        for (int i = 0; i < 3; i++) {
            titles.add(text());
            fling(20, 270);
        }
        assertEquals(new HashSet<String>(Arrays.asList("食べる", "食う", "ありがとう")), titles);
    }
}
