/*
 * Declares the callbacks a host implements to receive banner view and size values, fullscreen
 * start and end, reward, initialization, analytics events and revenue reports.
 */
package com.almedex.admobmediation;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

public interface FAdsAdmobMediationListener {
    /***
     * Receive current banner params to move banner
     * @param banner - banner view
     */
     void FAdsBannerPosition(@NonNull final View banner, final int screenWidth, final int height);

     void FAdsStartedFullscreen();

     void FAdsEndedFullscreen();

     void FAdsShouldReward();

     void FAdsAdMobInitialized();

     void FAdsEvent(final String eventname, final HashMap<String, String> eventData, int adType);

     void FAdsAdjustReporting(final double revenue, final String placment,final String adunit, final String ad_type);

     /**
      * The four callbacks from here down have empty default bodies, so an implementer may leave
      * them out, and those notifications are then silently dropped.
      */
     default void FAdsEventImmediately(final String eventname, final HashMap<String, String> eventData, int adType){}
     default void FAdsEventImmediatelyAdjust(final String eventname, final HashMap<String, String> eventData, int adType){}
     default void FAdsInterstitialReportingOverThreshold(){}
     default void FAdsOnUpdateLTVRevenue(final double revenue){}
}
