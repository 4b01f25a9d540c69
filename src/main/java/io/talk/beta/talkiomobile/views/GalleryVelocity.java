/*
 * Extends EcoGallery so fling speed can be tuned from layout XML. The horizontal fling velocity is
 * divided by a multiplier, read from the velocity_multiplier styled attribute, before the gallery
 * handles it.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.talk.beta.talkiomobile.R;

import us.feras.ecogallery.EcoGallery;

public class GalleryVelocity extends EcoGallery {

    /**
     * A divisor: 2.0 turns a 3000 px/s fling into 1500. The context-only constructor keeps 1.0.
     */
    private float mVelocityMultiplier = 1.0f;

    public GalleryVelocity(Context context) {
        super(context);
    }

    public GalleryVelocity(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVelocityMultiplier(context, attrs);
    }

    public GalleryVelocity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVelocityMultiplier(context, attrs);
    }

    private void setVelocityMultiplier(Context ctx, AttributeSet attrs){
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.GalleryVelocity);
        // Defaults to 1.0 when unset.
        mVelocityMultiplier = typedArray.getFloat(R.styleable.GalleryVelocity_velocity_multiplier, 1.0f);
        // Returns the TypedArray to the system once the value has been read.
        typedArray.recycle();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, (velocityX / mVelocityMultiplier), velocityY);
    }
}
