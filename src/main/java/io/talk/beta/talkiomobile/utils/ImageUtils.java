/*
 * Helpers for emoticon pixel sizes and for scaling bitmaps.
 */
package io.talk.beta.talkiomobile.utils;

import android.content.Context;
import android.graphics.Bitmap;

import io.talk.beta.talkiomobile.Constants;

public class ImageUtils {

    /**
     * Edge of a status emoticon in pixels: the mdpi size times the display density.
     */
    public static int getEmoticonResolution(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 1.5 the result is 1.5 times the mdpi value, rounded to the nearest
        // pixel.
        return Math.round(Constants.EMOTICON_MDPI_RESOLUTION * density);
    }

    /**
     * Returns a new scaled bitmap; the source is left to the caller.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // The final true turns on filtering, which smooths the scaled image.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
