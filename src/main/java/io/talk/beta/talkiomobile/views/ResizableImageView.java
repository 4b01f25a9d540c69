/*
 * Makes an ImageView take the width offered by its parent and a height that keeps the drawable's
 * aspect ratio, then stretches the image matrix to fill that box. Without a drawable that has a
 * positive intrinsic size, it measures like a normal ImageView.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A resizable ImageView with the ability to scale width and call to remeasure itself from a properly scaled bitmap
 */
public class ResizableImageView extends ImageView
{
    private final RectF mDrawableRect = new RectF();
    private final RectF mViewRect = new RectF();

    public ResizableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final Drawable d = getDrawable();
        // Drawables that have no intrinsic size, such as colors that report -1, fall through to
        // the default measuring.
        if (d != null && d.getIntrinsicHeight() > 0 && d.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Rounded up. For example, width 300 with a 400 by 250 drawable gives 300 * 250 / 400
            // = 187.5, which becomes 188.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());

            final Matrix m = getImageMatrix();
            mDrawableRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mViewRect.set(0, 0, width, height);
            // FILL maps the whole drawable onto the whole measured box, so rounding up stretches
            // the height by less than a pixel.
            m.setRectToRect(mDrawableRect, mViewRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(m);
            // Sets the size directly without calling super, so the height part of
            // heightMeasureSpec is ignored.
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
