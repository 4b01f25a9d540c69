/*
 * Static, process-wide cache of Typefaces loaded from the app's assets, keyed by file name.
 */
package io.talk.beta.talkiomobile.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from assets/fonts/, created once per file name. A font that can't be loaded gives
 * null, so the view keeps its default typeface.
 */
public class FontCache {
    private static final String TAG = LogUtils.makeLogTag(FontCache.class);
    private static final HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();

    /**
     * synchronized guards the shared HashMap and keeps two callers from loading the same file
     * twice.
     */
    public static synchronized Typeface get(String fontFileName, Context context) {
        Typeface typeface = sFonts.get(fontFileName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                // Only successful loads are stored, so a failing file is tried again, and logged
                // again, on every call.
                sFonts.put(fontFileName, typeface);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Could not load font " + fontFileName, e);
            }
        }
        return typeface;
    }
}
