/*
 * Answers two screen questions from the context's resources: whether the device is in landscape,
 * and how wide the screen's narrower side is.
 */
package com.melbebex.djakusukadia;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager needs to pick its column count.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * True in landscape, where a grid is wider than the screen's narrower side and more columns fit.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's narrower side in pixels, the same in either orientation.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a 1080 by 1920 screen this gives 1080 in both portrait and landscape, because the
        // two sides swap.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
