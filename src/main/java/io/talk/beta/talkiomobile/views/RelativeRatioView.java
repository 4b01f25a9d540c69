/*
 * Sizes a RelativeLayout from an aspect ratio when the relativeRatio attribute is set. The width
 * is the width offered by the parent minus a border percentage clamped to 0..100, and the height
 * is that width times the ratio. The attributes are read once, in the XML constructors. Built from
 * code only, the ratio stays unset and the view measures like a plain RelativeLayout.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import io.talk.beta.talkiomobile.R;

public class RelativeRatioView extends RelativeLayout {
    private static final int MAX_PARENT_BORDER_VALUE = 100;
    private static final int MIN_PARENT_BORDER_VALUE = 0;
    /**
     * Marks the ratio as unset, so an XML ratio of exactly -1 is also treated as no ratio.
     */
    private static final int DEFAULT_RATIO = -1;
    private static final int DEFAULT_PARENT_BORDER = 0;

    private float mRatio = DEFAULT_RATIO;
    private int mParentBorderWidthPercent = DEFAULT_PARENT_BORDER;
    private int mParentBorderHeightPercent = DEFAULT_PARENT_BORDER;

    public RelativeRatioView(Context context) {
        super(context);
    }

    public RelativeRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSizeWithRatio(context, attrs);
    }

    public RelativeRatioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSizeWithRatio(context, attrs);
    }

    private void setSizeWithRatio(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelativeRatioView);
        mParentBorderWidthPercent = a.getInt(R.styleable.RelativeRatioView_parent_border_width, DEFAULT_PARENT_BORDER);
        mParentBorderHeightPercent = a.getInt(R.styleable.RelativeRatioView_parent_border_height, DEFAULT_PARENT_BORDER);
        mParentBorderWidthPercent = restrictSize(mParentBorderWidthPercent);
        mParentBorderHeightPercent = restrictSize(mParentBorderHeightPercent);
        mRatio = a.getFloat(R.styleable.RelativeRatioView_relativeRatio, DEFAULT_RATIO);
        a.recycle();
    }

    /**
     * Clamps a border percentage to 0..100. For example, 150 becomes 100 and -5 becomes 0.
     */
    private int restrictSize(int size) {
        int restrictedSize = size;
        if (size < MIN_PARENT_BORDER_VALUE) {
            restrictedSize = MIN_PARENT_BORDER_VALUE;
        }
        if (size > MAX_PARENT_BORDER_VALUE) {
            restrictedSize = MAX_PARENT_BORDER_VALUE;
        }
        return restrictedSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;
        if (mRatio != DEFAULT_RATIO) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer percentage cut. For example, an offered width of 405 with a 10 percent
            // border gives 405 - 40 = 365, and a ratio of 0.5 then gives a height of 182.
            width = width - (width * mParentBorderWidthPercent / 100);
            int height = (int) (width * mRatio);
            // Both specs become EXACTLY, whatever mode the parent passed, so a parent offering
            // UNSPECIFIED with size 0 gets a 0 by 0 view.
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            invalidate();
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
