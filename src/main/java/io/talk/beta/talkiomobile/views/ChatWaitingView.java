/*
 * Draws an endless waiting animation: a white disc, a grey wedge growing clockwise from the top,
 * and a mask drawable over the whole canvas. Each onDraw advances the wedge and calls invalidate,
 * so the view keeps redrawing itself.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import io.talk.beta.talkiomobile.R;

public class ChatWaitingView extends View {

    /**
     * Degrees added per frame, so a full turn takes 720 frames before the wedge resets to empty.
     */
    private static final float SWEEP_INC = 0.5f;
    private float mStart = 270;
    private float mSweep;
    private RectF mBigOval;
    private Drawable mMaskImage;
    private Paint mPaint, mWhitePaint;

    public ChatWaitingView(Context context) {
        super(context);
        prepareClock();
    }

    public ChatWaitingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareClock();
    }

    public ChatWaitingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prepareClock();
    }

    private void prepareClock() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#545454"));

        mWhitePaint = new Paint();
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setColor(Color.WHITE);

        mMaskImage = getResources().getDrawable(R.drawable.chat_games_wait_mask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {
        // The full white circle is the background the grey wedge is drawn on.
        canvas.drawArc(oval, 0, 360, true, mWhitePaint);
        canvas.drawArc(oval, mStart, mSweep, useCenter, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Computed once from the first measured size and then reused. It reaches 17% past both
        // sides and starts 14% down, so only part of the circle lies inside the view. For 100x100
        // it is (-17, 14, 117, 100).
        if (mBigOval == null) {
            mBigOval = new RectF( - (int) (getMeasuredWidth() * 0.17), (int) (getMeasuredHeight() * 0.14), (int) (getMeasuredWidth() * 1.17), getMeasuredHeight());
        }

        mSweep += SWEEP_INC;
        if (mSweep >= 360) {
            mSweep = 0;
        }

        drawArcs(canvas, mBigOval, true, mPaint);
        // The mask is stretched to the clip bounds each frame and drawn last, over the arcs.
        mMaskImage.setBounds(canvas.getClipBounds());
        mMaskImage.draw(canvas);
        // Requesting a draw from onDraw keeps the animation running without a timer.
        invalidate();
    }
}
