package extra.chan.audio.extrahz.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen measures taken once by renew(): the window's size in pixels, and the paddings, content
 * width and font sizes (sp) that the views derive from it.
 */
public class ResolutionHandler {
    private static int viewPortW = 0;
    private static int viewPortH = 0;
    public static int contentW = 0;
    public static float fontsize_small = 12f;
    public static float fontsize_default = 16f;
    public static float fontsize_mid = 20f;

    public static void renew(Context context, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        viewPortW = metrics.widthPixels;
        viewPortH = metrics.heightPixels;

        // The shorter side sets the popup width and, in dp, the font sizes.
        int shortSide = Math.min(viewPortW, viewPortH);
        contentW = (int) (shortSide * 0.9f);
        float shortSideDp = shortSide / context.getResources().getDisplayMetrics().density;
        fontsize_small = shortSideDp / 28f;
        fontsize_default = shortSideDp / 24f;
        fontsize_mid = shortSideDp / 16f;
    }

    public static int getViewPortW() {
        return viewPortW;
    }

    public static int getViewPortH() {
        return viewPortH;
    }

    public static boolean islandscape() {
        return viewPortW > viewPortH;
    }

    public static int getWByPercentage(float percentage) {
        return (int) (viewPortW * percentage);
    }

    public static int getHByPercentage(float percentage) {
        return (int) (viewPortH * percentage);
    }

    /**
     * Taken from the shorter side, like the font sizes, so that the home screen's right column
     * (the width of "Stop" plus this on each side) holds "Balance" and "Marker" in either
     * orientation, and its four rows of that width still fit the landscape height.
     */
    public static int getPaddingW() {
        return (int) (Math.min(viewPortW, viewPortH) * 0.05f);
    }

    public static int getPaddingH() {
        return getHByPercentage(0.015f);
    }
}
