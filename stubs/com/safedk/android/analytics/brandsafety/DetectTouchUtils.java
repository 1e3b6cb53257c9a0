// Stand-in for SafeDK's touch detection (SafeDK can't be had here): it watches ad clicks, so a touch needs nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.webkit.WebView;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }

    public static void webViewOnTouch(WebView webView, MotionEvent event) {
    }
}
