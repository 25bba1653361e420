/*
 * Keeps static screen state for the app: init stores the activity and display density and sets one
 * of three size flags from a size name. dpToPx and getScreenSize rely on that stored state, so
 * init must run before them; until then density is 0, so dpToPx returns 0, and getScreenSize has
 * no activity to read.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils
{
    /** framework vars ---------------------------------------------------------------*/

    public static boolean isXLarge;
    public static boolean isLarge;
    public static boolean isNormalOrSmall;

    /** data vars ---------------------------------------------------------------*/

    private static float density;

    /** main instances ---------------------------------------------------------------*/

    private static Activity activity;

    /** public helpers ---------------------------------------------------------------*/

    public static int dpToPx(int dp)
    {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int)(dp * density + 0.5f);
    }

    public static ScreenSize getScreenSize()
    {
        ScreenSize size = new ScreenSize();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics); //get the metrics of the current window's (activity) display

        size.width = metrics.widthPixels;
        size.height = metrics.heightPixels;
        // Orientation is 2 for landscape and 1 for portrait, matching isLandscape and isPortrait;
        // a square display counts as portrait.
        size.orientation = (size.width > size.height ? 2 : 1);

        return size;
    }

    public static void init(Activity activity, String displaySize)
    {
        ScreenUtils.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        getScreenSize();

        // These are exact, case-sensitive matches, so an unlisted name leaves all three flags
        // false, and a null name throws.
        isXLarge = (displaySize.compareTo("xlarge") == 0);
        isLarge = (displaySize.compareTo("large") == 0);
        isNormalOrSmall = (displaySize.compareTo("normal") == 0 || displaySize.compareTo("small") == 0);
    }

    /** classes ---------------------------------------------------------------*/

    public static class ScreenSize
    {
        public int width;
        public int height;
        public int orientation;

        public boolean isLandscape()
        {
            return orientation == 2;
        }

        public boolean isPortrait()
        {
            return orientation == 1;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
