/*
 * Computes the screen's long side in dp from the raw pixel size and the display density, falling
 * back to the configuration's smallest screen width in dp when no density is reported.
 */
package fmp.androidutils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenUtils {

	public static int screenHeightDp(Activity activity)
	{
		int widthDp = screenWidthDp(activity);

		Display display = activity.getWindowManager().getDefaultDisplay();

		int widthPixels;
		int heightPixels;

		Point outPoint = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// include navigation bar
			display.getRealSize(outPoint);
		} else {
			// exclude navigation bar
			display.getSize(outPoint);
		}
		// Puts the longer side in height whatever the orientation.
		if (outPoint.y > outPoint.x) {
			heightPixels = outPoint.y;
			widthPixels = outPoint.x;
		} else {
			heightPixels = outPoint.x;
			widthPixels = outPoint.y;
		}

		float longSidePx = Math.max(widthPixels, heightPixels);
		float density = DisplayMetrics.DENSITY_DEFAULT;
		float density2 = activity.getResources().getDisplayMetrics().densityDpi;
		// With no density, the scale is short-side pixels per smallest-width dp, e.g. 1080 px /
		// 360 dp = 3.
		if (density2 == 0) {
			density2 = Math.min(widthPixels, heightPixels);
			density = (float) widthDp;
		}

		// E.g. 1920 px at 480 dpi: 480/160 = 3, so 640 dp.
		return (int)(longSidePx / (density2 / density));
	}

	public static int screenWidthDp(Activity activity)
	{
		Configuration configuration = activity.getResources().getConfiguration();
		int width = configuration.smallestScreenWidthDp;
		return width;
	}
}
