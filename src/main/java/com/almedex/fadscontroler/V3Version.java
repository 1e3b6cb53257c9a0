/*
 * Implements the Version calls by delegating to the FAdsApplovinMax module. Setter and show calls
 * are forwarded inside try/catch blocks that log under "Proxy_android" and swallow the failure.
 * Queries and a few setters are gated by FadsProxyMediationSupport.isV3mediationSupport() and fall
 * back to -1, false, an empty string or a default height when support is absent. Callback wiring
 * ignores the delegate passed to intFAdsDelegates and registers the listener held statically by
 * FadsProxy instead. fadsSDKIsInit, fAdsProxySetDayFromInstall and getLTVRevenue call the module
 * directly, with no support check or try/catch.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.almedex.applovinmax.FAdsApplovinMax;

public class V3Version extends Version {
    /**
     * Returned by getVersion as this adapter's mediation key.
     */
    public static final int KEY_MEDIATION_VERSION_V3 = 3;

    @Override
    public int getVersion() {
        return KEY_MEDIATION_VERSION_V3;
    }



    /*V3 mediation - full support*/
    @Override
    public void fAdsProxySetLog(boolean enable) {
        try {
            // Catching Throwable also swallows errors such as NoClassDefFoundError raised by the
            // module. The setters below follow the same pattern.
            FAdsApplovinMax.setLog(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetLog error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String fAdsProxyGetLogStackTrace() {
        // Without V3 support the module is not touched and an empty string is returned.
        return FadsProxyMediationSupport.isV3mediationSupport() ? FAdsApplovinMax.getLogStackTrace() : "";
    }

    @Override
    public String fAdsProxyGetConnectionType(Activity activity) {
        return FadsProxyMediationSupport.isV3mediationSupport() ? FAdsApplovinMax.getConnectionName(activity) : "";
    }

    @Override
    public boolean fAdsProxyIsTablet(Activity activity) {
        // Short-circuits, so without V3 support the module is not consulted and the answer is
        // false.
        return FadsProxyMediationSupport.isV3mediationSupport() && FAdsApplovinMax.isTablet(activity);
    }

    @Override
    public void fAdsProxySetIsTablet(boolean isTablet) {
        try {
            FAdsApplovinMax.setTablet(isTablet);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetIsTablet error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxySetCCPA(Activity activity, boolean hasConsent, boolean doNotSell) {
        try {
            FAdsApplovinMax.setCCPA(activity, hasConsent, doNotSell);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetCCPA error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyGrantConsent(Activity activity, boolean consent) {
        try {
            FAdsApplovinMax.grantConsent(activity, consent);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyGrantConsent error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableBanner(Activity activity, boolean enable) {
        try {
            FAdsApplovinMax.fadsEnableBanner(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyBannerShow(Activity activity, String source, String tag) {
        try {
            FAdsApplovinMax.bannerShow(activity, source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyBannerShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyBannerHide() {
        try {
            FAdsApplovinMax.bannerHide();
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyBannerHide error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableInterstitial(Activity activity, boolean enable) {
        try {
            FAdsApplovinMax.fadsEnableInterstitial(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int fAdsProxyInterstitialReadyState(String source) {
        // The source is passed to the module's status query. Without V3 support, -1 is returned
        // and the module is not called.
        return FadsProxyMediationSupport.isV3mediationSupport() ? FAdsApplovinMax.interstitialReadyStatus(source) : -1;
    }

    @Override
    public void fAdsProxyInterstitialShow(String source, String tag) {
        try {
            FAdsApplovinMax.interstitialShow(source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyInterstitialShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxyEnableRewarded(Activity activity, boolean enable) {
        try {
            FAdsApplovinMax.fadsEnableRewarded(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyEnableRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int fAdsProxyRewardedReadyState() {
        // Unlike the interstitial query, this takes no source. It has the same -1 fallback.
        return FadsProxyMediationSupport.isV3mediationSupport() ? FAdsApplovinMax.rewardedReadyStatus() : -1;
    }

    @Override
    public void fAdsProxyRewardedShow(String source, String tag) {
        try {
            FAdsApplovinMax.rewardedShow(source, tag);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxyRewardedShow error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void fAdsProxySetUserId(String userId) {
        try {
            FAdsApplovinMax.fadsSetUserId(userId);
        } catch (Throwable e) {
            Log.e("Proxy_android", "fAdsProxySetUserId error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The sdk argument is ignored. The module receives the static
     * FadsProxy.fAdsApplovinMaxListener, and only when V3 support is present, so a null sdk
     * changes nothing here.
     */
    @Override
    public void intFAdsDelegates(@Nullable FadsProxyDelegate sdk) {
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            FAdsApplovinMax.setListener(FadsProxy.fAdsApplovinMaxListener);
        }
    }

    @Override
    public int fAdsApplyBannerHeight(Activity activity) {
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            /*Apply banner height for V3 version*/
            return FAdsApplovinMax.fAdsApplyBannerHeight(activity);
        }
        // Reached only without V3 support, where fAdsProxyIsTablet is itself false, so the result
        // in that case works out to 50.
        return fAdsProxyIsTablet(activity) ? 90 : 50;
    }

    @Override
    public boolean fAdsIsBannerAdaptive() {
        return FadsProxyMediationSupport.isV3mediationSupport() && FAdsApplovinMax.fAdsIsBannerAdaptive();
    }

    @Override
    public void fadsApplyBannerBackground(int color) {
        // Has no effect without V3 support.
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            FAdsApplovinMax.fadsApplyBannerBackground(color);
        }
    }

    @Override
    public boolean fadsSDKIsInit() {
        return FAdsApplovinMax.isInit();
    }

    @Override
    public void fAdsProxySetDayFromInstall(Activity activity, int day) {
        FAdsApplovinMax.fadsSetDayFromInstall(activity, day);
    }

    @Override
    public String getModuleVersion() {
        // Reports the fixed module version string only when V3 support is present.
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            return "1.6.6";
        } else {
            return "";
        }
    }

    @Override
    public double getLTVRevenue(Activity activity) {
        return FAdsApplovinMax.getLTVRevenue(activity);
    }

    @Override
    public void setAdjustEventToken(String newUserAdjustEventToken, String adTransactionEventToken) {
        // Both tokens are handed to the module together, and only when V3 support is present.
        // Otherwise the call has no effect.
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            FAdsApplovinMax.setAdjustEventToken(newUserAdjustEventToken, adTransactionEventToken);
        }
    }

    @Override
    public void setAdjustInitialized(boolean isAdjustInitialized) {
        if (FadsProxyMediationSupport.isV3mediationSupport()) {
            FAdsApplovinMax.setAdjustInitialized(isAdjustInitialized);
        }
    }

    /**
     * Both custom revenue reporting switches are accepted and ignored in this adapter.
     */
    @Override
    public void fAdsProxyEnableCustomNetworkAdRevenueReporting(boolean enable) {

    }

    @Override
    public void fAdsProxyEnableCustomAdRevenueReporting(boolean enable) {

    }
}
