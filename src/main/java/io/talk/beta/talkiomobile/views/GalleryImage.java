/*
 * Produces scaled bitmaps for gallery slots and holds a slot's position and image index. The
 * instance method looks up an AsyncBitmapForGallery per index in a shared LruCache, creating and
 * caching one on a miss, and asks it for its bitmap. The static method does the scaling to a
 * target width with the aspect ratio kept, optionally lightening the image first with a
 * half-transparent white wash.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.util.LruCache;

import io.talk.beta.talkiomobile.utils.LogUtils;

public class GalleryImage {

    private static final String TAG = LogUtils.makeLogTag(GalleryImage.class);

    private final Context mContext;
    /**
     * Shared with the caller; once an index's loader is evicted, the next request for that index
     * creates a new one and starts a new load.
     */
    private final LruCache<Integer, AsyncBitmapForGallery> mBitmapsById;
    private double x;
    private double y;
    private int imageIndex;

    public GalleryImage(Context context, final LruCache<Integer, AsyncBitmapForGallery> bitmapsById) {
        this.mBitmapsById = bitmapsById;
        this.mContext = context;
    }

    public Bitmap getScaledBitmap(int index, String fullName, GalleryPage container, int targetWidth,
                                  boolean shouldBeVoiced) {
        AsyncBitmapForGallery asyncBitmap = mBitmapsById.get(index);
        if (asyncBitmap == null) {
            LogUtils.LOGD(TAG, "Loading image:" + fullName + " for index:" + index);
            asyncBitmap = new AsyncBitmapForGallery(
                    mContext,
                    container,
                    fullName,
                    index,
                    targetWidth,
                    shouldBeVoiced);
            mBitmapsById.put(index, asyncBitmap);
        }
        return asyncBitmap.getScaledBitmap(shouldBeVoiced);
    }

    public static Bitmap getScaledBitmap(Bitmap bitmapBeforeScale, int targetWidth,
                                         boolean shouldBeVoiced) {
        // Height follows the width ratio. A 200x300 source scaled to width 100 gives a ratio of
        // 0.5 and a height of 150, and the int cast drops any fraction.
        final float ratio = targetWidth / (float) bitmapBeforeScale.getWidth();
        final float bitmapProperHeight = bitmapBeforeScale.getHeight() * ratio;

        Bitmap bitmap;
        if (shouldBeVoiced) {
            // White at alpha 128 is painted over a copy, lifting the image roughly halfway toward
            // white.
            Bitmap newBitmap = adjustOpacity(bitmapBeforeScale, 128);
            bitmap = Bitmap.createScaledBitmap(newBitmap, targetWidth,
                    (int) bitmapProperHeight, true);
            // createScaledBitmap can return its input when the size already matches, and
            // adjustOpacity returns the source when its copy fails. The lightened copy is recycled
            // only when it is a separate object from both.
            if (newBitmap != bitmap && newBitmap != bitmapBeforeScale) {
                newBitmap.recycle();
            }
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmapBeforeScale, targetWidth,
                    (int) bitmapProperHeight, true);
        }
        return bitmap;
    }

    private static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        // The mutable ARGB_8888 copy can be drawn on even if the source is immutable. If the copy
        // is null, the source comes back unchanged.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (mutableBitmap != null) {
            Canvas canvas = new Canvas(mutableBitmap);
            canvas.drawColor(Color.argb(opacity, 255, 255, 255));
            bitmap = mutableBitmap;
        }
        return bitmap;

    }

    public double getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }
}
