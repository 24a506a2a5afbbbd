/*
 * Draws a flashcard over the text of an AppCompatTextView: a border and seven ruled lines, the
 * first red and the rest blue, plus a top-left speaker icon when it is visible. The front side
 * adds a checkmark near the bottom-left, filled pink when checked and outlined gray otherwise. The
 * back side can add a vertical track on the right with a circular knob whose y is clamped to the
 * track. A view counted as a background card draws only the text and the speaker. The setters only
 * store values, so a change appears at the next onDraw.
 */
package com.miredor.japaneseenglishdictionary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FlashcardView extends AppCompatTextView {

    /**
     * All sizes are raw canvas pixels and are not scaled for screen density.
     */
    public final static float CHECKMARK_WIDTH = 130.0f;
    public final static float CHECKMARK_HEIGHT = 100.0f;
    public final static float CHECKMARK_PADDING = 10.0f;
    public final static float VERTICAL_PADDING = 50.0f;
    public final static float VERTICAL_WIDTH = 30.0f;
    public final static float CIRCULAR_RADIUS = 90.0f;
    public final static float TOUCH_DELTA = 10.0f;
    public final static int SPEAKER_IMAGE_SIZE = 100;
    public final static int SPEAKER_IMAGE_PADDING = 10;
    private static final String TAG = "FlashcardView";

    private Path mCheckMarkPath;
    private Paint mCheckmarkFilledColor;
    private boolean mChecked;
    private boolean mIsBackSide;
    private boolean mVerticalSliderHidden;
    private boolean mIsBackgroundFlashView;
    private Paint mBlueLine;
    private Paint mRedLine;
    private Paint mDarkGray;
    private Paint mBackground;
    private PointF mStartPoint;
    private Path mVerticalPath;
    private Path mCircularPath;
    private Paint mVerticalSliderLine;
    private Paint mVerticalSliderBackground;
    private Paint mCircularBackground;
    private Drawable mSpeakerImage;
    private Context mContext;
    private PointF mCircularPoint;
    /**
     * Only stored and returned here; drawing does not use it.
     */
    private int mBookmarksId;

    public boolean isVerticalSliderHidden() {
        return mVerticalSliderHidden;
    }

    public void setVerticalSliderHidden(boolean verticalSliderHidden) {
        mVerticalSliderHidden = verticalSliderHidden;
    }

    /**
     * Returns the live point that onDraw clamps in place, so a caller holding it sees the clamped
     * y after a draw.
     */
    public PointF getCircularPoint() {
        return mCircularPoint;
    }

    public void setCircularPoint(PointF circularPoint) {
        mCircularPoint = circularPoint;
    }

    public boolean isIsBackgroundFlashView() { return mIsBackgroundFlashView; }

    public void setIsBackgroundFlashView(boolean isBackgroundFlashView) { mIsBackgroundFlashView = isBackgroundFlashView; }

    public boolean isIsBackSide() {
        return mIsBackSide;
    }

    public void setIsBackSide(boolean isBackSide) {
        mIsBackSide = isBackSide;
    }

    public int getBookmarksId() {
        return mBookmarksId;
    }

    public void setBookmarksId(int bookmarksId) {
        mBookmarksId = bookmarksId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;

    }

    public Drawable getSpeakerImage() {
        return mSpeakerImage;
    }

    public void setSpeakerImage(Drawable speakerImage) {
        mSpeakerImage = speakerImage;
    }

    /**
     * The flag is assigned after delegation and overrides the id-based choice; with null attrs no
     * id is set, so the non-background paints were created.
     */
    public FlashcardView(Context context, boolean isBackgroundFlashView) {
        this(context, null);
        mIsBackgroundFlashView = isBackgroundFlashView;
    }

    public FlashcardView(Context context) {
        this(context, null);
        mIsBackgroundFlashView = false;
    }

    public FlashcardView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mIsBackSide = false;
        mVerticalSliderHidden = true;
        mCheckMarkPath = new Path();
        mCheckmarkFilledColor = new Paint();
        mVerticalPath = new Path();
        mCircularPath = new Path();
        mStartPoint = new PointF(0.0f, 0.0f);

        // View reads android:id from attrs in super, so only a view inflated from XML with this id
        // takes the background branch.
        if (this.getId() == R.id.backgroundFlashCardView) {
            mIsBackgroundFlashView = true;
            mBlueLine = new Paint();
            // Blue and red rule paints are transparent here, and onDraw skips the rules for
            // background views anyway.
            mBlueLine.setColor(Color.TRANSPARENT);
            mRedLine = new Paint();
            mRedLine.setColor(Color.TRANSPARENT);
            mDarkGray = new Paint();
            mDarkGray.setColor(Color.rgb(127, 127, 127));
            mDarkGray.setAlpha(255);
            mDarkGray.setStrokeWidth(2.0f);
        } else {
            mIsBackgroundFlashView = false;
            mBlueLine = new Paint();
            mBlueLine.setColor(Color.rgb(0, 0, 170));
            mBlueLine.setAlpha(51);
            mBlueLine.setStrokeWidth(1.0f);
            mRedLine = new Paint();
            mRedLine.setColor(Color.rgb(200, 0, 48));
            mRedLine.setAlpha(199);
            mRedLine.setStrokeWidth(2.0f);
            mBackground = new Paint();
            mBackground.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, this.getHeight(), Color.WHITE, Color.rgb(247, 247, 247), Shader.TileMode.MIRROR));
            mDarkGray = new Paint();
            mDarkGray.setColor(Color.rgb(127, 127, 127));
            mDarkGray.setAlpha(255);
            mDarkGray.setStrokeWidth(2.0f);
        }

        mVerticalSliderLine = new Paint();
        mVerticalSliderLine.setColor(Color.rgb(127, 127, 127));
        mVerticalSliderLine.setAlpha(127);
        mVerticalSliderLine.setStyle(Paint.Style.STROKE);
        mVerticalSliderLine.setStrokeWidth(1.5f);
        mVerticalSliderBackground = new Paint();
        mVerticalSliderBackground.setColor(Color.rgb(178, 178, 178));
        mVerticalSliderBackground.setAlpha(25);
        mVerticalSliderBackground.setStyle(Paint.Style.FILL);
        mCircularBackground = new Paint();
        mCircularBackground.setColor(Color.rgb(247, 247, 247));
        mCircularBackground.setAlpha(127);
        mCircularBackground.setStyle(Paint.Style.FILL);
        // Created with visibility on, so onDraw paints it unless a caller hides it with
        // setVisible(false).
        mSpeakerImage = mContext.getResources().getDrawable(R.drawable.speaker);
        // Bounds (10, 20, 100, 100) place a 90-by-80 icon in the top-left corner.
        mSpeakerImage.setBounds(SPEAKER_IMAGE_PADDING, 2 * SPEAKER_IMAGE_PADDING, SPEAKER_IMAGE_SIZE, SPEAKER_IMAGE_SIZE);
        mCircularPoint = new PointF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSpeakerImage.isVisible()) {
            mSpeakerImage.draw(canvas);
        }


        // Background cards skip the checkmark and the slider and draw only the text and the
        // speaker.
        if (!mIsBackgroundFlashView) {
            int width = getWidth(), height = getHeight();

            if (!mIsBackSide) {

                    /*
                        Drawing the checkbox and checkmark
                     */
                mCheckMarkPath.reset();
                // With height 500 the outline runs through (10, 440), (53.3, 490), (140, 390),
                // (53.3, 456.7), (31.7, 434.4) and back to (10, 440), a closed tick in the
                // bottom-left corner.
                mCheckMarkPath.moveTo(CHECKMARK_PADDING, height - VERTICAL_PADDING - CHECKMARK_PADDING);
                mCheckMarkPath.lineTo(CHECKMARK_WIDTH / 3 + CHECKMARK_PADDING, height - CHECKMARK_PADDING);
                mCheckMarkPath.lineTo(CHECKMARK_WIDTH + CHECKMARK_PADDING, height - CHECKMARK_HEIGHT - CHECKMARK_PADDING);
                mCheckMarkPath.lineTo(CHECKMARK_WIDTH / 3 + CHECKMARK_PADDING, height - CHECKMARK_HEIGHT / 3 - CHECKMARK_PADDING);
                mCheckMarkPath.lineTo(CHECKMARK_WIDTH / 6 + CHECKMARK_PADDING, height - CHECKMARK_HEIGHT * 5 / 9 - CHECKMARK_PADDING);
                mCheckMarkPath.lineTo(CHECKMARK_PADDING, height - VERTICAL_PADDING - CHECKMARK_PADDING);
                if (mChecked) {
                    mCheckmarkFilledColor.setColor(Color.rgb(255, 20, 147));
                    mCheckmarkFilledColor.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mCheckMarkPath, mCheckmarkFilledColor);
                } else {
                    // The STROKE style stays on the shared paint, but drawLine ignores the style,
                    // so the border lines are unaffected.
                    mDarkGray.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(mCheckMarkPath, mDarkGray);
                }


            } else {

                    /*
                        Drawing the vertical slider
                     */
                if (!mVerticalSliderHidden) {
                    mVerticalPath.reset();
                    // The track spans x from width-110 to width-80, for example 190 to 220 on a
                    // 300-wide view, and y from 120 to height-120, with curved caps whose control
                    // points lie 15 pixels beyond each end.
                    mVerticalPath.moveTo(width - 2 * VERTICAL_WIDTH - VERTICAL_PADDING, 4 * VERTICAL_WIDTH);
                    mVerticalPath.lineTo(width - 2 * VERTICAL_WIDTH - VERTICAL_PADDING, height - 4 * VERTICAL_WIDTH);
                    mVerticalPath.quadTo(width - VERTICAL_WIDTH * 3 / 2 - VERTICAL_PADDING, (float) (height - 3.5 * VERTICAL_WIDTH), width - VERTICAL_WIDTH - VERTICAL_PADDING, height - 4 * VERTICAL_WIDTH);
                    mVerticalPath.lineTo(width - VERTICAL_WIDTH - VERTICAL_PADDING, 4 * VERTICAL_WIDTH);
                    mVerticalPath.quadTo(width - VERTICAL_WIDTH * 3 / 2 - VERTICAL_PADDING, 3.5f * VERTICAL_WIDTH, width - 2 * VERTICAL_WIDTH - VERTICAL_PADDING, 4 * VERTICAL_WIDTH);
                    // Fill first, then stroke, so the outline sits on top of the translucent fill.
                    canvas.drawPath(mVerticalPath, mVerticalSliderBackground);
                    canvas.drawPath(mVerticalPath, mVerticalSliderLine);



                /*
                    Drawing the circular slider
                 */
                    mCircularPath.rewind();
                    // (0, 0) means unset; the knob starts at the track's centre x (width-95) and
                    // its top end (y 120), so a knob dragged to exactly (0, 0) is also reset.
                    if (mCircularPoint.equals(0.0f, 0.0f)) {
                        mCircularPoint.set(getWidth() - VERTICAL_WIDTH * 3 / 2 - VERTICAL_PADDING, 4 * VERTICAL_WIDTH);
                    }
                    // y is clamped into [120, height-120] and written back; x is never clamped, so
                    // with height 600 a y of 50 becomes 120 and 700 becomes 480.
                    if (mCircularPoint.y >= 4 * VERTICAL_WIDTH && mCircularPoint.y <= this.getHeight() - 4 * VERTICAL_WIDTH) {
                        mCircularPath.addCircle(mCircularPoint.x, mCircularPoint.y, CIRCULAR_RADIUS, Path.Direction.CW);
                    } else if (mCircularPoint.y < 4 * VERTICAL_WIDTH) {
                        mCircularPoint.y = 4 * VERTICAL_WIDTH;
                        mCircularPath.addCircle(mCircularPoint.x, mCircularPoint.y, CIRCULAR_RADIUS, Path.Direction.CW);
                    } else if (mCircularPoint.y > this.getHeight() - 4 * VERTICAL_WIDTH) {
                        mCircularPoint.y = this.getHeight() - 4 * VERTICAL_WIDTH;
                        mCircularPath.addCircle(mCircularPoint.x, mCircularPoint.y, CIRCULAR_RADIUS, Path.Direction.CW);
                    }
                    // Same fill-then-outline order as the track, reusing the track's stroke paint.
                    canvas.drawPath(mCircularPath, mCircularBackground);
                    canvas.drawPath(mCircularPath, mVerticalSliderLine);


                }
            }
        }

        if (!mIsBackgroundFlashView) {
            // Drawing upper, lower, left and right line
            canvas.drawLine(0, 0, canvas.getWidth(), 0, mDarkGray);
            canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), mDarkGray);
            canvas.drawLine(0, 0, 0, canvas.getHeight(), mDarkGray);
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(), canvas.getHeight(), mDarkGray);

            // Drawing red and blue line
            float gap = canvas.getHeight() / 7;
            // The gap is integer height divided by 7 before conversion, so heights 700 and 705
            // both give 100 and rules at 100 through 700, leaving a 5-pixel strip below the last
            // rule on the taller one.
            mStartPoint.x = 0.0f;
            mStartPoint.y = 0.0f;
            for (int i = 0; i < 7; i++) {
                mStartPoint.offset(0.0f, gap);
                if (i == 0) {
                    canvas.drawLine(mStartPoint.x, mStartPoint.y, mStartPoint.x + canvas.getWidth(), mStartPoint.y, mRedLine);
                } else {
                    canvas.drawLine(mStartPoint.x, mStartPoint.y, mStartPoint.x + canvas.getWidth(), mStartPoint.y, mBlueLine);
                }
            }
        }


    }

}
