/*
 * Connects the AppLovin SDK to the FadsCustomEventBanner contract so that a mediation layer can
 * request, show and tear down a banner. loadBanner stores the extras and listener, applies the
 * stored GDPR and CCPA choices, maps local extras to a banner size and obtains an SDK instance. It
 * then builds an AppLovinAdView with click and fullscreen listeners and loads an ad by zone id or
 * by size. Load results move to the main thread before they are rendered and reported. The view
 * and listener fields are shared with the callbacks and cleared by onInvalidate, so a result that
 * arrives after invalidation is counted as skipped instead of rendered.
 */
package com.almedex.fadskit.sdk.ads.applovin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppLovinBanner extends FadsCustomEventBanner {

    /**
     * Keys in the local extras that hold the requested dimensions; their values are cast to int,
     * so they must be Integer objects.
     */
    private static final String AD_WIDTH_KEY = "ad_width";
    private static final String AD_HEIGHT_KEY = "ad_height";

    /**
     * Server extras key for the zone; when its value is empty or absent, the ad is loaded by size
     * instead.
     */
    private static final String ZONE_ID_SERVER_EXTRAS_KEY = "zone_id";

    private static final String ADAPTER_NAME = "AppLovinBanner";

    /**
     * Main-looper handler shared by all instances; runOnUiThread posts callbacks here when they
     * arrive on another thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null before loadBanner and after onInvalidate, which is why every callback checks it before
     * use.
     */
    @Nullable
    private CustomEventBannerListener eventBannerListener = null;

    /**
     * Set only on the path where a locator and activity exist; the load callback and bannerView()
     * both read it.
     */
    @Nullable
    private AppLovinAdView bannerView = null;

    /**
     * Replaced by the map passed to loadBanner; it starts empty so that getLiid works before any
     * load.
     */
    @NotNull
    private Map<String, Object> localExtras = new HashMap<>();

    @Nullable
    @Override
    protected String getCreativeId() {
        // Always null; this adapter reports no creative id.
        return null;
    }

    @Nullable
    @Override
    protected String revenue() {
        // Always null; no revenue value is reported.
        return null;
    }

    @Override
    protected int getLiid() {
        // Reads the liid from whichever local extras the last loadBanner stored, or from the
        // initial empty map.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(
            @NotNull FadsCustomEventBanner.CustomEventBannerListener bannerListener,
            @NotNull Map<String, Object> localExtras,
            @NotNull Map<String, String> serverExtras
    ) {
        try {

            // Both fields are stored before any check, so every failure path and every later
            // callback sees this request's listener and extras.
            this.localExtras = localExtras;
            this.eventBannerListener = bannerListener;

            // An empty server extras map fails at once with a configuration error, before privacy
            // settings or size are looked at.
            if (serverExtras.isEmpty()) {
                eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
                return;
            }

            final String zoneId = serverExtras.get(ZONE_ID_SERVER_EXTRAS_KEY);

            final FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();

            // Privacy flags are read by string key and applied only when both a locator and an
            // activity exist.
            if (locator != null && locator.getActivity() != null) {
                if (locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
                    AppLovinPrivacySettings.setHasUserConsent(
                            locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"),
                            locator.getActivity().getApplicationContext());
                }
                // Only a true opt-out flag makes a call; a false flag leaves any earlier
                // do-not-sell setting unchanged.
                if (locator.fadsKitRepository().getBoolean("isCCPAisOptOut")) {
                    AppLovinPrivacySettings.setDoNotSell(true,
                            locator.getActivity().getApplicationContext());
                }
            }

            // A null size means localExtras was empty or held no valid dimensions, and the request
            // fails in the else branch below.
            final AppLovinAdSize adSize = appLovinAdSizeFromLocalExtras(localExtras);

            if (adSize != null) {
                TextUtils.isEmpty(serverExtras.get("adm"));
                AppLovinSdk sdk = null;

                // Without a service locator or an activity, no SDK is obtained and bannerView
                // stays null, so no ad request is made and the listener is told the banner failed.
                if (locator != null && locator.getActivity() != null) {
                    // Returns null when the manifest holds no valid SDK key and no key is
                    // configured either.
                    sdk = retrieveSdk(locator.getActivity().getApplicationContext());
                    if (sdk == null) {
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
                            return;
                        }
                    }
                    // The view is built with the application context, not the activity.
                    bannerView = new AppLovinAdView(sdk, adSize, locator.getActivity().getApplicationContext());

                    // Display and hide events are accepted but deliberately ignored.
                    bannerView.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(final AppLovinAd ad) {
                        }

                        @Override
                        public void adHidden(final AppLovinAd ad) {
                        }
                    });

                    bannerView.setAdClickListener(new AppLovinAdClickListener() {
                        @Override
                        public void adClicked(AppLovinAd appLovinAd) {
                            if (eventBannerListener != null) {
                                eventBannerListener.onBannerClicked();
                            }
                            // The click is logged even when the listener has already been cleared.
                            LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), eventBannerListener);
                        }
                    });
                    // Fullscreen open and close are reported to the listener as expand and
                    // collapse.
                    bannerView.setAdViewEventListener(new AppLovinAdViewEventListener() {
                        @Override
                        public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
                            if (eventBannerListener != null) {
                                eventBannerListener.onBannerExpanded();
                            }
                        }

                        @Override
                        public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
                            if (eventBannerListener != null) {
                                eventBannerListener.onBannerCollapsed();
                            }
                        }

                        @Override
                        public void adLeftApplication(final AppLovinAd ad, final AppLovinAdView adView) {
                            // Leaving the application is only logged; the listener is not told.
                            LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), eventBannerListener);
                        }

                        @Override
                        public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView adView, AppLovinAdViewDisplayErrorCode code) {
                            // Display failures are only logged; the listener receives no failure
                            // call.
                            LogManager.Companion.log(LogMessages.BANNER_FAILED_TO_DISPLAY.getText(), getClass().getName(), code.name());
                        }
                    });


                } else {
                    bannerView = null;
                    LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
                    if (eventBannerListener != null) {
                        eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return;
                }

                // The same load listener serves both the zone-id path and the size path below.
                final AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(final AppLovinAd ad) {
                        // The SDK may call back on another thread, and the view must be rendered
                        // on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When onInvalidate has run between the request and the result,
                                // nothing is rendered and a skipped-cached-ad event is sent with
                                // the current liid.
                                if (bannerView != null && eventBannerListener != null) {
                                    LogManager.Companion.log(LogMessages.BANNER_LOADED_IN_ADAPTER_SDK.getText(), getClass().getName(), "adReceived");
                                    bannerView.renderAd(ad);
                                    eventBannerListener.onBannerLoaded();
                                } else {
                                    AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                                            "ad_banner_skip_cached",
                                            "banner", getLiid(),
                                            null
                                    );
                                }
                            }
                        });
                    }

                    @Override
                    public void failedToReceiveAd(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failure while logging or notifying is caught here and logged
                                // with the server extras, so it does not escape the posted
                                // runnable.
                                try {
                                    LogManager.Companion.log(
                                            LogMessages.BANNER_REQUEST_ERROR.getText(),
                                            getClass().getName(), LogMessages.LOAD_FAILED.getText(),
                                            "failedToReceiveAd ", errorCode);
                                    eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
                                } catch (Throwable th) {
                                    LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), th, serverExtras);
                                }
                            }
                        });
                    }

                };

                // The zone id takes priority: a non-empty zone_id calls loadNextAdForZoneId, while
                // a missing or empty one calls loadNextAd with the BANNER or LEADER size.
                if (sdk != null) {
                    if (!TextUtils.isEmpty(zoneId)) {
                        sdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
                    } else {
                        sdk.getAdService().loadNextAd(adSize, loadListener);
                    }
                }
            } else {
                // No valid size information in local extras
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
            }
        } catch (Exception e) {
            // Any exception thrown while setting up is logged with its message and reported to the
            // listener as a configuration error, when a listener is set.
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), serverExtras, e.getLocalizedMessage());
            if (eventBannerListener != null) {
                eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // The view is destroyed before its reference is dropped.
        if (bannerView != null) {
            bannerView.destroy();
        }
        bannerView = null;
        // With the listener cleared, a load result that is still pending is counted as skipped and
        // not reported.
        eventBannerListener = null;
    }

    @Nullable
    @Override
    protected View bannerView() {
        // Null before a successful setup and after onInvalidate.
        return bannerView;
    }

    /**
     * Maps the requested dimensions to an AppLovin size. Empty extras give null. Otherwise the
     * default is BANNER, and only sizes of at least 728x90 give LEADER. For example, 320x50 gives
     * BANNER and 728x90 gives LEADER. A missing or non-Integer width or height throws on unboxing
     * or casting, is caught, is logged, and null is returned. Non-positive dimensions are also
     * logged, and null is returned.
     */
    private AppLovinAdSize appLovinAdSizeFromLocalExtras(Map<String, Object> localExtras) {
        if (localExtras.isEmpty()) return null;

        AppLovinAdSize appLovinAdSize = AppLovinAdSize.BANNER;
        try {
            int width = (int) localExtras.get(AD_WIDTH_KEY);
            int height = (int) localExtras.get(AD_HEIGHT_KEY);

            if (width > 0 && height > 0) {
                // Both bounds must hold, so 728x50 stays BANNER because its height is under 90.
                if (width >= 728 && height >= 90) {
                    appLovinAdSize = AppLovinAdSize.LEADER;
                }
            } else {
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                return null;
            }
        } catch (Throwable th) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, th);
            return null;
        }
        return appLovinAdSize;
    }

    private static AppLovinSdk retrieveSdk(Context context) {
        // A valid key in the manifest wins; otherwise the configured key is used, and an empty
        // configured key gives null.
        if (!AppLovinAdapterConfiguration.androidManifestContainsValidSdkKey(context)) {
            final String sdkKey = AppLovinAdapterConfiguration.getSdkKey();
            return !TextUtils.isEmpty(sdkKey)
                    ? AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(context), context)
                    : null;

        } else {
            return AppLovinSdk.getInstance(context);
        }
    }

    private static void runOnUiThread(final Runnable runnable) {
        // Already on the main thread, the runnable runs inline so its effects happen before the
        // caller continues; from any other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            UI_HANDLER.post(runnable);
        }
    }
}
