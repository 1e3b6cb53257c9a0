/*
 * Adapts the Version calls to the static FadsKitWrapper API and relays the kit's callbacks back to
 * one FadsProxyDelegate. Most setter and show calls are forwarded one-to-one inside try/catch
 * blocks that log under "Proxy_android" and swallow the failure. Incoming callbacks pass through
 * fAdsKitListener into safeCallSDK, which drops them while no delegate is set. intFAdsDelegates is
 * the only place the listener is registered, so it must run before callbacks can reach the
 * delegate. Features tied to V3 mediation answer with fixed defaults.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.api.FAdsKitListener;
import com.almedex.fadskit.sdk.api.FadsKitWrapper;

import java.util.HashMap;

public class V2Version extends Version{

    /**
     * Set by intFAdsDelegates, where null means kit callbacks are discarded. Because the field is
     * public and mutable, it can also be replaced directly without registering the listener again.
     */
    @Nullable
    public FadsProxyDelegate fadsProxyDelegate = null;

    /**
     * One listener instance is handed to the kit. Each callback reads the current delegate through
     * safeCallSDK, so swapping the delegate takes effect on the next callback.
     */
    public final FAdsKitListener fAdsKitListener = new FAdsKitListener() {
        @Override
        public void FAdsBannerPosition(@NonNull View uiElement, int width, int height) {
            // Adds the proxy's top-or-bottom banner placement, read when the callback fires, to
            // the size the kit reports.
            safeCallSDK(sdk -> sdk.FAdsBannerPosition(uiElement, width, height, FadsProxy.isBannerOnTop()));
        }

        @Override
        public void FAdsEvent(@NonNull String name, @NonNull HashMap<String, String> attributes, int eventKey) {
            // The attributes go through safeTransformMapEvents together with the event name before
            // reaching the delegate, while name and eventKey pass unchanged.
            safeCallSDK(sdk -> sdk.FAdsEvent(name, FadsProxyObjectExtensionsKt.safeTransformMapEvents(name, attributes), eventKey));
        }

        @Override
        public void FAdsShouldReward() {
            safeCallSDK(FadsProxyDelegate::FAdsShouldReward);
        }

        @Override
        public void FAdsRewardedReady(boolean ready) {
            safeCallSDK(sdk -> sdk.FAdsRewardedReady(ready));
        }

        @Override
        public void FAdsKitStartedFullscreen() {
            safeCallSDK(FadsProxyDelegate::FAdsStartedFullscreen);
        }

        @Override
        public void FAdsKitEndedFullscreen() {
            safeCallSDK(FadsProxyDelegate::FAdsEndedFullscreen);
        }

    };

    @Override
    public int getVersion() {
        return FadsProxyValuesKt.FADS_KIT_MEDIATION;
    }


    @Override
    public void fAdsProxySetLog(boolean enable) {
        // Catching Throwable rather than Exception also swallows errors such as
        // NoClassDefFoundError, so a failing kit call only produces a log line. The setters below
        // repeat this pattern.
        try {
            FadsKitWrapper.FAdsKitEnableLogs(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetLog error: " + e.getLocalizedMessage());
        }
    }


    @Override
    public boolean fAdsProxyIsTablet(Activity activity) {
        // Decided from the device configuration rather than by the kit: a smallest width of 600dp
        // or more counts as a tablet, so 600 gives true and 599 gives false.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public void fAdsProxySetIsTablet(boolean isTablet) {
        try {
            FadsKitWrapper.FAdsKitSetPad(isTablet);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetIsTablet error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxySetCCPA(Activity activity, boolean hasConsent, boolean doNotSell) {
        try {
            FadsKitWrapper.FAdsKitSetCCPA(activity, hasConsent, doNotSell);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetCCPA error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyGrantConsent(Activity activity, boolean consent) {
        try {
            // The kit takes two GDPR flags, and the single consent value is supplied for both.
            FadsKitWrapper.FAdsKitSetGDPR(activity, consent, consent);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyGrantConsent error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableBanner(Activity activity, boolean enable) {
        try {
            FadsKitWrapper.FAdsKitBannerEnable(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyBannerShow(Activity activity, String source, String tag) {
        try {
            FadsKitWrapper.FAdsKitBannerSetVisible(activity, true, source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyBannerShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyBannerHide() {
        try {
            // Hiding needs no activity, source or tag, so nulls are passed along with visibility
            // false.
            FadsKitWrapper.FAdsKitBannerSetVisible(null, false, null, null);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyBannerHide error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableInterstitial(Activity activity, boolean enable) {
        try {
            FadsKitWrapper.FAdsKitInterstitialEnable(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int fAdsProxyInterstitialReadyState(String source) {
        // Not wrapped in try/catch. When V2 support is absent, the kit is not called and -1 is
        // returned instead.
        return FadsProxyMediationSupport.isV2mediationSupport() ? FadsKitWrapper.FAdsKitInterstitialReadyState() : -1;
    }

    @Override
    public void fAdsProxyInterstitialShow(String source, String tag) {
        try {
            FadsKitWrapper.FAdsKitInterstitialShow(source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyInterstitialShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableRewarded(Activity activity, boolean enable) {
        try {
            FadsKitWrapper.FAdsKitRewardedEnable(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int fAdsProxyRewardedReadyState() {
        return FadsProxyMediationSupport.isV2mediationSupport() ? FadsKitWrapper.FAdsKitRewardedReadyState() : -1;
    }

    @Override
    public void fAdsProxyRewardedShow(String source, String tag) {
        try {
            FadsKitWrapper.FAdsKitRewardedShow(source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyRewardedShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxySetUserId(String userId) {
        try {
            FadsKitWrapper.FAdsKitSetUserId(userId);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetUserId error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void intFAdsDelegates(@Nullable FadsProxyDelegate sdk) {
        // The delegate is stored before the listener is registered, so a callback arriving right
        // after registration already finds it. Passing null clears the delegate but does not
        // unregister the listener, which then drops every callback.
        this.fadsProxyDelegate = sdk;
        if (FadsProxyMediationSupport.isV2mediationSupport()) {
            FadsKitWrapper.FAdsKitSetDelegate(fAdsKitListener);
        }
    }

    @Override
    public void fAdsProxyEnableCustomNetworkAdRevenueReporting(boolean ignored) {

    }

    /*V3mediation - no support*/

    @Override
    public void fadsApplyBannerBackground(int color) {
    }

    /**
     * Always false here, whatever state the kit is in.
     */
    @Override
    public boolean fadsSDKIsInit() {
        return false;
    }

    /**
     * Fixed height from the local tablet check: 90 when the smallest width is at least 600dp,
     * otherwise 50.
     */
    @Override
    public int fAdsApplyBannerHeight(Activity activity) {
        /*Apply banner height for V2 version*/
        return fAdsProxyIsTablet(activity) ? 90 : 50;
    }

    @Override
    public boolean fAdsIsBannerAdaptive() {
        return false;
    }

    @Override
    public void fAdsProxySetDayFromInstall(Activity activity, int day) {

    }

    @Override
    public String getModuleVersion() {
        // The fixed module version string is reported only when V2 support is present, and an
        // empty string otherwise.
        if (FadsProxyMediationSupport.isV2mediationSupport()) {
            return "1.8.9";
        } else {
            return "";
        }
    }

    @Override
    public double getLTVRevenue(Activity activity) {
        return 0.0;
    }

    @Override
    public void setAdjustEventToken(String newUserAdjustEventToken, String adTransactionEventToken) {

    }

    @Override
    public void setAdjustInitialized(boolean isAdjustInitialized) {

    }

    @Override
    public String fAdsProxyGetConnectionType(Activity activity) {
        return "";
    }

    @Override
    public String fAdsProxyGetLogStackTrace() {
        return "";
    }

    @Override
    public void fAdsProxyEnableCustomAdRevenueReporting(boolean ignored) {

    }


    /**
     * Reads the field once into a local, so the null check and the call use the same reference
     * even if the field is reassigned between them. Nothing happens when no delegate is set.
     */
    public final void safeCallSDK(final FadsProxy.SafeCallFunction<FadsProxyDelegate> callback) {
        FadsProxyDelegate sdk = fadsProxyDelegate;
        if (sdk != null) {
            callback.run(sdk);
        }
    }

}
