/*
 * Static screen helpers that read display metrics and configuration from the given Context's
 * resources and keep no state.
 */
package com.cyvaro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
    // Width of the screen in portrait (its shorter side) in pixels: the width that the requested columns split
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in either orientation, e.g. 1080 for a
        // 1080x1920 or a 1920x1080 display.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // True in landscape, where a view can be wider than the portrait width
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
