/*
 * Wraps one AppLovin MAX MaxAdView banner: it runs load requests, reacts to the SDK's load,
 * display, click, expand, collapse and revenue callbacks, and reports each of them to the event
 * listener as analytics events. A load goes through load(), which may swap in queued params, then
 * loadWithSkipCheck and loadBanner; the result comes back in onAdLoaded or onAdLoadFailed, which
 * update the shared public state and end by calling the subclass hooks onBannerLoaded or
 * onBannerFailed. An impression is sent at most once per processed load, by sendImpression, when
 * needSendImpression is set and both the view and its parent are visible. A width guard compares
 * the slot width captured at request time with the current slot width. An ad that is too wide is
 * hidden and further visibility changes are blocked; the skipped impression is reported on the
 * next load. Most events rebuild the single shared eventParams map, so its contents always reflect
 * the last event built.
 */
package banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.lanbezo.applovinmax.AdEventParamsBuilder;
import com.lanbezo.applovinmax.AppLovinSdkWrapper;
import com.lanbezo.applovinmax.FAdsAdType;
import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.applovinmax.FAdsConfigUtils;
import com.lanbezo.applovinmax.FAdsEventPriority;
import com.lanbezo.applovinmax.FAdsParams;
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase;
import com.lanbezo.applovinmax.FAdsWaterfallLogger;
import com.lanbezo.applovinmax.ImpressionDataBuilder;
import com.lanbezo.applovinmax.IntervalSequence;
import com.lanbezo.applovinmax.NetworkState;
import com.lanbezo.applovinmax.ValueAction;
import b.FAdsBannerSize;
import c.BannerAdKeyBuilder;
import c.FAdsBannerListener;
import events.AdLoadFailureInfo;
import features.Feature;
import features.FeatureChecker;
import jaldavik.JaldaVikProtectionManager;
import logging.Logger;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsAdjustEvents;
import usecase.FAdsBannerClickHandlerUseCase;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.StringsKt;

/**
 * Abstract base: subclasses supply onBannerLoaded and onBannerFailed, which run last in the load
 * callbacks, after state and events are updated. The constructor registers this instance as both
 * the ad listener and the revenue listener of its own MaxAdView, so all SDK callbacks for that
 * view land here.
 */
public abstract class BannerExtra implements MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * The placeholder stays until the first regenerateUid. With autoRefresh off, a new UUID is
     * made at each manual request in loadBanner; with it on, a new one is made in onAdLoaded or
     * onAdLoadFailed. Either way, the events of one request cycle share an id.
     */
    public String uid = "not load yet";
    /**
     * Set from SystemClock.elapsedRealtime at each processed successful load. That clock is
     * monotonic, so changes to the wall clock do not move it.
     */
    public long loadedAtMillis;
    public boolean wasShown;
    public boolean readyToSwap;
    /**
     * Cleared by load() and set only through markSwamped; the class only exposes it and never acts
     * on it.
     */
    public boolean bannerSwamped;
    public boolean active;
    public boolean loaded;
    public boolean loading;
    public boolean startShowing;
    /**
     * Records which layout path ran last: true after applyAdaptiveSize, false after
     * applyDefaultLayout. loadBanner re-applies the adaptive size before each request only while
     * this is true.
     */
    public final AtomicBoolean adaptiveEnabled = new AtomicBoolean();
    public boolean failed;
    public FAdsApplovinMaxListener eventListener;
    /**
     * Shared and reused: fillEventParams, sendImpression, onAdLoaded, onAdLoadFailed and the
     * manual request path each clear and refill it. A receiver that keeps the map must get a copy,
     * as onAdCollapsed and onAdExpanded do.
     */
    public final HashMap<String, String> eventParams = new HashMap<>();
    public FAdsParams adParams = null;
    /**
     * Params queued for later. applyPendingParams swaps them in on the next load() while
     * paramsApplied is false, or at once through applyParamsNow, and then sets this back to null
     * so they apply only once.
     */
    public FAdsParams pendingParams = null;
    /**
     * True until the first load result of either kind arrives; both load callbacks clear it.
     */
    public boolean firstAnswer = true;
    public long refreshTimeServer = 0;
    public MaxAdView adView;
    public String placement = null;
    public String tag = null;
    public String creativeId = null;
    public String adReviewCreativeId = "";
    public double revenue = 0;
    public String adUnitId = "";
    public String networkName = "";
    public String networkLabel = "";
    public String adFormat = "";
    public String revenuePrecision = "";
    public String dspId = "";
    public String dspName = "";
    public String waterfallName = "";
    public String networkPlacement = "";
    public String waterfallTestName = "";
    public String networkTitle = "";
    public int adWidth = 0;
    public int adHeight = 0;
    /**
     * Set true only by an onAdLoaded that passes its early-return checks. It is cleared by
     * sendImpression and by onAdLoadFailed, which limits each loaded ad to one
     * ad_banner_impression.
     */
    public boolean needSendImpression = false;
    /**
     * Set by setVisibility when a visibility change is blocked because the ad is hidden for width.
     * It is cleared after ad_banner_skip is sent and at the start of every loadBanner.
     */
    public boolean skipPending = false;
    public FAdsBannerSize adSize;
    public MaxAd currentAd;
    public MaxAdWaterfallInfo waterfallInfo;
    public final FAdsRevenueResolverUseCase revenueReporter;
    public final FAdsImpressionUseCase revenueTracker;
    public final FeatureChecker config;
    public Context context;
    public BackgroundTimeTrackingUseCase clickTracker;
    public FAdsBannerClickHandlerUseCase networkTracker;
    public final AdLoadFailureInfo errorHandler;
    public JaldaVikProtectionManager adUnitResolver;
    public FAdsBannerExtraWFModel adUnitSource;
    public final FadsUserReportingCommonAPI impressionCallback;
    public FAdsBannerListener expandTracker;
    public FAdsAdParamsProvider mediationInfo;
    /**
     * load() applies pending params only while this is false; both load callbacks reset it to
     * false.
     */
    public boolean paramsApplied = false;
    public IntervalSequence refreshTimer;
    /**
     * When true, the SDK's auto refresh may run while the parent is visible, and uids are made per
     * load result. When false, each manual load sends ad_banner_request, and further load results
     * are ignored until the next load().
     */
    public boolean autoRefresh = true;
    public ValueAction googleCheckListener;
    /**
     * Last result of hasGoogleNetwork, computed at impression time only while a
     * googleCheckListener is set; setGoogleCheckListener returns it.
     */
    public boolean googleNetwork = false;
    public ValueAction networkTitleListener;
    public String waterfallId = "";
    public String waterfallRevenueId = "";
    /** Скрыта ли вьюха, потому что ширина загруженной рекламы больше текущей. */
    public boolean hiddenByContainer = false;
    /** Ширина слота на момент запроса рекламы; сравнивается с текущей шириной слота при показе. */
    public int loadedWidth = -1;
    /**
     * Pairs with loadedWidth; -1 means no slot size was captured for the current request, and
     * checkLoadedSize then skips the width check.
     */
    public int loadedHeight = -1;
    /**
     * A boxed Boolean, so null means no request orientation is pending. It is captured in
     * loadBanner, goes into the flags of the cached, skip and impression events, and is cleared
     * after an impression or a failure.
     */
    public Boolean requestLandscape;
    /**
     * True when AD_CONTENT_TARGET_URL is enabled and at least one content-URL param is non-null at
     * request time. It is reported as the content-URL flag and cleared at the same points as
     * requestLandscape.
     */
    public boolean singleViewBanner;

    public BannerExtra(Activity activity, FAdsParams params, FadsUserReportingCommonAPI listener, FAdsRevenueResolverUseCase revenueReceiver, FAdsImpressionUseCase revenueTracker, FeatureChecker config, BackgroundTimeTrackingUseCase clickTracker, FAdsBannerExtraWFModel adUnitSource, FAdsBannerListener expandTracker, FAdsAdParamsProvider mediationInfo, JaldaVikProtectionManager adUnitResolver, AdLoadFailureInfo errorHandler, FAdsBannerClickHandlerUseCase networkTracker) {
        // Adaptive sizing needs both the user feature and the config feature; if either is off,
        // the full-width default layout is used. recreateAdView repeats the same test so that a
        // replacement view matches.
        final boolean isAdaptive = config.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && config.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

        // With click treatment on, the ad unit comes from adUnitResolver using the banner unit in
        // params; otherwise it comes from adUnitSource. recreateAdView applies the same choice.
        if (config.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            this.adView = new MaxAdView(adUnitResolver.resolveAdUnit(params.getAdUnitBanner()), AppLovinSdkWrapper.Companion.createAdViewConfiguration(isAdaptive));
        } else {
            this.adView = new MaxAdView(adUnitSource.getAdUnit(), AppLovinSdkWrapper.Companion.createAdViewConfiguration(isAdaptive));
        }
        // The listeners are registered before any request can be made, so no callback for this
        // view is missed.
        this.adView.setListener(this);
        this.adView.setRevenueListener(this);
        this.revenueReporter = revenueReceiver;
        this.revenueTracker = revenueTracker;
        this.config = config;
        this.context = activity;
        this.adParams = params;
        this.impressionCallback = listener;
        this.clickTracker = clickTracker;
        this.networkTracker = networkTracker;
        this.expandTracker = expandTracker;
        this.mediationInfo = mediationInfo;
        // Built from a 5000 ms base and the params' banner times. It is rebuilt when pending
        // params are applied and reset with resetIndex after each processed successful load;
        // getRefreshTimeout reads it.
        this.refreshTimer = new IntervalSequence(5000L, params.getBannerTimes());
        this.adUnitSource = adUnitSource;
        this.adSize = params.getFAdsBannerSize();
        this.adUnitResolver = adUnitResolver;
        this.errorHandler = errorHandler;
        setActive(true);
        // The layer type, layout and extra parameters below all need adView to exist. They are set
        // before any loadAd, because loading only starts through load().
        setHardwareLayer(params.isHardwareAcceleration());

        if (isAdaptive) {
            applyAdaptiveSize();
        } else {
            applyDefaultLayout();
        }

        // The ad view is built in two steps here and again in recreateAdView:
        // checkSequentialCaching may turn off precaching, then configureAutoRetries always writes
        // the retry flag.
        checkSequentialCaching();

        configureAutoRetries();
    }

    private void applyAdaptiveSize() {
        final FAdsBannerSize adSize = getCurrentAdSize();
        if (adSize == null || adView == null) return;
        // usesNewBreak only feeds the log; sizing always goes through getCurrentAdSize, which
        // prefers the secondary size.
        final boolean usesNewBreak = adParams.getSecondaryBannerSize() != null;

        adaptiveEnabled.set(true);
        this.adSize = adSize;

        final int width = adSize.getWidth();
        final int height = adSize.getHeight();

        ViewGroup.LayoutParams params = adView.getLayoutParams();
        // The layout params are replaced only when missing or different. Example: current params
        // of 320x50 and a size of 360x50 make sizeChanged true, and the view gets new 360x50
        // centered params. Params that already match are kept as they are.
        boolean sizeChanged = params == null
                || params.width != width
                || params.height != height;

        if (sizeChanged) {
            // createCenteredLayoutParams ignores the params it is given and always builds fresh
            // FrameLayout params with CENTER gravity, so any other layout fields set earlier are
            // dropped.
            adView.setLayoutParams(createCenteredLayoutParams(params, width, height));
        }
        // This runs on every call, even when the layout is unchanged. It passes the small width,
        // not the getWidth value used for the layout params above.
        adView.setLocalExtraParameter("adaptive_banner_width", adSize.getSmallWidth());

        applyAdaptiveBackground(adView);

        Logger.Default.printLog(
                "Banner_portrait_landscape, applyMaxAdViewExtraSize uid=%s w=%d h=%d usesNew=%s changed=%s",
                getUid(), adSize.getSmallWidth(), adSize.getSmallHeight(), usesNewBreak, sizeChanged);
    }

    /** Скрывает MaxAdView, если fitsWidth == false. */
    public void checkLoadedSize() {
        // getSecondaryBannerSize() — размер для MaxAdView; если его нет, берётся getFAdsBannerSize().
        final FAdsBannerSize newBreak = adParams.getSecondaryBannerSize();
        // Checks whether the loaded ad still fits its slot. loadedWidth is the slot's small width
        // captured at request time; currentAdWidth is the small width of the current size, taken
        // from the secondary size when one is set.
        final boolean usesNewBreak = newBreak != null;
        final FAdsBannerSize breakForLog = newBreak != null ? newBreak : adParams.getFAdsBannerSize();
        if (breakForLog == null) {
            return;
        }
        final int currentAdWidth = breakForLog.getSmallWidth();
        // Both sizes are still -1 when no size was captured (loadBanner resets them and
        // updateSizeFromBreak found none), so no decision is made and visibility is left alone.
        if (loadedWidth < 1 || loadedHeight < 1) {
            logBannerState("SKIP", currentAdWidth, usesNewBreak);
            return;
        }

        // Example: an ad requested at 728 and now shown where the current width is 360 fails,
        // because 728 > 360. The view goes GONE and hiddenByContainer stays set, which makes
        // setVisibility block until a later check finds the ad fits.
        if (!fitsWidth(loadedWidth, currentAdWidth)) {
            hiddenByContainer = true;
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
            logBannerState("GONE", currentAdWidth, usesNewBreak);
            return;
        }

        // When the ad fits, a view earlier hidden for width is restored. unhideIfNeeded returns at
        // once if it was not hidden.
        unhideIfNeeded();
        logBannerState("SHOW", currentAdWidth, usesNewBreak);
    }

    private void loadBanner(String extraKey, Object extraValue) {
        // Per-request state is reset before anything else. currentAd, the loaded sizes,
        // skipPending and the loaded and failed flags must not leak from the last ad into this
        // request's events or into the onAdLoaded early-return checks.
        currentAd = null;
        loadedWidth = -1;
        loadedHeight = -1;
        // Captures the current slot size as loadedWidth and loadedHeight; checkLoadedSize later
        // compares them with the size at show time.
        updateSizeFromBreak();
        // Cleared only here, after loadWithSkipCheck has already used it to decide on
        // ad_banner_skip.
        skipPending = false;
        if (adView != null) {
            FAdsWaterfallLogger.startBannerTimer();
            wasShown = false;
            loaded = false;
            failed = false;
            // In manual mode, each request gets its own uid and an ad_banner_request event. In
            // auto-refresh mode neither happens here, since the SDK starts further requests on its
            // own.
            if (!autoRefresh) {
                regenerateUid();
                eventParams.clear();
                eventParams.put("id", uid);
                eventParams.put("connection", NetworkState.getConnectionType(context, false));
                eventParams.put("adUnit", adView.getAdUnitId());
                eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildExtraKey(
                        config,
                        waterfallId,
                        BannerRegistry.Companion.getBanners()
                ));
                FAdsConfigUtils.putMediation(eventParams);
                if (eventListener != null)
                    eventListener.FAdsEvent("ad_banner_request", eventParams, mediationInfo.getRevenueCount());
            }

            Logger.Default.printLog("bannerExtra requested %s", eventParams);
            // The caller's extra pair is set as a local extra parameter on the view just before
            // this request. A null key skips it.
            if (extraKey != null) {
                adView.setLocalExtraParameter(extraKey, extraValue);
            }
            // Content-URL params are handed to the view through setLocalExtraParameter.
            // singleViewBanner then records whether any of them were non-null while the feature is
            // enabled.
            AppLovinSdkWrapper.Companion.applyContentUrlParams(config, adParams, adView::setLocalExtraParameter);
            singleViewBanner = config.isEnabled(Feature.AD_CONTENT_TARGET_URL) && FAdsConfigUtils.buildContentUrlParams(adParams).values().stream().anyMatch(java.util.Objects::nonNull);
            requestLandscape = adParams.isLandscape();
            // The adaptive layout is re-applied for each request, so a change of secondary size
            // between loads, for example on rotation, is picked up before loadAd.
            if (adaptiveEnabled.get()) {
                applyAdaptiveSize();
            }
            captureAtRequest();
            // loadAd runs last, after every extra parameter and layout change for this request is
            // in place.
            adView.loadAd();
        }
    }

    private void putCreativeIdExt(HashMap<String, String> params) {
        // Adds creative_id_ext only when the ad-review creative id is non-empty; fields left unset
        // stay "" and add nothing.
        if (!TextUtils.isEmpty(adReviewCreativeId)) {
            params.put("creative_id_ext", adReviewCreativeId);
        }
    }

    private void loadWithSkipCheck(String extraKey, Object extraValue) {
        // The skip check must run before loadBanner. loadBanner clears skipPending and currentAd,
        // and the skip event needs both.
        checkAndSendBannerSkipIfNeeded();
        loadBanner(extraKey, extraValue);
    }

    /** Отправляет ad_banner_skip, если показ был заблокирован скрытием по ширине. */
    private void checkAndSendBannerSkipIfNeeded() {
        // The ad_banner_skip report is turned on and off by a feature flag.
        if (!config.isEnabled(Feature.BANNER_IMPRESSION_EVENT_SKIP)) {
            return;
        }
        final boolean hidden = hiddenByContainer;
        // A skip is reported only when all three hold: the ad was hidden for width, its impression
        // never went out, and a visibility change was actually blocked in setVisibility.
        if (hidden && needSendImpression && skipPending) {
            // The flag is cleared first, so the same blocked show is reported once.
            skipPending = false;
            HashMap<String, String> skipParams = new HashMap<>();
            if (uid != null) {
                skipParams.put("id", uid);
            }
            if (adUnitId != null) {
                skipParams.put("adUnit", adUnitId);
            }
            if (networkName != null) {
                skipParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
            }
            String connection = NetworkState.getConnectionType(context, false);
            if (connection != null) {
                skipParams.put("connection", connection);
            }
            FAdsConfigUtils.putMediation(skipParams);
            if (!TextUtils.isEmpty(creativeId)) {
                skipParams.put("creative_id", creativeId);
            }
            if (!TextUtils.isEmpty(adReviewCreativeId)) {
                skipParams.put("creative_id_ext", adReviewCreativeId);
            }
            if (waterfallName != null) {
                FAdsConfigUtils.putIfNotEmpty(skipParams, "waterfall", waterfallName);
            }
            if (waterfallTestName != null) {
                FAdsConfigUtils.putIfNotEmpty(skipParams, "waterfallTestName", waterfallTestName);
            }
            if (dspId != null) {
                skipParams.put("dsp_id", dspId);
            }
            if (dspName != null) {
                skipParams.put("dsp_name", dspName);
            }
            // Flags are added only while the last ad is still known. They carry the request
            // orientation, but no show orientation, because the ad was never shown.
            if (currentAd != null) {
                final MaxNetworkResponseInfo networkResponseInfo = mediationInfo.getNetworkResponseInfo(currentAd);
                if (networkResponseInfo != null) {
                    final FAdsFlagsParams flags = new FAdsFlagsParams.Builder()
                            .setBidding(networkResponseInfo.isBidding())
                            .setAdType("banner")
                            .setRequestIsLandscape(requestLandscape)
                            .setContentUrlParams(singleViewBanner)
                            .build();
                    skipParams.put("flags", mediationInfo.getNetworkName(flags));
                }
            }
            String waterfallsStates = BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(
                    config,
                    waterfallId,
                    BannerRegistry.Companion.getBanners(),
                    BannerCache.INSTANCE.getCachedItems(),
                    adView != null ? adView.getAdUnitId() : null
            );
            if (waterfallsStates != null) {
                skipParams.put("waterfallsStates", waterfallsStates);
            }
            AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(skipParams, networkName, networkPlacement);
            // The revenue value is built with a null listener. The same call in sendImpression and
            // onAdLoaded passes the real listener.
            skipParams.put("revenue", FAdsConfigUtils.sendImpressionData(null, revenue, adUnitId, networkName));
            skipParams.put("event", "ad_banner_skip");
            if (eventListener != null) {
                // The skip goes out as a generic ad_sdk_data event; its "event" entry,
                // ad_banner_skip, tells it apart.
                eventListener.FAdsEvent("ad_sdk_data", skipParams, FAdsEventPriority.DEFAULT.getValue());
            }
        } else {
            // Logs the three gate values when no skip is sent, to show which condition was
            // missing.
            Logger.Default.printLog("Banner: checkAndSendBannerSkipIfNeeded: %s, %s, %s", hidden, needSendImpression, skipPending);
        }
    }

    private void setHardwareLayer(boolean isHardwareLayerRequired) {
        // The hardware layer is set only when params ask for it; any exception from setLayerType
        // is logged, not thrown, so construction goes on.
        if (isHardwareLayerRequired) {
            try {
                if (adView != null) {
                    adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception e) {
                Logger.Default.printLog("setUpBannerExtraLayerType error: %s ", e.getLocalizedMessage());
            }
        }
    }

    private void checkSequentialCaching() {
        try {
            // With sequential caching enabled, precaching is turned off on this view. A failure
            // here is logged and does not stop construction.
            if (config.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                disablePrecache();
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkIsSequentialCachingEnabled bannerExtra error: %s", e.getLocalizedMessage());
        }
    }

    public void configureAutoRetries(){
        if(adView != null){
            // The flag is written either way, so a view rebuilt in recreateAdView never keeps a
            // value it did not ask for.
            if(config.isEnabled(Feature.BANNER_IS_DISABLED_AUTO_RETRIES)){
                adView.setExtraParameter("disable_auto_retries", "true");
            } else {
                adView.setExtraParameter("disable_auto_retries", "false");
            }
        }
    }

    private void applyDefaultLayout() {
        // Without params, a banner size or a view, nothing changes; adaptiveEnabled then keeps its
        // old value.
        if (adParams == null || adParams.getFAdsBannerSize() == null || adView == null) return;
        adaptiveEnabled.set(false);
        adView.setBackgroundColor(Color.TRANSPARENT);
        // Full parent width and a fixed height from the primary banner size. This path never reads
        // the secondary size.
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                adParams.getFAdsBannerSize().getHeight()));
        Logger.Default.printLog("create default BannerExtra ");
    }

    private void applyPendingParams() {
        if (pendingParams != null) {
            Logger.Default.printLog("bannerExtra newFAdsParams: %s ", pendingParams);

            // The banner size is replaced only when the new params carry one; otherwise the old
            // adSize stays.
            adParams = pendingParams;
            if (adParams.getFAdsBannerSize() != null) this.adSize = adParams.getFAdsBannerSize();
            refreshTimer = new IntervalSequence(5000L, adParams.getBannerTimes());
            // The view is rebuilt only when the resolved ad unit differs from the current one. The
            // new refreshTimer and params apply either way.
            recreateAdView(adUnitSource.getAdUnit());

            pendingParams = null;
        }
    }

    /** Восстанавливает видимость MaxAdView, скрытой из-за ширины. */
    public void unhideIfNeeded() {
        // The flag is cleared first, so repeated calls do nothing and setVisibility stops blocking
        // even when the view cannot be restored below.
        if (!hiddenByContainer) return;
        hiddenByContainer = false;
        if (adView == null) return;
        try {
            FrameLayout parent = (FrameLayout) getAdParent();
            // The view is made VISIBLE only when it is GONE and its parent is a visible
            // FrameLayout. A parent of another type throws, is caught below, and leaves the view
            // hidden.
            if (this.adView.getVisibility() == View.GONE && parent != null && parent.getVisibility() == View.VISIBLE) {
                this.adView.setVisibility(View.VISIBLE);
                // Restoring the view may release the impression held back while it was hidden;
                // sendImpression still applies its own visibility and needSendImpression checks.
                sendImpression();
                Logger.Default.printLog("Banner_portrait_landscape, unhide uid=%s", getUid());
            }
        } catch (Throwable t) {
            Logger.Default.printLog("Banner_portrait_landscape, unhide error uid=%s", getUid());
        }
    }

    private void captureAtRequest() {
        // Logging only; it changes no state.
        if (loadedWidth < 1) return;
        Logger.Default.printLog(
                "Banner_portrait_landscape, captureAtRequest uid=%s loadedW=%d requestLandscape=%s",
                getUid(), loadedWidth, Boolean.TRUE.equals(requestLandscape));
    }

    private void logBannerState(String action, int currentAdWidth, boolean usesNewBreak) {
        Logger.Default.printLog(
                "Banner_portrait_landscape, hide uid=%s action=%s loadedW=%d currentW=%d usesNew=%s",
                getUid(), action, loadedWidth, currentAdWidth, usesNewBreak);
    }

    private boolean fitsWidth(int loadedWidth, int currentAdWidth) {
        // Equal widths count as fitting: 360 <= 360 keeps the view visible, and 361 hides it.
        return loadedWidth <= currentAdWidth;
    }

    private void updateSizeFromBreak() {
        final FAdsBannerSize adSize = getCurrentAdSize();
        if (adSize == null) return;
        // Small dimensions are stored, matching the getSmallWidth value that checkLoadedSize reads
        // at show time.
        loadedWidth = adSize.getSmallWidth();
        loadedHeight = adSize.getSmallHeight();
    }

    private void logPortraitLandscapeImpression() {
        try {
            // This layout dump runs only when params enable logging. Any failure is logged, so it
            // can never stop an impression.
            if (adParams == null || !adParams.isLog()) return;
            MaxAdView view = adView;
            if (view == null) return;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ViewParent parent = getAdParent();
            int parentWidth = parent instanceof View ? ((View) parent).getWidth() : -1;
            int parentHeight = parent instanceof View ? ((View) parent).getHeight() : -1;
            FAdsBannerSize currentAdSize = getCurrentAdSize();

            Logger.Default.printLog(
                    "Banner_portrait_landscape, impressionExtraLayout uid=%s ad=%dx%d lp=%dx%d view=%dx%d "
                            + "parent=%dx%d loaded=%dx%d current=%dx%d",
                    getUid(),
                    adWidth, adHeight,
                    lp != null ? lp.width : -1, lp != null ? lp.height : -1,
                    view.getWidth(), view.getHeight(),
                    parentWidth, parentHeight,
                    loadedWidth, loadedHeight,
                    currentAdSize != null ? currentAdSize.getSmallWidth() : -1,
                    currentAdSize != null ? currentAdSize.getSmallHeight() : -1);
        } catch (Throwable t) {
            Logger.Default.printLog(
                    "Banner_portrait_landscape, error logPortraitLandscapeImpressionLayout: %s ",
                    t.getLocalizedMessage());
        }
    }

    private void recreateAdView(String unitIdWithFeatureConfig) {
        // With click treatment on, the argument is ignored and the ad unit is resolved again from
        // params, so both paths choose units the same way as the constructor.
        if (config.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            unitIdWithFeatureConfig = adUnitResolver.resolveAdUnit(adParams.getAdUnitBanner());
        }
        // Nothing happens without a view or when the unit is the same, so the current view and its
        // loaded ad are kept.
        if (adView != null && isDifferentAdUnit(unitIdWithFeatureConfig)) {
            final boolean isAdaptive = config.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                    && config.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
            // The old view is destroyed before the replacement is built. Callers holding the old
            // MaxAdView through getAdView keep a destroyed instance.
            adView.destroy();
            adView = null;
            adView = new MaxAdView(unitIdWithFeatureConfig, AppLovinSdkWrapper.Companion.createAdViewConfiguration(isAdaptive));
            // The new view has no parent yet, so this call takes the pause branch.
            updateAutoRefresh();
            adView.setListener(this);
            adView.setRevenueListener(this);
            setHardwareLayer(adParams.isHardwareAcceleration());
            if (isAdaptive) {
                applyAdaptiveSize();
            } else {
                applyDefaultLayout();
            }
            checkSequentialCaching();
            configureAutoRetries();
        }
    }

    private String getWaterfallName(MaxAd ad) {
        // Returns "" when the waterfall or its name is missing, so putIfNotEmpty leaves the key
        // out.
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    private String getErrorWaterfallName(final MaxError maxError) {
        return maxError != null && maxError.getWaterfall() != null &&
                maxError.getWaterfall().getName() != null ? maxError.getWaterfall().getName() : "";
    }

    private void sendImpression() {
        // Goes ahead only when canShowImpression is true: the view and its FrameLayout parent are
        // VISIBLE and needSendImpression is set. Any other call just logs.
        if (canShowImpression()) {
            String impRevenue = FAdsConfigUtils.sendImpressionData(eventListener, revenue, adUnitId, networkName);
            String waterfallsStates = BannerAdKeyBuilder.Companion.buildExtraKey(
                    config,
                    waterfallId,
                    BannerRegistry.Companion.getBanners()
            );
            String waterfallsRevenues = BannerAdKeyBuilder.Companion.buildExtraWaterfallKey(
                    config,
                    waterfallRevenueId,
                    impRevenue,
                    BannerRegistry.Companion.getBanners()
            );
            // eventParams is rebuilt from fields stored at load and display time, not from the
            // request's map.
            eventParams.clear();
            eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
            // networkTracker gets the remapped network name on every impression sent.
            networkTracker.onMessage(NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
            if (!TextUtils.isEmpty(impRevenue))
                eventParams.put("revenue", impRevenue);
            eventParams.put("id", uid);
            eventParams.put("connection", NetworkState.getConnectionType(context, false));
            if (adView != null)
                eventParams.put("adUnit", adView.getAdUnitId());

            FAdsBannerSize adSizeForReport = adParams != null ? adParams.getFAdsBannerSize() : null;
            if (adSizeForReport != null) {
                // The size comes from the primary banner size, for example "320x50". Only without
                // params or a size does the loaded ad's own size, adWidth x adHeight, fill in.
                eventParams.put("size", adSizeForReport.getSmallWidth() + "x" + adSizeForReport.getSmallHeight());
            } else {
                eventParams.put("size", adWidth + "x" + adHeight);
            }

            eventParams.put(
                    "placement",
                    getPlacement() == null ? "" : getPlacement()
            );
            if (!TextUtils.isEmpty(creativeId))
                eventParams.put("creative_id", creativeId);

            eventParams.put("waterfallsStates", waterfallsStates);

            if (!TextUtils.isEmpty(waterfallsRevenues)) {
                eventParams.put("waterfallsRevenues", waterfallsRevenues);
            }

            AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
            FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
            FAdsConfigUtils.putIfNotEmpty(
                    eventParams,
                    "waterfallTestName",
                    waterfallTestName
            );
            putCreativeIdExt(eventParams);

            // Impression flags carry both the request orientation and the current one from params,
            // so a change between request and show is visible in the event.
            final MaxNetworkResponseInfo networkResponseInfo = mediationInfo.getNetworkResponseInfo(currentAd);
            if (networkResponseInfo != null) {
                final FAdsFlagsParams flags = new FAdsFlagsParams.Builder()
                        .setBidding(networkResponseInfo.isBidding())
                        .setAdType("banner")
                        .setRequestIsLandscape(requestLandscape)
                        .setShowIsLandscape(adParams.isLandscape())
                        .setContentUrlParams(singleViewBanner)
                        .build();
                eventParams.put("flags", mediationInfo.getNetworkName(flags));
            }
            FAdsConfigUtils.putMediation(eventParams);

            if (googleCheckListener != null) {
                // The Google check and the network title are computed only while a listener is
                // set. The cached values returned by the setters update only then.
                googleNetwork = hasGoogleNetwork(waterfallInfo);
                googleCheckListener.invoke(googleNetwork);
            }

            if (networkTitleListener != null) {
                networkTitle = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName);
                networkTitleListener.invoke(networkTitle);
            }

            if (impressionCallback != null) {
                // The impression revenue string and impression data are handed to
                // impressionCallback before the events fire.
                impressionCallback.storeRevenue(impRevenue, ImpressionDataBuilder.Companion.buildImpressionData(
                        networkName,
                        adUnitId,
                        adFormat,
                        impRevenue,
                        revenuePrecision
                ));
            }
            adUnitResolver.trackImpression();
            logPortraitLandscapeImpression();
            if (eventListener != null) {
                eventListener.FAdsEvent(
                        "ad_banner_impression",
                        eventParams,
                        FAdsEventPriority.IMPORTANT.getValue()
                );
                eventListener.FAdsOnImpressionRevenue(1, impRevenue);
            }
            // The per-load flags are cleared after sending. A second call for the same ad fails
            // the gate, and later events in this cycle carry no orientation or content-URL flags.
            needSendImpression = false;
            singleViewBanner = false;
            requestLandscape = null;
        } else
            Logger.Default.printLog("bannerExtra, checkNeedShowImpression() error ");
    }

    private FrameLayout.LayoutParams createCenteredLayoutParams(ViewGroup.LayoutParams params, int width, int height) {
        final FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(width, height);
        newParams.gravity = Gravity.CENTER;
        return newParams;
    }

    private void regenerateUid() {
        uid = UUID.randomUUID().toString();
    }

    private void fillEventParams(MaxAd ad) {
        // Used by the click, collapse and expand callbacks. It overwrites the stored ad fields
        // from this ad and rebuilds eventParams; null creative and DSP values become "".
        currentAd = ad;
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();
        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", NetworkState.getConnectionType(context, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildExtraKey(
                config,
                waterfallId,
                BannerRegistry.Companion.getBanners()
        ));

        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(
                eventParams,
                "waterfallTestName",
                FAdsWaterfallLogger.getWaterfallTestName(ad)
        );
        FAdsConfigUtils.putMediation(eventParams);
    }

    public abstract void onBannerFailed();

    public void sendSdkDataEvent(String action, String key, String value) {
        // Sends nothing until a network name is known, that is after a load or display has set it.
        // It uses its own map, so eventParams is left untouched.
        if (this.eventListener != null && !(TextUtils.isEmpty(this.networkName))) {
            HashMap<String, String> impListener = new HashMap<>();
            impListener.put("event", action);
            impListener.put(key, value);
            impListener.put("network", this.networkName);
            FAdsConfigUtils.putMediation(impListener);
            this.eventListener.FAdsEventImmediately(
                    "ad_sdk_data",
                    impListener,
                    FAdsEventPriority.DEFAULT.getValue()
            );
        }
    }

    private boolean hasGoogleNetwork(MaxAdWaterfallInfo waterfallInfo) {
        boolean hasGoogle = false;
        try {
            // Returns true if any response that loaded an ad has an adapter class name containing
            // either Google adapter name, ignoring case. The loop does not stop early, and an
            // exception returns whatever was found before it.
            if (waterfallInfo != null && waterfallInfo.getNetworkResponses() != null && !waterfallInfo.getNetworkResponses().isEmpty()) {
                for (final MaxNetworkResponseInfo networkResponseInfo : waterfallInfo.getNetworkResponses()) {
                    final boolean isLoaded = networkResponseInfo.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED;
                    if (isLoaded && (StringsKt.contains(
                            networkResponseInfo.getMediatedNetwork().getAdapterClassName(),
                            "GoogleAdManagerMediationAdapter",
                            true
                    )
                    || StringsKt.contains(
                            networkResponseInfo.getMediatedNetwork().getAdapterClassName(),
                            "GoogleMediationAdapter",
                            true
                    ))) hasGoogle = true;
                }
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkThatLoadedBannerFromGoogleNetwork bannerExtra error: %s", e.getLocalizedMessage());
        }
        return hasGoogle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean setGoogleCheckListener(ValueAction listener) {
        this.googleCheckListener = listener;
        // Returns the value from the last impression; a newly set listener is first called only at
        // the next impression.
        return googleNetwork;
    }

    public String setNetworkTitleListener(ValueAction listener) {
        this.networkTitleListener = listener;
        return networkTitle;
    }

    public void load(String extraKey, Object extraValue) {
        // The flags are set before params and the request are handled, so isLoading is already
        // true while a pending ad-view rebuild runs.
        loading = true;
        bannerSwamped = false;
        setActive(true);
        if (!paramsApplied) {
            applyPendingParams();
        }
        loadWithSkipCheck(extraKey, extraValue);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isDifferentAdUnit(String adUnitId) {
        // Also false when there is no view, so recreateAdView then does nothing.
        return adView != null && !adView.getAdUnitId().equals(adUnitId);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setReadyToSwap(boolean b) {
        this.readyToSwap = b;
        Logger.Default.printLog("bannerExtra setReadyToSwap: %s %s %s ", b, waterfallId, getUid());
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        updateAutoRefresh();
    }

    public void setWaterfallRevenueId(String adId) {
        waterfallRevenueId = adId;
    }

    public void setWaterfallId(String adId) {
        waterfallId = adId;
    }

    public boolean isActive() {
        return active;
    }

    public void setWasShown(boolean wasShown) {
        this.wasShown = wasShown;
        Logger.Default.printLog("bannerExtra wasShown: %s %s %s ", wasShown, waterfallId, getUid());
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isBannerSwamped() {
        return bannerSwamped;
    }

    public void setStartShowing(boolean startShowing) {
        this.startShowing = startShowing;
        Logger.Default.printLog("bannerExtra startShowing: %s %s %s ", startShowing, waterfallId, getUid());
    }

    public boolean isAdaptiveEnabled() {
        return adaptiveEnabled.get();
    }

    public boolean canShowImpression() {
        boolean show = false;
        try {
            final FrameLayout adContainer = (FrameLayout) getAdParent();
            if (getVisibility() == View.VISIBLE && adContainer != null && adContainer.getVisibility() == View.VISIBLE && this.needSendImpression)
                show = true;
        } catch (Exception e) {
            Logger.Default.printLog("bannerExtra checkNeedShowImpression error: %s ", e.getLocalizedMessage());
        }

        return show;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public final void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        googleCheckListener = null;
        networkTitleListener = null;
        this.adView = null;
        currentAd = null;
        waterfallInfo = null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use the same fields, most of them mutable lifecycle state, so the
        // result for one instance changes as it loads, shows and swaps.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannerExtra bannerExtra = (BannerExtra) o;

        if (loadedAtMillis != bannerExtra.loadedAtMillis) return false;
        if (wasShown != bannerExtra.wasShown) return false;
        if (readyToSwap != bannerExtra.readyToSwap) return false;
        if (bannerSwamped != bannerExtra.bannerSwamped) return false;
        if (active != bannerExtra.active) return false;
        if (loaded != bannerExtra.loaded) return false;
        if (loading != bannerExtra.loading) return false;
        if (startShowing != bannerExtra.startShowing) return false;
        if (adaptiveEnabled.get() != bannerExtra.adaptiveEnabled.get()) return false;
        if (failed != bannerExtra.failed) return false;
        if (firstAnswer != bannerExtra.firstAnswer) return false;
        if (refreshTimeServer != bannerExtra.refreshTimeServer) return false;
        if (!uid.equals(bannerExtra.uid)) return false;
        if (eventListener != null ? !eventListener.equals(bannerExtra.eventListener) : bannerExtra.eventListener != null)
            return false;
        if (adParams != null ? !adParams.equals(bannerExtra.adParams) : bannerExtra.adParams != null)
            return false;
        if (pendingParams != null ? !pendingParams.equals(bannerExtra.pendingParams) : bannerExtra.pendingParams != null)
            return false;
        if (adSize != null ? !adSize.equals(bannerExtra.adSize) : bannerExtra.adSize != null)
            return false;
        if (refreshTimer != null ? !refreshTimer.equals(bannerExtra.refreshTimer) : bannerExtra.refreshTimer != null)
            return false;
        if (placement != null ? !placement.equals(bannerExtra.placement) : bannerExtra.placement != null)
            return false;
        if (tag != null ? !tag.equals(bannerExtra.tag) : bannerExtra.tag != null)
            return false;
        if (creativeId != null ? !creativeId.equals(bannerExtra.creativeId) : bannerExtra.creativeId != null)
            return false;
        return adView != null ? adView.equals(bannerExtra.adView) : bannerExtra.adView == null;
    }

    public boolean isImpressionPending() {
        return needSendImpression;
    }

    public boolean isReadyToSwap() {
        return readyToSwap;
    }

    public void applyParamsNow(){
        applyPendingParams();
    }

    @Override
    public int hashCode() {
        int result = uid.hashCode();
        // Folds the long's high and low 32 bits into an int, the same way Long.hashCode does.
        result = 31 * result + (int) (loadedAtMillis ^ (loadedAtMillis >>> 32));
        result = 31 * result + (wasShown ? 1 : 0);
        result = 31 * result + (readyToSwap ? 1 : 0);
        result = 31 * result + (bannerSwamped ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (loaded ? 1 : 0);
        result = 31 * result + (loading ? 1 : 0);
        result = 31 * result + (startShowing ? 1 : 0);
        result = 31 * result + (adaptiveEnabled.get() ? 1 : 0);
        result = 31 * result + (failed ? 1 : 0);
        result = 31 * result + (eventListener != null ? eventListener.hashCode() : 0);
        result = 31 * result + (adParams != null ? adParams.hashCode() : 0);
        result = 31 * result + (pendingParams != null ? pendingParams.hashCode() : 0);
        result = 31 * result + (adSize != null ? adSize.hashCode() : 0);
        result = 31 * result + (refreshTimer != null ? refreshTimer.hashCode() : 0);
        result = 31 * result + (firstAnswer ? 1 : 0);
        result = 31 * result + (int) (refreshTimeServer ^ (refreshTimeServer >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        result = 31 * result + (adView != null ? adView.hashCode() : 0);
        return result;
    }

    public void markSwamped() {
        bannerSwamped = true;
    }

    public String getNetworkLabel() {
        return networkLabel;
    }

    public String getTag() {
        return tag;
    }

    public int getChildCount() {
        return adView != null ? adView.getChildCount() : 0;
    }

    public boolean isLoading() {
        return loading;
    }

    public long getRefreshTimeout() {
        // Falls back to the 5000 ms base only when no timer exists; otherwise the timer gives the
        // value.
        if (refreshTimer == null) {
            return 5000L;
        }
        return refreshTimer.nextValue();
    }

    public boolean isStartShowing() {
        return startShowing;
    }

    public void disablePrecache() {
        try {
            // Writes the precache-off extra parameter; a failure is logged and has no other
            // effect.
            if (adView != null) adView.setExtraParameter(
                    "disable_precache",
                    "true"
            );
        } catch (Exception e) {
            Logger.Default.printLog("checkIsSequentialCachingEnabled bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    public void pauseAutoRefresh() {
        if (adView != null) {
            // The immediate-pause parameter is written before stopAutoRefresh is called.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    public ViewParent getAdParent() {
        // Null when the view is gone or not attached; every visibility check treats that as not
        // showable.
        if (adView == null) return null;
        return adView.getParent();
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // fillEventParams also sets currentAd, so the click event and the Adjust event are built
        // from this ad's data.
        currentAd = ad;
        fillEventParams(ad);
        // clickTracker is called before EVENT_ID and USER_ID are added, with the same map object
        // that is then extended and sent.
        clickTracker.trackEvent("ad_banner_click", (java.util.Map) eventParams);
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", adParams.getUserId());
        Logger.Default.printLog("bannerExtra clicked %s", eventParams);
        adUnitResolver.recordClick();
        if (this.eventListener != null) {
            this.eventListener.FAdsEventImmediately(
                    "ad_banner_click",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue()
            );
            // The same params go to the Adjust path under the token looked up for ad_banner_click.
            this.eventListener.FAdsEventImmediatelyAdjust(
                    FAdsAdjustEvents.Companion.getAdjustToken("ad_banner_click"),
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue()
            );
        }
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        currentAd = ad;
        fillEventParams(ad);
        // A collapse is passed to expandTracker.onLoadSuccess with a copy of the params, so later
        // rebuilds of eventParams cannot change what it holds.
        expandTracker.onLoadSuccess(eventListener, new HashMap<>(eventParams));
        Logger.Default.printLog("bannerExtra collapsed %s", uid);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Only clears the current ad and logs; no event is sent and no flags change.
        currentAd = null;
        Logger.Default.printLog(
                "bannerExtra onAdDisplayFailed %s , error: %s ",
                uid,
                error.toString()
        );
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Updates the stored ad fields that later impression and skip events read, but does not
        // rebuild eventParams.
        currentAd = ad;
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenue = ad.getRevenue();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        networkPlacement = ad.getNetworkPlacement();
        Logger.Default.printLog("bannerExtra onAdDisplayed %s", uid);
    }

    @Override
    public final void onAdExpanded(MaxAd ad) {
        currentAd = ad;
        fillEventParams(ad);
        // An expand is passed to expandTracker.onLoadFailure, with a copy of the params as in
        // onAdCollapsed.
        expandTracker.onLoadFailure(eventListener, new HashMap<>(eventParams));
        Logger.Default.printLog("bannerExtra expanded %s ", uid);
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        currentAd = ad;
        Logger.Default.printLog("bannerExtra onAdHidden  %s ", uid);
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // Clears all per-ad state, so no impression, skip or flags from an earlier ad can be sent
        // after a failure.
        currentAd = null;
        paramsApplied = false;
        failed = true;
        needSendImpression = false;
        singleViewBanner = false;
        requestLandscape = null;
        // In manual mode the uid made at request time stays, so the failure event matches its
        // ad_banner_request.
        if (autoRefresh) regenerateUid();
        loading = false;
        waterfallName = getErrorWaterfallName(error);
        waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(error);
        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", NetworkState.getConnectionType(context, false));
        eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildExtraKey(
                config,
                waterfallId,
                BannerRegistry.Companion.getBanners()
        ));
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(
                eventListener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                error.getWaterfall(),
                error.getRequestLatencyMillis(),
                eventParams
        );
        Logger.Default.printLog("bannerExtra failed to load. %s", eventParams);
        FAdsWaterfallLogger.printErrorWaterfallInfo(error);
        if (eventListener != null)
            eventListener.FAdsEvent("ad_banner_failed", eventParams, FAdsEventPriority.DEFAULT.getValue());
        // After the failed event, errorHandler gets the raw ad unit and error, and a
        // long-waterfall report is made with the error text.
        errorHandler.onAdLoadFailed(adUnitId, error);
        FAdsWaterfallLogger.reportBannerLongWaterfall(context, false, error.toString());
        if (firstAnswer)
            firstAnswer = false;
        // Auto refresh is checked against the current parent visibility again. The banner timer
        // restarts, and the subclass hook runs last, after all state is updated.
        updateAutoRefresh();
        FAdsWaterfallLogger.startBannerTimer();
        onBannerFailed();
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        this.currentAd = ad;
        paramsApplied = false;
        revenue = ad.getRevenue();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adWidth = ad.getSize().getWidth();
        adHeight = ad.getSize().getHeight();
        // Runs before any early return: an ad requested in a slot wider than the current one is
        // hidden at once, even when the rest of this callback is skipped.
        checkLoadedSize();
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        adFormat = ad.getFormat().getLabel();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        waterfallInfo = ad.getWaterfall();

        // Called before the early returns, so it runs with the live listener even for loads that
        // are then ignored.
        String impRevenue = FAdsConfigUtils.sendImpressionData(eventListener, revenue, adUnitId, networkName);
        // In manual mode, loadBanner clears both failed and loaded, so the first result of a
        // request goes through. Any later load result before the next load() returns here: no
        // impression is armed and no event is sent.
        if (isFailedWithoutRefresh()) return;
        if (isLoadedWithoutRefresh()) return;
        // Arms the single impression for this ad; sendImpression clears it.
        needSendImpression = true;
        if (autoRefresh) regenerateUid();
        loaded = true;
        loading = false;
        networkLabel = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName);
        eventParams.clear();
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("id", uid);
        eventParams.put("connection", NetworkState.getConnectionType(context, false));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildExtraKey(
                config,
                waterfallId,
                BannerRegistry.Companion.getBanners()
        ));
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", impRevenue);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        final MaxNetworkResponseInfo networkResponseInfo = mediationInfo.getNetworkResponseInfo(ad);
        if (networkResponseInfo != null) {
            final FAdsFlagsParams flags = new FAdsFlagsParams.Builder()
                    .setBidding(networkResponseInfo.isBidding())
                    .setAdType("banner")
                    .setRequestIsLandscape(requestLandscape)
                    .setContentUrlParams(singleViewBanner)
                    .build();
            eventParams.put("flags", mediationInfo.getNetworkName(flags));
        }
        FAdsConfigUtils.putMediation(eventParams);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsWaterfallLogger.reportWaterfallLatency(
                eventListener,
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                ad.getWaterfall(),
                ad.getRequestLatencyMillis(),
                eventParams
        );
        Logger.Default.printLog("bannerExtra loaded %s", eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(ad);

        if (eventListener != null)
            eventListener.FAdsEvent("ad_banner_cached", eventParams, mediationInfo.getAdCount());
        FAdsWaterfallLogger.reportBannerLongWaterfall(context, true, null);
        // The order is kept so onBannerLoaded sees final state: timestamp, then the hook, then the
        // timer reset and the auto-refresh update.
        loadedAtMillis = SystemClock.elapsedRealtime();
        onBannerLoaded();
        if (firstAnswer)
            firstAnswer = false;
        // A successful load resets the refresh timer's index.
        refreshTimer.resetIndex();
        updateAutoRefresh();
        FAdsWaterfallLogger.startBannerTimer();
        // With BANNER_EXTRA_WF off, the impression is tried right away. With it on, the impression
        // waits for setVisibility or unhideIfNeeded.
        if (!config.isEnabled(Feature.BANNER_EXTRA_WF)) sendImpression();
    }

    public abstract void onBannerLoaded();

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // revenueTracker gets this ad's own revenue; revenueReporter below gets the ad together
        // with the stored revenue field, which is set at load and display.
        revenueTracker.loadAd(
                ad.getNetworkName(),
                ad.getAdUnitId(),
                ad.getFormat().getLabel(),
                ad.getRevenue(),
                eventListener
        );
        this.currentAd = ad;
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenueReporter.handleAd(ad, eventListener, FAdsAdType.BANNER, getRevenue());
        Logger.Default.printLog(
                "bannerExtra onAdRevenuePaid: %s revenue: %s, %s ",
                uid,
                ad.getRevenue(),
                ad.toString()
        );
    }

    public String getPlacement() {
        return placement;
    }

    public void updateAutoRefresh() {
        try {
            // Auto refresh starts only when the view is attached, its parent is a VISIBLE
            // FrameLayout and autoRefresh is true; any other case pauses. A parent of another type
            // throws, and the state is left unchanged.
            if (getAdParent() != null && adView != null) {
                if (((FrameLayout)getAdParent()).getVisibility() == View.VISIBLE) {
                    if (autoRefresh) {
                        adView.startAutoRefresh();
                    } else {
                        pauseAutoRefresh();
                    }
                } else {
                    pauseAutoRefresh();
                }
            } else {
                pauseAutoRefresh();
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkAndSetAutoRefresh bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    public final double getRevenue() {
        return revenue;
    }

    private boolean isFailedWithoutRefresh() {
        // Both helpers are true only in manual mode, and only once the current request has already
        // produced a result.
        return failed && !autoRefresh;
    }

    private boolean isLoadedWithoutRefresh() {
        return loaded && !autoRefresh;
    }

    public String getUid() {
        return uid;
    }

    public final FAdsBannerSize getCurrentAdSize() {
        // The secondary size wins when set; otherwise the primary banner size is used. Layout, the
        // width check and logs all read size this way.
        FAdsBannerSize adSize = adParams.getSecondaryBannerSize();
        return adSize != null ? adSize : adParams.getFAdsBannerSize();
    }

    public MaxAdView getAdView() {
        return adView;
    }

    @Override
    public String toString() {
        return "BannerExtra{" +
                "UID='" + uid + '\'' +
                ", lifeTime=" + loadedAtMillis +
                ", wasShown=" + wasShown +
                ", readyToSwap=" + readyToSwap +
                ", isBannerSwamped=" + bannerSwamped +
                ", active=" + active +
                ", isLoaded=" + loaded +
                ", isBannerLoading=" + loading +
                ", isStartShowing=" + startShowing +
                ", isEnableAdaptiveBanner=" + adaptiveEnabled +
                ", isBannerFailed=" + failed +
                ", firstAnswer=" + firstAnswer +
                ", refreshTimeServer=" + refreshTimeServer +
                ", creativeId='" + creativeId + '\'' +
                ", adMaxWidth=" + adWidth +
                ", adMaxHeight=" + adHeight +
                ", isNeedSendImpression=" + needSendImpression +
                '}';
    }

    public int getVisibility() {
        // Reports GONE when there is no view, so canShowImpression fails after destroy.
        return adView != null ? adView.getVisibility() :  View.GONE;
    }

    public void setVisibility(int visibility) {
        // Every request to show first re-checks the width, since the slot may have changed after
        // onAdLoaded.
        if (visibility == View.VISIBLE) {
            Logger.Default.printLog(
                    "Banner_portrait_landscape, setVisibility recheckBeforeShow uid=%s "
                    + "(container may change after onAdLoaded; hide if loadedW > currentW)",
                    getUid());
            checkLoadedSize();
        }
        // While hidden for width, every visibility change, including GONE, is dropped and marked
        // as a pending skip; the view keeps its width-hidden state.
        if (hiddenByContainer) {
            skipPending = true;
            Logger.Default.printLog(
                    "Banner_portrait_landscape, setVisibility blocked uid=%s",
                    getUid());
            return;
        }
        if (this.adView != null) {
            this.adView.setVisibility(visibility);
            // Any non-visible state also stops auto refresh. Making the view visible does not
            // restart it; updateAutoRefresh does that.
            if (visibility != View.VISIBLE) {
                pauseAutoRefresh();
            }

            Logger.Default.printLog("bannerExtra, setVisibility before onImpression");
            // Tried on every call, but canShowImpression only passes once the view and its parent
            // are VISIBLE.
            sendImpression();
        }
    }

    public void setEventListener(FAdsApplovinMaxListener eventListener) {
        this.eventListener = eventListener;
    }

    private void applyAdaptiveBackground(MaxAdView adView) {
        try {
            // A value of 0 gives a transparent background. Otherwise the four values from
            // splitArgb are passed in order as alpha, red, green and blue; any error is logged and
            // the background is left unchanged.
            int adaptiveBackgroundColor = adParams.getFadsApplyBannerBackground();
            final int[] array = FAdsConfigUtils.splitArgb(adaptiveBackgroundColor);
            adView.setBackgroundColor(adaptiveBackgroundColor != 0 ?
                    Color.argb(array[0], array[1], array[2], array[3]) : Color.TRANSPARENT);
        } catch (Throwable throwable) {
            Logger.Default.printLog("create adaptive BannerExtra error BG: %s", throwable.getLocalizedMessage());
        }
    }
}
