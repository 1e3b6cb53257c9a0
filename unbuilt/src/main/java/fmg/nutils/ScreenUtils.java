/*
 * Reports screen size in density-independent pixels: the width is the configuration's smallest
 * width, and the height converts the display's longer pixel side to dp using the reported density.
 */
package fmg.nutils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils
{
    public static int screenWidthDp(Activity act)
    {
        return act.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static int screenHeightDp(Activity act)
    {
        int sw = screenWidthDp(act);

        WindowManager wm = act.getWindowManager();
        Display d = wm.getDefaultDisplay();

        Point dp = new Point();
        // From API 17 the real size includes system bars; earlier releases only offer the size
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            d.getRealSize(dp);
        }
        else
        {
            d.getSize(dp);
        }

        float diagonalPx = Math.max(dp.x, dp.y);
        float diagonalDp;
        float density = act.getResources().getDisplayMetrics().densityDpi;
        if (density == 0.0f)
        {
            // No density reported: derive the scale from the short side and the smallest width
            density = Math.min(dp.x, dp.y);
            diagonalDp = sw;
        }
        else
        {
            diagonalDp = 160.0f;
        }

        // Example: a 1920 px long side at 480 dpi gives 1920 / (480 / 160) = 640 dp.
        return (int) (diagonalPx / (density / diagonalDp));
    }
}
