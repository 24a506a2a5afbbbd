/*
 * Shows a deck of bookmarked words as flashcards that the user can flip, fling away, call back
 * with a double tap, check off and hear spoken. onCreate loads the deck's card maps into mCardIds.
 * currentCard and nextCard fill the top view and the view stacked beneath it from positions mNth
 * and mNth + 1, wrapping to the first card at the end. onTouch sends each touch on the card to the
 * speaker, the checkmark, the page slider or a GestureDetector, whose listener starts the flip,
 * fling and return animations. When those animations end, their listeners build fresh card views,
 * move mNth and refill both views. mNth, mTotalNumber, mFront and mCenterPointOfCircle are shared
 * by all of these paths and by the local broadcast receivers, so mNth must point at the right card
 * before any method that reads it runs.
 */
package com.miredor.japaneseenglishdictionary;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class FlashcardFragment extends Fragment implements OnTouchListener{
    // properties
    public static final String EXTRA_BOOKMARKS_ID = "com.miredor.flashcardfragment.bookmarksid";
    public final static String EXTRA_NTH = "com.miredor.flashcardfragment.nth";
    
	/**
	 * Deck whose cards are shown; it is read from the arguments and passed to every database fetch
	 * and to the card list screen.
	 */
	private int mBookmarksId;
    /**
     * Raw list of HashMaps, each read through the keys "title", "rowid" and "checked"; list order
     * is display order, and shuffle and thrownAway reorder or remove entries in place.
     */
    private ArrayList mCardIds;
 
    // constants
	private static final float TEXT_SIZE = 17;
    /**
     * Padding in pixels on every card view that is built in code, and also the reason text
     * measuring below subtracts 20 from the width.
     */
    private static final int TEXT_VIEW_PADDING = 10;
    
    // string identifier
    private static final String TAG = "FlashcardFragment";

	// Text to speech
	private TextToSpeech mTts;

	private TextView mNumberView;
	/**
	 * Lines of the current card's text after flipCard split them to the card width; moveCircular
	 * pages through this list while the slider is shown.
	 */
	private ArrayList<String> mLines;
	
    // flash card animation
	private Interpolator acc_dec = new AccelerateDecelerateInterpolator();
	/**
	 * Milliseconds each flip rotation takes; both fades start after half of this, so they overlap
	 * the second half of the turn.
	 */
	public static final int FLIP_DURATION_SPEED = 200;
	
	// two flashView it does not move
	private RelativeLayout mContainerView;
    /**
     * View the user touches; flipCard and the animation listeners replace it with new instances,
     * so a reference kept elsewhere will point at a detached view.
     */
    private FlashcardView mFlashcardView;
    /**
     * Card stacked under the current one, showing the card that follows; it is hidden while a flip
     * runs so it cannot show through.
     */
    private FlashcardView mNextFlashcardView;

    /**
     * Card that slides in on a double tap; BackAnimationListener removes it when the slide ends.
     */
    private FlashcardView mTmpFlashcardView;
    /**
     * Slightly larger card from the layout drawn behind the others; createFlashcardView() takes
     * its measured size.
     */
    private FlashcardView mBackgroundFlashcardView;

    /**
     * True while the front (title) side is up; flipCard reads it to pick the rotation direction
     * and the side to build next.
     */
    private boolean mFront;
	private static final int POPUPMENU_ITEM_LIST = 1;
	private static final int POPUPMENU_ITEM_SHUFFLE = 2;
	private static final int POPUPMENU_ITEM_EDIT = 3;
	private static final int POPUPMENU_ITEM_SKIP_OR_KEEP = 4;

    /**
     * Values stored in a card map's "checked" entry and written to the database; currentCard
     * treats any value other than UNCHECKED as checked.
     */
    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;
	
    // guesture
    private GestureDetector mGestureDetector;
    /**
     * Cached size of mCardIds; every path that reloads or removes cards updates it, because
     * currentCard and nextCard test it rather than the list.
     */
    private int mTotalNumber = 0;
    /**
     * Set by onScroll while the card follows the finger, so that onTouch knows to snap the
     * translation back on ACTION_UP.
     */
    private boolean mIsViewMoved;
    /**
     * True from an ACTION_DOWN on the slider until an UP, so that MOVE events inside the slider
     * zone keep paging.
     */
    private boolean mCircularDragging;
    /**
     * Zero-based index in mCardIds of the card on screen.
     */
    private int mNth;
    /**
     * Centre of the slider knob in card coordinates, shared with FlashcardView through
     * setCircularPoint; x is the card width minus 95, and y starts at 120.
     */
    private PointF mCenterPointOfCircle;

    /**
     * Packs the deck id and the starting card index under the keys that onCreate reads back;
     * fragment arguments outlive a recreation of the fragment.
     */
    public static FlashcardFragment newInstance(int bookmarksId, int nth) {
		Bundle args = new Bundle();
		args.putInt("flashcardBookmarksIdKey", bookmarksId);
		args.putInt("flashcardNthKey", nth);

		FlashcardFragment fragment = new FlashcardFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Turns the current view about its Y axis while a new view for the other side turns in from
	 * the opposite angle. From the front, the old view goes from 0 to 180 degrees and the new one
	 * from -180 to 0; from the back, the signs swap. mFlashcardView points at the new view before
	 * the animators start, so later touches and the end callback act on the new side.
	 */
	private void flipCard() {
		final int backgroundColor = Color.WHITE;
		float rotation1;
		float rotation2;
		
		if (mFront) {
			rotation1 = 180.0f;
			rotation2 = -180.0f;
		} else {
			rotation1 = -180.0f;
			rotation2 = 180.0f;	
		}
            
        final ObjectAnimator anim_01a = ObjectAnimator.ofFloat(mFlashcardView, "rotationY",
                0.0f, rotation1);
        anim_01a.setDuration(FLIP_DURATION_SPEED);
        anim_01a.setInterpolator(acc_dec);

        final ObjectAnimator alpha_01a = ObjectAnimator.ofFloat(mFlashcardView,
                "alpha", 1.0f, 0.0f);
        alpha_01a.setDuration(FLIP_DURATION_SPEED);
        // The old side stays fully opaque until it is nearly edge-on, then fades out during the
        // second half.
        alpha_01a.setStartDelay(FLIP_DURATION_SPEED / 2);

        // The incoming view copies the outgoing view's size and is centred so that the two overlap
        // exactly while both turn.
        int width = mFlashcardView.getLayoutParams().width;
        int height = mFlashcardView.getLayoutParams().height;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                
		FlashcardView addFlashcardView = new FlashcardView(
				getActivity());
        addFlashcardView.setBackgroundColor(backgroundColor);
		addFlashcardView.setIsBackgroundFlashView(false);
		addFlashcardView.setTextSize(TEXT_SIZE);
		addFlashcardView.setPadding(
				TEXT_VIEW_PADDING, TEXT_VIEW_PADDING,
				TEXT_VIEW_PADDING, TEXT_VIEW_PADDING);
		addFlashcardView.setGravity(Gravity.CENTER);
		addFlashcardView.setLayoutParams(lp);
		addFlashcardView.setOnTouchListener(this);
		addFlashcardView.setLongClickable(true);
		// The other side of the same card keeps its bookmarks id and check.
		addFlashcardView.setBookmarksId(mFlashcardView.getBookmarksId());
		addFlashcardView.setChecked(mFlashcardView.isChecked());
        
		// Starts invisible; alpha_01b fades it in during the second half of the turn.
		addFlashcardView.setAlpha(0.0f);
		
		// Replaces the params set above with the usual size derived from the screen.
		setSizeOfViews(addFlashcardView, false);

		// These calls also set mFront, so from here on it describes the side being turned in.
		if (mFront) {
			showBackSideCard(addFlashcardView);
        } else {
        	showFrontSideCard(addFlashcardView);
        }

        // Added before the old view is removed, so both sides are on screen while they rotate.
        mContainerView.addView(addFlashcardView);

            
        ObjectAnimator anim_01b = ObjectAnimator.ofFloat(addFlashcardView, "rotationY",
        		rotation2, 0.0f);
        anim_01b.setDuration(FLIP_DURATION_SPEED);
        anim_01b.setInterpolator(acc_dec);
        
		ObjectAnimator alpha_01b = ObjectAnimator.ofFloat(addFlashcardView,
                "alpha", 0.0f, 1.0f);
        alpha_01b.setDuration(FLIP_DURATION_SPEED);
        alpha_01b.setStartDelay(FLIP_DURATION_SPEED / 2);
        alpha_01b.addListener(new AnimatorListener()
        {
                @Override
                public void onAnimationCancel(final Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(final Animator animation)
                {

                	// Runs after the new side is laid out, and mFlashcardView is already the new
                	// view. Example: height 600 and line height 40 give 15 lines per page; 40
                	// laid-out lines give 3 pages.
                	int maxLinesPerPage = (int) Math.floor((double) mFlashcardView.getHeight() / mFlashcardView.getLineHeight());
            		int totalPage = (int) Math.ceil(mFlashcardView.getLineCount() / (double) maxLinesPerPage);
            		// Only text longer than one page gets top gravity, the slider and the manual
            		// line split; shorter text stays centred with the slider hidden.
            		if (totalPage > 1) {
						mFlashcardView.setGravity(Gravity.TOP);
						mFlashcardView.setVerticalSliderHidden(false);
						
						String text = mFlashcardView.getText().toString();
						float maxWidth = mFlashcardView.getWidth() - 20;
						// measure text size
						Rect bounds = new Rect(10, 10, mFlashcardView.getWidth() - 20, mFlashcardView.getHeight() - 20);
						mFlashcardView.getPaint().getTextBounds(text, 0, text.length(), bounds);

						mFlashcardView.getPaint().breakText(mFlashcardView.getText().toString(), true, maxWidth, null);
						
						// Split the text into lines that fit the width of the card
		            	
						mLines = new ArrayList<String>();
					    // breakText returns how many characters from startIndex fit in maxWidth. A
					    // newline inside that chunk, but not at its first character, ends the line
					    // early and is skipped. Example: 12 characters fit and "\n" sits at 5, so
					    // the line is those 5 characters plus "\n" and startIndex moves on by 6.
					    // The loop stops at the trimmed length, and a zero count ends it, because
					    // otherwise startIndex would never advance.
					    int startIndex = 0;
						int endIndex = text.trim().length();
					    String reminder = "";
					    int textWidthCount = 0;
					    
					    while (startIndex < endIndex) {
					        textWidthCount = mFlashcardView.getPaint().breakText(text.substring(startIndex, text.trim().length()), true, maxWidth, null);
					        
					        if (textWidthCount == 0) {
								break;		
					        }
							reminder = text.substring(startIndex, startIndex + textWidthCount);
						    int numberOfreturnCode = reminder.indexOf("\n");
						    if (numberOfreturnCode > 0 && numberOfreturnCode < textWidthCount){
						    	mLines.add(reminder.substring(0, numberOfreturnCode) + "\n");

						    	startIndex += numberOfreturnCode + 1;
						    } else {
						    	mLines.add(reminder.substring(0, textWidthCount) + "\n");
	
							    startIndex += textWidthCount;			    	
						    }
						}

					    // Recounted from the split lines, which can differ from the view's own
					    // line count.
					    totalPage = (int) Math.ceil(mLines.size() / (double) maxLinesPerPage);
					    
					    // Shows the first page only, which is the first maxLinesPerPage lines; the
					    // slider shows later lines through moveCircular.
					    int index = 0; // current page
					    String content = getContentFor(mLines, index * maxLinesPerPage, maxLinesPerPage);   
					    
						mFlashcardView.setText(content);
	            		
	            		mFlashcardView.invalidate();
	            	} else {
	            		mFlashcardView.setVerticalSliderHidden(true);
	            		mFlashcardView.invalidate();
	            	}
                	
                    // The card beneath is shown again only after the new side has faded in.
                    mNextFlashcardView.setVisibility(View.VISIBLE);
        		} 
                   
                @Override
                public void onAnimationRepeat(final Animator animation) {
                }

                @Override
                public void onAnimationStart(final Animator animation) {
                }
	    });

        // The outgoing view is detached right away; its animators were created above and are
        // started below.
        RelativeLayout v = (RelativeLayout) mFlashcardView.getParent();
    	v.removeView(mFlashcardView);
    	mFlashcardView = addFlashcardView;

            
		// Hidden for the whole flip and shown again when alpha_01b ends.
		mNextFlashcardView.setVisibility(View.INVISIBLE);

        // All four animators start together; the two fades wait half the duration.
        anim_01a.start();
        alpha_01a.start();
        anim_01b.start();
        alpha_01b.start();
	}
	
	private String getContentFor(
			final ArrayList lines, final int firstIndex, final int maxLines) {
		String content = "";
		int lastIndex = firstIndex + maxLines;
			
		if (lastIndex > lines.size() ) {
			lastIndex = lines.size();
		}
		
		for (int loop = firstIndex; loop < lastIndex; loop++) {
			content += lines.get(loop);
		}
		return content;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
		// Retained, so the fields and loaded deck survive a configuration change;
		// onConfigurationChanged then only resizes the views.
		setRetainInstance(true);
	      
		mBookmarksId  = getArguments().getInt("flashcardBookmarksIdKey");
		mNth  = getArguments().getInt("flashcardNthKey");

	    UserDatabaseHelper userDB = new UserDatabaseHelper(getActivity());
	    String title = userDB.fetchBookmarkTitle(mBookmarksId);
	    getActivity().setTitle(title);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getSize(displaySize);
		display.getMetrics(outMetrics);

		// When "checkedCardSkipped" is true, only unchecked cards are loaded, so checked cards
		// stay out of the deck.
		boolean isOnlyEasyCard = PreferenceManager.getDefaultSharedPreferences(
	    		getActivity()).getBoolean("checkedCardSkipped", false);
	        
	    if (isOnlyEasyCard) {
	    	mCardIds = userDB.fetchOnlyUncheckedBookmarksIn(mBookmarksId);
	    } else {
	    	mCardIds = userDB.fetchBookmarksIn(mBookmarksId);
	    }

        // Writes the value straight back, which stores false when the preference was never set.
        PreferenceManager.getDefaultSharedPreferences(
	    		getActivity()).edit().putBoolean("checkedCardSkipped", isOnlyEasyCard).commit();
	    userDB.close();
	    mTotalNumber = mCardIds.size();
	    // Built here, before any view exists; onTouch feeds it the events that land on no hit
	    // zone.
	    mGestureDetector = new GestureDetector(getActivity(), new GestureListener());

	    // listen to the edit card list and update the card that displays 
	    LocalBroadcastManager.getInstance(
	    		getActivity()).registerReceiver(mNthReceiver,
                new IntentFilter("notificationEditcardUpdate"));
	    
	    LocalBroadcastManager.getInstance(
	    		getActivity()).registerReceiver(mNthShowReceiver,
                new IntentFilter("notificationFlashcardShow"));

	    LocalBroadcastManager.getInstance(
	    		getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter("notificationFlashcardUpdate"));
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
		// Binds and sizes the three card views from the layout, sizes the counter to the full
		// width and the status bar height, and then fills the current and next cards.
		View v = inflater.inflate(
				R.layout.fragment_flashcard, parent, false);

		mContainerView = (RelativeLayout) v.findViewById(R.id.fragmentFlashcard);

		// The current card must be bound first, because the next card is bound using the current
		// card's layout params.
		createFlashcardView(v, GlobalConstant.CURRENT_FLASHCARD);
		createFlashcardView(v, GlobalConstant.NEXT_FLASHCARD);
		createFlashcardView(v, GlobalConstant.BACKGROUND_FLASHCARD);

		setSizeOfViews(mFlashcardView, false);
		setSizeOfViews(mNextFlashcardView, false);
		setSizeOfViews(mBackgroundFlashcardView, true);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getSize(displaySize);
		display.getMetrics(outMetrics);

		LayoutParams lp = new LayoutParams(
				displaySize.x, getStatusBarHeight());
		// mNumberView must be set before currentCard, which writes the "n of total" text into it.
		mNumberView = (TextView) v.findViewById(R.id.textView);
		mNumberView.setLayoutParams(lp);
	      
		currentCard();
		nextCard();

		mFront = true;

	    return v;
	}

	/**
	 * Looks up the platform dimension by name; getIdentifier returns 0 when the name is not found,
	 * and then the height stays 0.
	 */
	public int getStatusBarHeight()
    {
		int result = 0;
		int resourceId = getResources().getIdentifier(
				"status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
    
		return result;
	}

	/**
	 * onPause shuts the speech engine down, so a new one is built on every resume. The slider
	 * centre is reset from the card width, for example width 972 gives x = 972 - 45 - 50 = 877,
	 * with y at 120.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    FragmentActivity activity = getActivity();
		
	    TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener () {
			@Override
			public void onInit(final int status) {
				if (
					TextToSpeech.SUCCESS == status) {
					// A missing or unsupported Japanese voice is only logged; speech is still
					// attempted.
					int result = mTts.setLanguage(Locale.JAPANESE);
					
					if (
						result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e(TAG, "language is not supported");
					}
				}
			}
	    };
	    mTts = new TextToSpeech(activity, listener);

		int viewSize = mFlashcardView.getLayoutParams().width;

		float x = viewSize - 45.0f - 50.0f;
		float y = 120.0f;
		mCenterPointOfCircle = new PointF(x, y);
		mFlashcardView.setCircularPoint(mCenterPointOfCircle);
	}

	@Override
	public void onPause() {
		// Releases the engine each time the fragment pauses; onResume creates a new one.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
        }
    	super.onPause();
	}

	/**
	 * Binds one of the three layout views picked by createFlag and styles it. Only the current
	 * card gets this fragment as its touch listener. The next and background cards get listeners
	 * that return false, so they never consume touches.
	 */
	private void createFlashcardView(final View view, final int createFlag) {
		if (createFlag == GlobalConstant.CURRENT_FLASHCARD) {
			mFlashcardView = (FlashcardView) view.findViewById(R.id.FlashCardView);
			mFlashcardView.setIsBackgroundFlashView(false);

            final int backgroundColor = Color.WHITE;
            mFlashcardView.setBackgroundColor( backgroundColor );
			mFlashcardView.setTextSize(TEXT_SIZE);
			mFlashcardView.setGravity(Gravity.CENTER);

			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mFlashcardView.getLayoutParams();
			// These margins are replaced when onCreateView calls setSizeOfViews.
			layoutParams.setMargins(100, 10, 10, 10);
			mFlashcardView.setLayoutParams(layoutParams);
			mFlashcardView.setLongClickable(true);
			mFlashcardView.setOnTouchListener(this);
		} else if (createFlag == GlobalConstant.NEXT_FLASHCARD) {
			mNextFlashcardView = (FlashcardView) view.findViewById(R.id.nextFlashcardView);
			mNextFlashcardView.setIsBackgroundFlashView(false);

            final int backgroundColor = Color.WHITE;
            mNextFlashcardView.setBackgroundColor( backgroundColor );
			mNextFlashcardView.setTextSize(TEXT_SIZE);

			// Reads the current card's params, so CURRENT_FLASHCARD must be bound before this
			// branch runs.
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mFlashcardView.getLayoutParams();
			layoutParams.setMargins(100, 10, 10, 10);
			mNextFlashcardView.setLayoutParams(layoutParams);
			mNextFlashcardView.setGravity(Gravity.CENTER);
			mNextFlashcardView.setOnTouchListener(
				new OnTouchListener() {
					public boolean onTouch(
							View view, MotionEvent event)
				    {
				    	return false;
					}
			    }
			);
		} else if (createFlag == GlobalConstant.BACKGROUND_FLASHCARD) {
			mBackgroundFlashcardView = (FlashcardView) view.findViewById(R.id.backgroundFlashCardView);
			mBackgroundFlashcardView.setIsBackgroundFlashView(true);
			// The background card never shows the speaker icon.
			mBackgroundFlashcardView.getSpeakerImage().setVisible(false, false);
			mBackgroundFlashcardView.setOnTouchListener(
					new OnTouchListener() {
						public boolean onTouch(
								View view, MotionEvent event)
					    {
					    	return false;
						}
				    }
				);
		}
	}

	@Override
	public void onCreateOptionsMenu(
			Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(
				R.menu.fragment_flashcard_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
	    // Close ends the activity, information opens the instructions dialog, and edit opens the
	    // popup of deck actions.
	    switch (item.getItemId()) {
	        case R.id.menu_item_close: {
	            getActivity().finish();
	            return true;
	        }
	        case R.id.menu_item_information: {
	        	showInformation();
	            return true;
	        }
	        case R.id.menu_item_edit: {
	        	showEditDialog();
	        	return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		setSizeOfViews(mFlashcardView, false);
		setSizeOfViews(mNextFlashcardView, false);
		setSizeOfViews(mBackgroundFlashcardView, true);
    }

	// rebuilds the card views once the previous card has moved back to the center
	private class BackAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		/**
		 * Removes the sliding card and both stacked cards, then builds fresh ones at the old size.
		 * mNth was already moved back by animateFlashcardViewToBackToCenter, so currentCard shows
		 * the previous card.
		 */
		@Override
		public void onAnimationEnd(Animation arg0) {
			RelativeLayout v = (RelativeLayout) mTmpFlashcardView.getParent();
			v.removeView(mTmpFlashcardView);

			// The size is read before the current view is removed from the container.
			int height = mFlashcardView.getLayoutParams().height;
			int width = mFlashcardView.getLayoutParams().width;

			v = (RelativeLayout) mNextFlashcardView.getParent();
			v.removeView(mNextFlashcardView);

			v = (RelativeLayout) mFlashcardView.getParent();
			v.removeView(mFlashcardView);
			
			// The next card is added first because a RelativeLayout draws later children on top,
			// which keeps the current card above it.
			addFlashcardView(width, height, GlobalConstant.NEXT_FLASHCARD);
			addFlashcardView(width, height, GlobalConstant.CURRENT_FLASHCARD);

			currentCard();
			nextCard();
			mFront = true;
		}
	}
	
	/**
	 * Unregisters the three receivers registered in onCreate and releases the speech engine.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(
				getActivity()).unregisterReceiver(mNthReceiver);

		LocalBroadcastManager.getInstance(
				getActivity()).unregisterReceiver(mNthShowReceiver);

	    LocalBroadcastManager.getInstance(
	    		getActivity()).unregisterReceiver(mUpdateReceiver);

		if (mTts != null) {
		    mTts.shutdown();
		}
        super.onDestroy();
    }

	/**
	 * Empty text is not spoken; QUEUE_FLUSH drops anything still queued, so a new tap interrupts
	 * the previous word.
	 */
	private void speakWord(final String text) {
		if (text.length() > 0) {
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
    }

    /**
     * Toggles the check state in three places: the view, the card map at mNth and the database row
     * named by the view's bookmarks id. When a card becomes checked and skipping is on, thrownAway
     * runs 400 ms later, so the mark is drawn before the card flies off.
     */
    private void updateCheckmark(
    		final String text) {
		if (mFlashcardView.isChecked() == true) {
			mFlashcardView.setChecked(false);
			
 			// Changing the shared map lets later currentCard and nextCard calls, and the lists
 			// passed to the list and edit screens, see the new state.
 			HashMap h = (HashMap) mCardIds.get(mNth);
			h.put("checked", UNCHECKED);

			UserDatabaseHelper userDB = new UserDatabaseHelper(getActivity());

			userDB.updateCheckmark(
					UNCHECKED, mFlashcardView.getBookmarksId());
			userDB.close();
			
			mFlashcardView.invalidate();
		} else {
			mFlashcardView.setChecked(true);
 			HashMap h = (HashMap) mCardIds.get(mNth);
			h.put("checked", CHECKED);
			
			UserDatabaseHelper userDB = new UserDatabaseHelper(getActivity());

			userDB.updateCheckmark(
					CHECKED, mFlashcardView.getBookmarksId());
			userDB.close();

			mFlashcardView.invalidate();

			boolean isOnlyEasyCard = PreferenceManager.getDefaultSharedPreferences(
    		getActivity()).getBoolean("checkedCardSkipped", false);
	        
    		if (isOnlyEasyCard == true) {
    			new Handler().postDelayed(
     			  new Runnable() {
     					public void run() {
    						thrownAway();
    					}
    				}, 400);
    		}
		}
	}
	
	private void moveCircular(final float x, final float y) {
		int maxLinesPerPage = (int) Math.floor((double) mFlashcardView.getHeight() / mFlashcardView.getLineHeight());
		int totalPage = (int) Math.ceil(mLines.size() / (double) maxLinesPerPage);
		int firstLine = (int) ((y - 120.0f) / ((mFlashcardView.getHeight() - 400.0f) / (totalPage * maxLinesPerPage) ));

		// A touch above the track start gives a negative index, which is clamped to the first
		// line; past the end, getContentFor simply returns fewer lines.
		if (firstLine < 0) {
			firstLine = 0;
		}
		String contentStr = getContentFor(mLines, firstLine, maxLinesPerPage);
		// The knob follows the finger vertically only; its x stays fixed.
		mCenterPointOfCircle.y = y;
		mFlashcardView.setCircularPoint(mCenterPointOfCircle);
		mFlashcardView.invalidate();
		mFlashcardView.setText(contentStr);			
	}
	
	/**
	 * For each position, picks a partner at index + (random value mod remaining count) and swaps
	 * the two. Example: length 5, index 1 and a random 3 give 3 mod 4 = 3, so positions 1 and 4
	 * swap. mNth is reset and both views are refilled on every pass, so afterwards the first
	 * shuffled card is on screen. An empty deck skips the loop.
	 */
	private void shuffle() {
		int length = mCardIds.size();
		
	    for (int index = 0; index < length; index++) {
	        int randomIndex = new Random().nextInt(length);
	        int randomIndexSmallerSize = randomIndex % (length - index);
	        int swappingIndex = index + randomIndexSmallerSize;

	        HashMap swapElement = (HashMap) mCardIds.get(index);
	        mCardIds.set(index, mCardIds.get(swappingIndex));
            mCardIds.set(swappingIndex, swapElement);

	        mNth = 0;
  	        currentCard();
            nextCard();
	    }
	}
	
	/**
	 * Hands the deck id and the current, possibly shuffled or filtered, card list to the list
	 * screen.
	 */
	private void list() {
		Intent i = new Intent(getActivity(), FlashcardListActivity.class);
		i.putExtra("com.miredor.flaschardList.deckId", mBookmarksId);	    
		i.putExtra("com.toplefsoft.flaschardList.cardIds", mCardIds);
		startActivity(i);
	}

	/**
	 * Hands the current index and card list to the edit screen, which reports back through the
	 * broadcasts registered in onCreate.
	 */
	private void edit() {
		Intent i = new Intent(getActivity(), EditCardListActivity.class);
		i.putExtra("com.miredor.editCardList.nTh", mNth);	    
		i.putExtra("com.toplefsoft.editCardList.cardIds", mCardIds);
		startActivity(i);
	}

	/**
	 * The variable holds the new preference value, the opposite of the stored one. The deck is
	 * reloaded in that mode and shown from its first card, since the old index may no longer
	 * match.
	 */
	private void skipOrKeep() {
	    boolean isOnlyEasyCard = !PreferenceManager.getDefaultSharedPreferences(
	    		getActivity()).getBoolean("checkedCardSkipped", false);

        PreferenceManager.getDefaultSharedPreferences(
	    		getActivity()).edit().putBoolean("checkedCardSkipped", isOnlyEasyCard).commit();
        
		UserDatabaseHelper userDB = new UserDatabaseHelper(getActivity());

		if (isOnlyEasyCard == true) {
    		mCardIds = userDB.fetchOnlyUncheckedBookmarksIn(mBookmarksId);
    	} else {
    		mCardIds = userDB.fetchBookmarksIn(mBookmarksId);
    	}
	    userDB.close();
	    mTotalNumber = mCardIds.size();
	    mNth = 0;
  	    currentCard();
        nextCard();
	}
	
	/**
	 * Anchors the popup on the view of the edit action item, which shares the menu item's id.
	 */
	private void showEditDialog() {
	    View menuItemView = getActivity().findViewById(R.id.menu_item_edit); // SAME ID AS MENU ID
	    PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
	    popupMenu.getMenu().add(Menu.NONE, POPUPMENU_ITEM_LIST, 1, getString(R.string.card_list));
	    popupMenu.getMenu().add(Menu.NONE, POPUPMENU_ITEM_SHUFFLE, 2, getString(R.string.card_shuffle));
	    popupMenu.getMenu().add(Menu.NONE, POPUPMENU_ITEM_EDIT, 3, getString(R.string.edit_card));

	    boolean checked = PreferenceManager.getDefaultSharedPreferences(
	    		getActivity()).getBoolean("checkedCardSkipped", false);
        
	    // The fourth entry is labelled for the action it will take: keep checked cards when
	    // skipping is on, skip them otherwise.
	    if (checked == true) {
	    	popupMenu.getMenu().add(Menu.NONE, POPUPMENU_ITEM_SKIP_OR_KEEP, 4, getString(R.string.keep_checkmark));
	    } else { 
	    	popupMenu.getMenu().add(Menu.NONE, POPUPMENU_ITEM_SKIP_OR_KEEP, 4, getString(R.string.skip_checkmark));
	    }
	    
	    popupMenu.setOnMenuItemClickListener(
	    	new OnMenuItemClickListener() {
	    		public boolean onMenuItemClick(final MenuItem item) {					
					switch (item.getItemId()) {
						case POPUPMENU_ITEM_LIST: {
							list();							
							break;
						}
						case POPUPMENU_ITEM_SHUFFLE: {
							shuffle();
							break;
						}
						case POPUPMENU_ITEM_EDIT: {
							edit();
							break;
						}
						case POPUPMENU_ITEM_SKIP_OR_KEEP: {
							skipOrKeep();
							break;
						}
					}
					
	    		    return true;
	    		}
	    	}
	    );
	    
        popupMenu.show();
	}
	
    private void showInformation() {
        // Uses the platform FragmentManager because InformationDialogFragment extends the platform
        // DialogFragment, not the support one.
        FragmentManager fm = getActivity().getFragmentManager();
        InformationDialogFragment informationDialog = new InformationDialogFragment();
        informationDialog.show(fm, "instruction_tag");
    }

    /**
     * Instructions dialog with a centred, coloured custom title; its OK button only closes it.
     */
    public static class InformationDialogFragment extends DialogFragment {
    
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            TextView title = new TextView(getActivity());
            title.setText(R.string.instructions);
            title.setPadding(10, 30, 10, 30);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.rgb(51, 181, 229));
            title.setTextSize(20);

            AlertDialog dialog = builder.setCustomTitle(title)
        	.setMessage(R.string.flashcard_instructions)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(final DialogInterface dialog, final int which) {
        		}
            }).create();
            
            // The button is styled in onShow because AlertDialog buttons can be fetched only once
            // the dialog is showing.
            dialog.setOnShowListener(
                	new DialogInterface.OnShowListener() {
						@Override
						public void onShow(final DialogInterface dialog) {
		                	int textColor = Color.rgb(51, 181, 229);
		                	
		                	Button yesBtn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		            
		                    // set font size for the button
		                    yesBtn.setTextColor(textColor);
		                    
		                    yesBtn.setTextSize(20);                    
						}
					}
                );

            return dialog;
    	}   	
    }
    
    /**
     * A normal card is 90% of the display width and 75% of its height, centred by equal margins;
     * the larger one adds 40 px each way so it shows 20 px around the others. Example: 1080x1920
     * gives 972x1440 with margins 54 and 240, and the larger card is 1012x1480 with margins 34 and
     * 220.
     */
    private void setSizeOfViews(FlashcardView view, boolean isLarger) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getSize(displaySize);
		display.getMetrics(outMetrics);
  	
  	  	int width = displaySize.x * 9 / 10;
  	  	int widthLarger = width + 40;
  	  	int height = displaySize.y * 3 / 4;
  	  	int heightLarger = height + 40;
  	  	
  	    int widthMargin = (displaySize.x - width) / 2;
  	    int heightMargin = (displaySize.y - height) / 2;

  	    int widthMarginLarger = (displaySize.x - widthLarger) / 2;
  	    int heightMarginLarger = (displaySize.y - heightLarger) / 2;

  	    LayoutParams lp = new LayoutParams(width, height);
  	    LayoutParams lpLarger = new LayoutParams(widthLarger, heightLarger);

  	    lp.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
  	    lpLarger.setMargins(widthMarginLarger, heightMarginLarger, widthMarginLarger, heightMarginLarger);

  	    if (isLarger == false) {
  	    	view.setLayoutParams(lp);
  	    } else {
  	    	view.setLayoutParams(lpLarger);
  	    }
    }
        
    private float distance (float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);        
    }

	private float pxToDp(final float px) {
	    return px / getResources().getDisplayMetrics().density;
	}

	/**
	 * Builds a new current or next card, styles it and adds it to the container. setSizeOfViews
	 * replaces the given width and height with the size derived from the screen. Both slots get
	 * this fragment as their touch listener.
	 */
	private void addFlashcardView(final int width, final int height, final int viewId) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        width, height);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		lp.setMargins(100, 10, 10, 10);

		if (viewId == GlobalConstant.CURRENT_FLASHCARD) {
			mFlashcardView = new FlashcardView(
					getActivity());

            final int backgroundColor = Color.WHITE;
            mFlashcardView.setBackgroundColor(backgroundColor);
            mFlashcardView.setIsBackgroundFlashView(false);
			mFlashcardView.setGravity(Gravity.CENTER);
            mFlashcardView.setTextSize(TEXT_SIZE);

			mFlashcardView.setPadding(
					TEXT_VIEW_PADDING, TEXT_VIEW_PADDING,
					TEXT_VIEW_PADDING, TEXT_VIEW_PADDING);

            mFlashcardView.setLayoutParams(lp);   
            mFlashcardView.setOnTouchListener(this);   
            mFlashcardView.setClickable(true);   
            mFlashcardView.setIsBackSide(false);
            setSizeOfViews(mFlashcardView, false);

            mContainerView.addView(mFlashcardView);
        } else if (viewId == GlobalConstant.NEXT_FLASHCARD) {
			mNextFlashcardView = new FlashcardView(
					getActivity());
            final int backgroundColor = Color.WHITE;
            mNextFlashcardView.setBackgroundColor(backgroundColor);
            mNextFlashcardView.setIsBackgroundFlashView(false);
			mNextFlashcardView.setGravity(Gravity.CENTER);
            mNextFlashcardView.setTextSize(TEXT_SIZE);
			mNextFlashcardView.setPadding(
					TEXT_VIEW_PADDING, TEXT_VIEW_PADDING,
					TEXT_VIEW_PADDING, TEXT_VIEW_PADDING);
            mNextFlashcardView.setLayoutParams(lp);   
            mNextFlashcardView.setOnTouchListener(this);   
            mNextFlashcardView.setClickable(true);   
            mNextFlashcardView.setIsBackSide(false);
            setSizeOfViews(mNextFlashcardView, false);
            mContainerView.addView(mNextFlashcardView);
        }
	}
	
	/**
	 * Builds a detached card for the double-tap slide. The params start from the background card's
	 * measured size and are then replaced by setSizeOfViews; the caller adds the view to the
	 * container.
	 */
	private FlashcardView createFlashcardView() {
		int width = mBackgroundFlashcardView.getWidth();
		int height = mBackgroundFlashcardView.getHeight();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        width, height);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		FlashcardView flashcardView = new FlashcardView(
				getActivity());

		flashcardView.setBackgroundColor(Color.WHITE);
		flashcardView.setIsBackgroundFlashView(false);
		flashcardView.setTextSize(TEXT_SIZE);
		flashcardView.setPadding(
				TEXT_VIEW_PADDING, TEXT_VIEW_PADDING,
				TEXT_VIEW_PADDING, TEXT_VIEW_PADDING);
		flashcardView.setGravity(Gravity.CENTER);
        flashcardView.setLayoutParams(lp);   
        flashcardView.setOnTouchListener(this);   
        flashcardView.setClickable(true);   
        flashcardView.setIsBackSide(false);
        setSizeOfViews(flashcardView, false);
        return flashcardView;
	}

	/**
	 * Fills the top view from the card at mNth: title, database row id, speaker icon only when the
	 * dictionary has lemmas for the title, check state, and the "n of total" counter. An empty
	 * deck clears the view and sets bookmarks id -1. When cards exist, mNth must be a valid index.
	 */
	private void currentCard() {
		if (mTotalNumber > 0) {
			HashMap h = (HashMap) mCardIds.get(mNth);
			String text = (String) h.get("title");
			mFlashcardView.setText(text);
			
			JPDatabaseHelper dictDB = new JPDatabaseHelper(getActivity());

			int hasLemmas = dictDB.getLemmasCount(text);
			dictDB.close();

			// The row id becomes the view's bookmarks id, which updateCheckmark uses to update the
			// database.
			int bookmarksId = (Integer) h.get("rowid");
			mFlashcardView.setBookmarksId(bookmarksId);
		    
			if (hasLemmas > 0) {
				mFlashcardView.getSpeakerImage().setVisible(true, false);
			} else {
				mFlashcardView.getSpeakerImage().setVisible(false, false);
			}
			
			int number;
			number = (Integer) h.get("checked");
			
			boolean isChecked = (number == UNCHECKED) ? false : true;
			
			if (isChecked == true) {
				mFlashcardView.setChecked(true);
			} else {
				mFlashcardView.setChecked(false);
			}
			
			if (mTotalNumber > 0) {
				mNumberView.setText(
						(mNth + 1) + " of " + mTotalNumber);
			}
		} else {
			mFlashcardView.getSpeakerImage().setVisible(false, false);
			mFlashcardView.setText("");
			mFlashcardView.setChecked(false);
			mFlashcardView.setBookmarksId(-1);
			mNumberView.setText("");
		}

		mFlashcardView.invalidate();
	}

	/**
	 * Fills the view beneath from the card at mNth + 1, wrapping to the first card. Example: 5
	 * cards and mNth 4 load card 0; with a single card, both views show the same card.
	 */
	private void nextCard() {
		if (mTotalNumber > mNth + 1) {
			HashMap h = (HashMap) mCardIds.get(mNth + 1);
			int bookmarksId = (Integer) h.get("rowid");
			mNextFlashcardView.setBookmarksId(bookmarksId);
			mNextFlashcardView.setText((String) h.get("title"));
			
			JPDatabaseHelper dictDB = new JPDatabaseHelper(getActivity());
			int hasLemmas = dictDB.getLemmasCount((String) h.get("title"));
			dictDB.close();
			
			if (hasLemmas > 0) {
				mNextFlashcardView.getSpeakerImage().setVisible(true, false);
			} else {
				mNextFlashcardView.getSpeakerImage().setVisible(false, false);
			}

			int number;
			number = (Integer) h.get("checked");
			
			boolean isChecked = (number == UNCHECKED) ? false : true;
			
			if (isChecked == true) {
				mNextFlashcardView.setChecked(true);
			} else {
				mNextFlashcardView.setChecked(false);
			}
		} else {
			// the card at last position, the next flash card is at the first position of the array
			// but the mNth is not yet changed at this time
			if (mTotalNumber > 0) {
				HashMap h = (HashMap) mCardIds.get(0);
				int bookmarksId = (Integer) h.get("rowid");
				mNextFlashcardView.setBookmarksId(bookmarksId);
				String text = (String) h.get("title");
				mNextFlashcardView.setText(text);	
			
				JPDatabaseHelper dictDB = new JPDatabaseHelper(getActivity());
				int hasLemmas = dictDB.getLemmasCount(text);
				dictDB.close();
				
				if (hasLemmas > 0) {
					mNextFlashcardView.getSpeakerImage().setVisible(true, true);
				} else {
					mNextFlashcardView.getSpeakerImage().setVisible(false, false);
				}

				int number;
				number = (Integer) h.get("checked");
				
				boolean isChecked = (number == UNCHECKED) ? false : true;
				
				if (isChecked == true) {
					mNextFlashcardView.setChecked(true);
				} else {
					mNextFlashcardView.setChecked(false);
				}
			} else {
				mNextFlashcardView.setText("");
				mNextFlashcardView.getSpeakerImage().setVisible(false, true);
				mNextFlashcardView.setChecked(false);
				mNextFlashcardView.setBookmarksId(-1);
			}
		}
		mNextFlashcardView.invalidate();
	}

	/**
	 * Loads the card's description from the user database by its row id, left-aligns it, hides the
	 * speaker, and records that the back is up.
	 */
	private void showBackSideCard(final FlashcardView mFlashView) {
		// show only description
		HashMap h = (HashMap) mCardIds.get(mNth);
		int bookmarksId = (Integer) h.get("rowid");

		String description = null;
		UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(getActivity());
		description = userDatabaseHelper.fetchDescription(bookmarksId);
		userDatabaseHelper.close();

		mFlashView.getSpeakerImage().setVisible(false, false);
		mFlashView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mFlashView.setText(description);
		
		mFlashView.setIsBackSide(true);
		mFront = false;
		mFlashView.invalidate();
	}
	
	/**
	 * Shows the title centred, with the speaker icon only when the dictionary has lemmas for it,
	 * and records that the front is up. The slider centre is reset to the top using
	 * mFlashcardView's width; in flipCard that is still the outgoing view, which has the same
	 * size.
	 */
	private void showFrontSideCard(final FlashcardView mFlashView) {
		// show only title
		HashMap h = (HashMap) mCardIds.get(mNth);
		String text = (String) h.get("title");

		mFlashView.setGravity(Gravity.CENTER);
		mFlashView.setText(text);

		JPDatabaseHelper dictDB = new JPDatabaseHelper(getActivity());		
		int hasLemmas = dictDB.getLemmasCount(text);
    	dictDB.close();
		
		if (hasLemmas > 0) {
			mFlashView.getSpeakerImage().setVisible(true, false);
		} else {
			mFlashView.getSpeakerImage().setVisible(false, false);
		}
			
		mFlashView.setIsBackSide(false);
		mFront = true;
		int viewSize = mFlashcardView.getLayoutParams().width;

		float x = viewSize - 45.0f - 50.0f;
		float y = 120.0f;
		mCenterPointOfCircle = new PointF(x, y);

        mFlashView.invalidate();
	}
	
	/**
	 * Steps mNth back by one with wraparound. It subtracts 2, lets nextCard load the card at the
	 * new mNth + 1, which is the previous card, and then adds 1. Example: mNth 3 becomes 1, card 2
	 * is loaded, and mNth ends at 2. From mNth 0, -2 becomes mTotalNumber - 2, so the last card is
	 * loaded and mNth ends at mTotalNumber - 1.
	 */
	private void animateFlashcardViewToBackToCenter() {
		int height = mFlashcardView.getLayoutParams().height;
		int width = mFlashcardView.getLayoutParams().width;
		
		// the previous card comes in from the upper left (-3/4 pi)
		double angle = -2.3561945f;
		
	    // Half the width and height along the angle, scaled by 2.875. Example: 972x1440 gives a
	    // start of about (-988, -1464), so the card slides in from well beyond the upper left.
	    float x = (float) (width * Math.cos(angle) / 2);
	    float y = (float) (height * Math.sin(angle) / 2);
		Point endPoint = new Point((int) (x * 5.75 / 2), (int) (y * 5.75 / 2));

		mNth = mNth - 2;

		if (mNth < -1) {
			mNth = mTotalNumber - 2;
		}
	    nextCard();
	    mNth++;
		
		TranslateAnimation anim = new TranslateAnimation(
			    Animation.ABSOLUTE, endPoint.x, Animation.ABSOLUTE, 0,
			    Animation.ABSOLUTE, endPoint.y, Animation.ABSOLUTE, 0);

		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setAnimationListener(new BackAnimationListener());
		
        // The sliding card copies the text and check state of the view beneath, which now holds
        // the previous card, and is added on top; BackAnimationListener replaces it with real
        // views when the slide ends.
        mTmpFlashcardView = createFlashcardView();
        mTmpFlashcardView.setText(mNextFlashcardView.getText());
		
		mTmpFlashcardView.setChecked(mNextFlashcardView.isChecked());
		String text = String.valueOf(mTmpFlashcardView.getText());
		
		JPDatabaseHelper dictDB = new JPDatabaseHelper(getActivity());
		int hasLemmas = dictDB.getLemmasCount(text);
		dictDB.close();
		
		if (hasLemmas > 0) {
			mTmpFlashcardView.getSpeakerImage().setVisible(true, false);
		} else {
			mTmpFlashcardView.getSpeakerImage().setVisible(false, false);
		}

		mContainerView.addView(mTmpFlashcardView);		
		mTmpFlashcardView.startAnimation(anim);
	}
	
	/**
	 * Hit zones are in the touched view's coordinates and are tested in this order, so earlier
	 * zones win where they overlap. The speaker is the top-left 110x120 area. The checkmark is the
	 * bottom-left area, 140 wide and 110 tall. The slider, while shown, is 40 px around the circle
	 * center. Anything else goes to the gesture detector.
	 */
	@Override
    public boolean onTouch(final View view, final MotionEvent event) {
		// Touches on an empty deck are consumed and do nothing.
		if (mTotalNumber <= 0) {
			// no card available
			return true;
		}
		float x = event.getX();
		float y = event.getY();

    	// Returning true in every branch keeps the MOVE and UP events of a gesture coming to this
    	// listener.
    	if (x >= 0.0f && y >= 0.0f && x <= 110.0f && y <= 120.0f) {
    		// speaker
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			mCircularDragging = false;    		
    			// Only the front's title is spoken; the back hides the speaker.
    			if (mFront) {
    				speakWord(mFlashcardView.getText().toString());
    			}
    		}
    		return true;
    	} else if (x >= 0.0f && x <= 140.0f
    			&& y >= mFlashcardView.getHeight() - FlashcardView.CHECKMARK_HEIGHT - FlashcardView.CHECKMARK_PADDING
    			&& y <= mFlashcardView.getHeight()) {
    		// check mark
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
				updateCheckmark(mFlashcardView.getText().toString());
			}
    		return true;
    	} else if (!mFlashcardView.isVerticalSliderHidden() && x >= mCenterPointOfCircle.x - 30.0f - 10.0f
    		&& y >= mCenterPointOfCircle.y - 30.0f - 10.0f && x <= mCenterPointOfCircle.x + 30.0f + 10.0f
    		&& y <= mCenterPointOfCircle.y + 30.0f + 10.0f) {
    		// vertical slider
       		if (event.getAction() == MotionEvent.ACTION_DOWN && mCircularDragging == false) {
    			mCircularDragging = true;
				moveCircular(x, y);
    		} else if (event.getAction() == MotionEvent.ACTION_MOVE && mCircularDragging == true) {
				moveCircular(x, y);
    		} else if (event.getAction() == MotionEvent.ACTION_UP) {
    			mCircularDragging = false;    		
			}
       		return true;
    	} else if (mCircularDragging == true) {
       		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) { 
           		mCircularDragging = false;    		
        	}
    		return true;
    	} else {
    		// other area of the card    		    		
    		mGestureDetector.onTouchEvent(event); 

			// Snaps the card back after a drag that was not a fling. onFling clears mIsViewMoved
			// while handling this same UP, so after a fling the card is not snapped back and flies
			// on from where the finger left it.
			if (event.getAction() == MotionEvent.ACTION_UP
				&& mIsViewMoved == true) {
			    mFlashcardView.setTranslationX(0);
			    mFlashcardView.setTranslationY(0);
			    mIsViewMoved = false;
			}
			return true;	    		    		
	    }
    }

    /**
     * Runs after a fling or a throw-away ends. It replaces both stacked views with fresh ones that
     * are not translated, advances mNth with wraparound (5 cards and mNth 4 give 0), resets the
     * slider centre, and refills both cards.
     */
    private class OuterAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			int height = mFlashcardView.getLayoutParams().height;
			int width = mFlashcardView.getLayoutParams().width;
			RelativeLayout v = (RelativeLayout) mNextFlashcardView.getParent();
			v.removeView(mNextFlashcardView);

			v = (RelativeLayout) mFlashcardView.getParent();
			v.removeView(mFlashcardView);
			
			addFlashcardView(width, height, GlobalConstant.NEXT_FLASHCARD);
			addFlashcardView(width, height, GlobalConstant.CURRENT_FLASHCARD);

			if (mTotalNumber > mNth + 1) {
				mNth++;
			} else {
				mNth = 0;	
			}
            mFront = true;

	        float x = mFlashcardView.getLayoutParams().width - 45.0f - 50.0f;
			float y = 120.0f;
			mCenterPointOfCircle = new PointF(x, y);

			currentCard();
			nextCard();
		}
	}
    
    /**
     * The return values of these callbacks are ignored, because onTouch returns true on its own
     * after passing each event on.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	public GestureListener() {
    		mIsViewMoved = false;
    	}
    	
	    @Override
	    public boolean onDown(MotionEvent event) {
	    	mIsViewMoved = false;
	        return false;
	    }

 	    @Override
	    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
	    	// the view moves away in the direction of the fling
	    	final double QUARTER_PI = Math.PI / 4;
	    	final double THREE_QUARTERS_PI = 2.356194490192345;

			int height = mFlashcardView.getLayoutParams().height;
			int width = mFlashcardView.getLayoutParams().width;
			// The angle of the drag in raw screen coordinates, where y grows downward, so a
			// positive angle points down the screen.
			double angle = Math.atan2(event2.getRawY() - event1.getRawY(), event2.getRawX() - event1.getRawX());
		    double x = width * Math.cos(angle);
		    double y = height * Math.sin(angle);

			// Mostly horizontal drags keep half the width in x and follow the slope in y; steep
			// upward drags leave through the top at half the height. Steeply downward and exactly
			// axis-aligned angles keep the full-width default. Example: angle 0.3 with width 972
			// gives (486, about 150), and the animation target is (1458, about 300).
			if (angle > 0.0 && angle < QUARTER_PI) {
				x = width/2;
				y = width * Math.tan(angle) / 2;
			} else if (THREE_QUARTERS_PI < angle && angle < Math.PI) {
				x = -width/2;
				y = -width * Math.tan(angle) / 2;
			} else if (angle < 0.0 && angle > -QUARTER_PI) {
				x = width/2;
				y = width * Math.tan(angle) / 2;
			} else if (angle < -QUARTER_PI && angle > -THREE_QUARTERS_PI) {
				x = width * Math.cos(angle) / 2;
				y = -height/2;
			} else if (angle < -THREE_QUARTERS_PI && angle > -Math.PI) {
				x = -width/2;
				y = -width * Math.tan(angle) / 2;
			}
			
			TranslateAnimation anim = new TranslateAnimation(
				    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (x*3.0),
				    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (y*2.0));

			anim.setDuration(300);
			anim.setFillAfter(true);
			anim.setAnimationListener(new OuterAnimationListener());
			mFlashcardView.startAnimation(anim);
	        mIsViewMoved = false;
	        return false;
	    }

 	    @Override
	    public boolean onDoubleTap(MotionEvent event) {
			animateFlashcardViewToBackToCenter();
	        mIsViewMoved = false;
	        return false;
	    }

 	    @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {		
			// The card follows the finger by the raw distance from where the gesture started.
			mFlashcardView.setTranslationX(e2.getRawX() - e1.getRawX());
			mFlashcardView.setTranslationY(e2.getRawY() - e1.getRawY());
	        mIsViewMoved = true;
	        return false;
        }

 	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent event) {
	        mIsViewMoved = false;
	    	flipCard();
	        return false;
	    }
	};
	
	/**
	 * Both counters drop before the card leaves, so the advance in OuterAnimationListener lands on
	 * the card that followed the removed one. Example: A B C D with B shown (mNth 1) leaves A C D
	 * with mNth 0, and the end callback moves to 1, which is C. The map is removed from the list
	 * after the animation starts, but the list is read again only when the animation ends.
	 */
	private void thrownAway() {
		mTotalNumber--;
		mNth--;

		animateFlashcardViewToThrownAway();
		mCardIds.remove(mNth + 1);
	}
    
	/**
	 * Sends the card off toward the upper right along a fixed direction. Example: 972x1440 gives
	 * (about 344, -720), which is scaled to a target of about (1031, -1440).
	 */
	private void animateFlashcardViewToThrownAway() {
		int height = mFlashcardView.getLayoutParams().height;
		int width = mFlashcardView.getLayoutParams().width;
			
		// When the last card is being thrown away, the view beneath is cleared now so that no card
		// shows under the one leaving.
		if (mTotalNumber == 0){
			nextCard();
		}
			
		final double QUARTER_PI = Math.PI / 4;
	    double x = width * Math.cos(QUARTER_PI) / 2;
	    double y = -height / 2;
			
		TranslateAnimation anim = new TranslateAnimation(
			    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (x*3.0),
			    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (y*2.0));

		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setAnimationListener(new OuterAnimationListener());
		mFlashcardView.startAnimation(anim);
        mIsViewMoved = false;
	}
	
    // shows the card chosen in the card list
    private BroadcastReceiver mNthShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	int nth = intent.getIntExtra(
        			"notificationFlashcardShowNthIdKey", GlobalConstant.INVALID);
			// Set first because showFrontSideCard, currentCard and nextCard all read mNth.
			mNth = nth;
			// The chosen card is shown from its front.
			mFlashcardView.setVerticalSliderHidden(true);
			showFrontSideCard(mFlashcardView);
  	        currentCard();
            nextCard();
        }
    };

    private BroadcastReceiver mNthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	// This updates the flash card shown if the current card is the one being edited
        	int nth = intent.getIntExtra(
        			"notificationEditcardNthIdKey", GlobalConstant.INVALID);

        	// Only the back shows the description loaded from the database, so only that side is
        	// reloaded here.
        	if (nth == mNth && mFront == false) {
  				showBackSideCard(mFlashcardView);
        	}
        }
    };

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
      	    // Reloads the deck in the current mode and keeps mNth while it is still in the deck.
      	    boolean isOnlyEasyCard = PreferenceManager.getDefaultSharedPreferences(
  	    		getActivity()).getBoolean("checkedCardSkipped", false);
          
      	    UserDatabaseHelper userDB = new UserDatabaseHelper(getActivity());

      	    if (isOnlyEasyCard == true) {
    	    	mCardIds = userDB.fetchOnlyUncheckedBookmarksIn(mBookmarksId);
    	    } else {
    	    	mCardIds = userDB.fetchBookmarksIn(mBookmarksId);
    	    }
    	    userDB.close();
    	    mTotalNumber = mCardIds.size();
    	    // Example: a deck that shrinks from 10 cards to 4 while card 7 (mNth 6) is shown
    	    // restarts at the first card.
    	    if (mNth >= mTotalNumber) {
    	    	mNth = 0;
    	    }
    	    // currentCard shows the card's title, which has no pages of its own.
    	    mFlashcardView.setVerticalSliderHidden(true);
  	        currentCard();
            nextCard();
        }
    };
}
