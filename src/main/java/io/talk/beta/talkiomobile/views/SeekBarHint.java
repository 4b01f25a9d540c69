package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.SeekBar;

import io.talk.beta.talkiomobile.R;

import java.util.ArrayList;

public class SeekBarHint extends SeekBar {

	public static final int	HINT_FONT_SIZE			= 20;
   private float hintFontSize;
   private int hintBottomMargin;
    private int hintIcoMargin;
    public static final int	HINT_OFFSET				= 25;
	public static final int	SEEK_INTERVAL			= 1;

	private String			mHintText;					// this is the hint text
	private Paint			paint;						// paint used to draw the text
	private int				mHintWidth;					// width of the icon plus the text

	private float			mMax, mMiddleY, mThumb_x;	// stuff to aid in drawing
	private int				mMin, mHintMiddleX;

	private Rect			mTextBound;					// rect to get the text bounds

	private Bitmap mIcon;
	
	private Bitmap			mDefaultIcon;
	
	/**
	 * flag - should icon follow the marker
	 */

	private boolean			mShouldIconFollowMarker	= false;
	
	private ArrayList<Bitmap> mStepsIcons = new ArrayList<Bitmap>();

	private ArrayList<String> mStepsNames = new ArrayList<String>();

	Typeface mTypeface;

	public SeekBarHint(Context context) {
		super(context);
		prepareView(context);
	}

	public SeekBarHint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prepareView(context);
	}

	public SeekBarHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareView(context);
	}

	private void prepareView(Context context) {
		paint = new Paint();
		hintFontSize = getResources().getDimensionPixelSize(R.dimen.seekbar_hint_text_size);
		hintBottomMargin = getResources().getDimensionPixelSize(R.dimen.settings_seekbar_hint_margin_bottom);
		hintIcoMargin = getResources().getDimensionPixelSize(R.dimen.settings_hint_ico_margin);
		paint.setColor(getResources().getColor(R.color.filters_text_color));
		mTextBound = new Rect();
		mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.settings_distance_fly_ico);
		
	}

	/**
	 * Loads fonts/<asset>.otf; on any failure returns false and keeps the previous typeface.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		boolean status = false;
		try {
			mTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset + ".otf");
			status = true;
		} catch (Exception e) {}
		return status;
	}

	/**
	 * Caches the drawing bounds: left padding, width minus right padding, and vertical center.
	 */
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// get max
		mMax = getMeasuredWidth() - getPaddingRight();
		// set min
		mMin = getPaddingLeft();
		// mid point of the hint to Y axis
		mMiddleY = getMeasuredHeight() >> 1;
	
		
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		mIcon = getStepIcon(getProgress());
		mHintText = getStepName(getProgress());
		
		// prepare text paint
		paint.setTextSize(hintFontSize);
		paint.setAntiAlias(true);
		if(mTypeface !=null)
			paint.setTypeface(mTypeface);
		
		// get text bounds
		paint.getTextBounds(mHintText, 0, mHintText.length(), mTextBound);
		// hint width covers the text and the icon
		mHintWidth = mTextBound.width()+mIcon.getWidth();
		// mid X position
		mHintMiddleX = mHintWidth >> 1;

		// The thumb x is progress as a share of max times the padded track width, e.g. progress 5
		// of 10 on a 220 px view with 10 px padding per side gives 100. It is then clamped so half
		// the hint width stays between mMin and mMax; the right check runs last, so it wins when
		// the hint is wider than the track.
		if (mShouldIconFollowMarker) {
			// compute thumb position
			mThumb_x = getProgress() / ((float) getMax()) * (getWidth() - (getPaddingLeft() + getPaddingRight()));
			// protect left
			if (mThumb_x - mHintMiddleX < mMin)
				mThumb_x = mHintMiddleX + mMin;
			// protect right
			if (mThumb_x + mHintMiddleX > mMax)
				mThumb_x = mMax - mHintMiddleX;
		} else {
			// Without following, the hint stays pinned to the left padding.
			mThumb_x = mHintMiddleX + mMin;
		}

        if(mIcon != null) {
            c.drawBitmap(mIcon, mThumb_x - mHintMiddleX - (hintIcoMargin >> 1), mMiddleY - hintBottomMargin - (mIcon.getHeight() >> 1), paint);
        }
		//paint hint
		if (!TextUtils.isEmpty(mHintText))
			c.drawText(mHintText, mThumb_x + (mHintMiddleX - mTextBound.width()) + (hintIcoMargin >> 1), mMiddleY - hintBottomMargin + (mIcon.getHeight() >> 1), paint);
	}

	public ArrayList<Bitmap> getStepsIcons() {
		return mStepsIcons;
	}
	/**
	 * Copies into the view's own list; the getter returns that live list.
	 */
	public void setStepsIcons(ArrayList<Bitmap> icons) {
		mStepsIcons.clear();
		mStepsIcons.addAll(icons);
	}
	
	public ArrayList<String> getStepsNames() {
		return mStepsNames;
	}
	public void setStepsNames(ArrayList<String> stepsNames) {
		mStepsNames.clear();
		mStepsNames.addAll(stepsNames);
	}

	/**
	 * Progress value index picks the name; out of range gives "", and onDraw then draws no text.
	 */
	private String getStepName(int index) {
		return (index>=0 && index<mStepsNames.size())?mStepsNames.get(index):"";
	}

	/**
	 * Returns the icon for progress value index, or the default icon from prepareView when the
	 * list has no entry there, so an icon is drawn even without step icons.
	 */
	private Bitmap getStepIcon(int index) {
		return (index>=0 && index<mStepsIcons.size())?mStepsIcons.get(index):mDefaultIcon;
	}
}
