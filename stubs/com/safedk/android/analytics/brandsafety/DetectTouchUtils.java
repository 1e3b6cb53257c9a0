// Stand-in for SafeDK's touch detection (SafeDK can't be had here): it watches ad clicks, so a touch needs nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
