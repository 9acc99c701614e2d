/*
 * Reads screen size from the context's current resources, so the results can change when the
 * configuration changes, for example on rotation.
 */
package com.elrizo.jassigillsongs;

import android.content.Context;

public final class DisplayUtils {

    /**
     * True when the screen is at least 600dp wide.
     */
    public static boolean isWideScreen(Context context) {
        // Compared in density-independent pixels, so the result does not depend on screen density.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
