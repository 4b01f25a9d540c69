/*
 * API level checks, each true when the device runs the named Android release or a later one.
 */
package io.talk.beta.talkiomobile.utils;

import android.os.Build;

public class UIUtils {

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
