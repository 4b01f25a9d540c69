/*
 * An image view that sets its height from its width when the layout gives a positive ratio
 * attribute. Views built with the one-argument constructor never read the attribute and measure as
 * usual.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.talk.beta.talkiomobile.R;

/**
 * An ImageView whose height is its measured width times the ratio attribute, like
 * RelativeRatioView. Without a ratio it measures as a plain ImageView.
 */
public class ImageRatioView extends ImageView {
    /**
     * -1 marks no ratio; any value of zero or below falls back to normal measuring.
     */
    private static final float DEFAULT_RATIO = -1;

    private float mRatio = DEFAULT_RATIO;

    public ImageRatioView(Context context) {
        super(context);
    }

    public ImageRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readRatio(context, attrs);
    }

    public ImageRatioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readRatio(context, attrs);
    }

    private void readRatio(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageRatioView);
        mRatio = a.getFloat(R.styleable.ImageRatioView_ratio, DEFAULT_RATIO);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio > 0) {
            // The width spec's size is taken whatever its mode, and heightMeasureSpec is ignored.
            // The height truncates: width 720 with ratio 0.75 gives 540.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * mRatio);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
