/*
 * Wraps one AppLovin MAX banner view: it loads ads, records details of each loaded, shown or
 * clicked ad, and reports request, cache, failure, click and impression events to a listener. All
 * events share one map that is cleared and refilled before each report. Flags such as loading,
 * loaded, failed, active and ready-to-swap are read and set by an outside controller that can run
 * one view with its own auto refresh or several views it reloads itself. New parameters can be
 * queued and are applied just before the next load. An impression is sent at most once per
 * successful load, and only when the view and its parent are both visible.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider;
import com.almedex.applovinmax.featureprovider.FeatureFlags;
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as both the ad listener and the revenue listener of every view it creates, so
 * all load, display, click and revenue callbacks of the current view come back to this object.
 */
class Banner implements MaxAdRevenueListener, MaxAdViewAdListener {
    /**
     * Set to the elapsed realtime clock at each accepted load, so it marks when the current ad
     * arrived.
     */
    protected long lifeTime;
    /**
     * In multi-view mode a new UUID is made at each request, and in single-view mode at each load
     * result; every event map carries it as "id".
     */
    protected String UID = "not load yet";
    private final FadsUserReportingCommonAPI fadsUserReportingCommon;
    private FAdsParams fAdsParams;
    protected Context context;
    private final FAdsRevenuePaidEventUseCase revenuePaidEventUseCase;
    private final FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    protected boolean wasShown;
    private boolean readyToSwap;
    private boolean isBannerSwamped;
    private boolean active;
    private boolean isLoaded;
    private boolean isBannerLoading;
    private boolean isStartShowing;
    /**
     * Remembers whether adaptive mode is on, so a view recreated for a new ad unit gets the same
     * layout again.
     */
    private final AtomicBoolean isEnableAdaptiveBanner = new AtomicBoolean();
    private boolean isBannerFailed;
    /**
     * Reused for every event; each reporting method clears and refills this one instance before
     * logging it or passing it to the listener.
     */
    private final HashMap<String, String> map = new HashMap<>();
    private MaxAdView maxAdView;
    private FAdsApplovinMaxListener listener;

    /**
     * Queued parameters; checkIsNeedApplyNewParams applies them and resets this to null, so each
     * queued set is applied once.
     */
    private FAdsParams newFAdsParams = null;
    private FAdsBannerSize bannerSize;
    private FAdsRequestDelay requestDelay;

    /**
     * Only the first load result (success or failure) is stored through FAdsLogger; later results
     * skip it.
     */
    private boolean firstAnswer = true;
    /**
     * Both values are milliseconds and are replaced by setPrecacheDefault; getTimeLoad and
     * getTimeShow derive their timings from them.
     */
    private long TIME_FOR_REQUEST = 5 * 1000;
    private long TIME_FOR_SHOW = 15 * 1000;
    private long refreshTimeServer = 0;

    private String placement = null;
    private String analyticsTag = null;
    private String creativeId = null;
    private String adReviewCreativeId = "";

    private double adMaxRevenue = 0.0d;
    private String adMaxUnit = "";
    private String adMaxNetwork = "";
    private String adMaxDisplayName = "";
    private String adMaxRevenuePrecision = "";
    private String adMaxDspId = "";
    private String adMaxDspName = "";

    private int adMaxWidth = 0;
    private int adMaxHeight = 0;
    /**
     * Set true by an accepted load and cleared after the impression is sent or when a load fails;
     * this limits each load to at most one impression event.
     */
    private boolean isNeedSendImpression = false;

    /**
     * While true, load() does not apply queued parameters; the next load result, success or
     * failure, clears it.
     */
    private boolean isFadsParamsUpdatedOnActiveBanner = false;

    /**
     * When true, the view uses its own auto refresh.
     */
    private boolean isSingleBannerView = true;

    /**
     * The view is created and given its listeners before any layout work, so that
     * applyAdaptiveBannerParams and applyNormalBannerParams find a non-null view; adaptive layout
     * is used only when both the user flag and the config flag are enabled.
     */
    protected Banner(Activity context, FAdsParams fAdsParams, FadsUserReportingCommonAPI fadsUserReportingCommon, FAdsRevenuePaidEventUseCase revenuePaidEventUseCase, FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase, FeatureFlagProvider featureFlagProvider) {
        maxAdView = new MaxAdView(fAdsParams.getAdUnitBanner(), context);
        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);
        this.revenuePaidEventUseCase = revenuePaidEventUseCase;
        this.fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase;
        this.featureFlagProvider = featureFlagProvider;

        this.context = context;
        this.fAdsParams = fAdsParams;
        this.fadsUserReportingCommon = fadsUserReportingCommon;
        // The request delay is built from a 5000 ms base and the configured banner delay, and
        // readRequestDelay reports its current value.
        this.requestDelay = new FAdsRequestDelay(5 * 1000, fAdsParams.getBannerRequestDelay());
        this.bannerSize = fAdsParams.getfAdsBannerSize();
        setActive(true);
        setUpBannerLayerType(fAdsParams.isHardwareAcceleration());
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                && featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            applyAdaptiveBannerParams();
        } else {
            applyNormalBannerParams();
        }
        checkIsSequentialCachingEnabled(maxAdView);
    }

    /**
     * Returns without changes when the size or the view is null, so the adaptive flag then keeps
     * its previous value; otherwise it fills the parent's width at the configured pixel height.
     */
    private void applyAdaptiveBannerParams() {
        if (fAdsParams.getfAdsBannerSize() == null || maxAdView == null) return;
        isEnableAdaptiveBanner.set(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                fAdsParams.getfAdsBannerSize().getBannerHeightPx()
        );
        maxAdView.setLayoutParams(layoutParams);
        // This extra parameter tells the MAX SDK to serve an adaptive banner for this view.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        setUpBackgroundColorForAdaptiveBanner(maxAdView);
        FAdsUtils.writeLogs("create adaptive Banner ");
    }

    /**
     * Sets a transparent background and the configured height, and marks adaptive mode off; a
     * missing params object, size or view leaves everything unchanged.
     */
    private void applyNormalBannerParams() {
        if (fAdsParams == null || fAdsParams.getfAdsBannerSize() == null || maxAdView == null)
            return;
        isEnableAdaptiveBanner.set(false);
        maxAdView.setBackgroundColor(Color.TRANSPARENT);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                fAdsParams.getfAdsBannerSize().getBannerHeightPx()
        ));
        FAdsUtils.writeLogs("create default Banner ");
    }

    /**
     * Recreates the view only when the ad unit differs; the new view is not attached to any parent
     * yet, so checkAndSetAutoRefresh stops its auto refresh until it is placed in a visible
     * container.
     */
    private void checkAndSetAdUnitId(String adUnitId) {
        if (maxAdView != null && !maxAdView.getAdUnitId().equals(adUnitId)) {
            maxAdView.destroy();
            maxAdView = null;
            maxAdView = new MaxAdView(adUnitId, (Activity) context);
            checkAndSetAutoRefresh();
            maxAdView.setListener(this);
            maxAdView.setRevenueListener(this);
            setUpBannerLayerType(fAdsParams.hardwareAcceleration);
            // Adaptive layout is reapplied to the new view only while adaptive mode is on.
            if (isEnableAdaptiveBanner.get()) {
                applyAdaptiveBannerParams();
            }
            checkIsSequentialCachingEnabled(maxAdView);
        }
    }

    /**
     * fAdsParams is replaced first so that checkAndSetAdUnitId reads the new hardware acceleration
     * setting; a null size in the new params keeps the old size, and the request delay and both
     * timing values are always rebuilt from the new params.
     */
    private void checkIsNeedApplyNewParams() {
        if (newFAdsParams != null) {
            FAdsUtils.writeLogs("banner newFAdsParams: " + newFAdsParams);
            this.fAdsParams = newFAdsParams;
            if (newFAdsParams.getfAdsBannerSize() != null) {
                bannerSize = newFAdsParams.getfAdsBannerSize();
            }
            requestDelay = new FAdsRequestDelay(5 * 1000, newFAdsParams.getBannerRequestDelay());
            checkAndSetAdUnitId(newFAdsParams.getAdUnitBanner());
            setPrecacheDefault(newFAdsParams.getBannerDelayLoad(), newFAdsParams.getBannerShowTime());
            newFAdsParams = null;
        }
    }

    /**
     * When the sequential caching flag is on, the view gets the "disable_precache" extra
     * parameter; any exception from the flag check is logged and ignored.
     */
    private void checkIsSequentialCachingEnabled(MaxAdView maxAdView) {
        try {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                maxAdView.setExtraParameter("disable_precache", "true");
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("checkIsSequentialCachingEnabled error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The parent must be a FrameLayout; any other parent type makes the cast throw, which is
     * caught, so the method returns false and no impression is sent.
     */
    private boolean checkNeedShowImpression() {
        try {
            FrameLayout parentLayout = (FrameLayout) getParent();
            return getVisibility() == View.VISIBLE &&
                    parentLayout != null &&
                    parentLayout.getVisibility() == View.VISIBLE &&
                    isNeedSendImpression;
        } catch (Exception e) {
            FAdsUtils.writeLogs("checkNeedShowImpression error: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns true when the banner has failed and isSingleBannerView is false.
     */
    private boolean enableProtectionInCaseBannerFailed() {
        // Used in onAdLoaded to ignore a load callback that arrives after a failure while several
        // views are managed outside this class.
        return isBannerFailed && !isSingleBannerView;
    }

    /**
     * In multi-view mode a second onAdLoaded is ignored while isLoaded is still true; internalLoad
     * or setLoaded(false) resets it.
     */
    private boolean enableProtectionInCaseDoubleCallbackBannerLoaded() {
        return isLoaded && !isSingleBannerView;
    }

    private void generateUID() {
        UID = UUID.randomUUID().toString();
    }

    /**
     * Resets the shown, loaded and failed flags for the new request; does nothing when the view
     * has been destroyed.
     */
    private void internalLoad(String key, Object value) {
        if (maxAdView != null) {
            FAdsWaterfall.setBannerTimeWaterfall();
            wasShown = false;
            isLoaded = false;
            isBannerFailed = false;

            // Only in multi-view mode does each request get its own UID and an "ad_banner_request"
            // event; in single-view mode auto refresh makes requests, and the UID changes when a
            // result arrives.
            if (!isSingleBannerView) {
                generateUID();
                map.clear();
                map.put("id", UID);
                map.put("connection", FAdsConnectivity.getConnectionName(context, false));
                map.put("adUnit", maxAdView.getAdUnitId());
                if (listener != null) {
                    listener.FAdsEvent("ad_banner_request", map, EventLevel.IMPORTANT.level());
                }
            }
            FAdsUtils.writeLogs("banner requested", map);
            // A null key skips the local extra parameter, and the value is then ignored.
            if (key != null) {
                FAdsUtils.writeLogs("banner keywords: " + key + " ," + "/ " + value);
                maxAdView.setLocalExtraParameter(key, value);
            }
            maxAdView.loadAd();
        }
    }

    private void loadBanner(String key, Object value) {
        internalLoad(key, value);
    }

    /**
     * Called after an accepted load and on each setVisibility call; if the ad loaded while hidden,
     * the flag stays set and the impression goes out once the view and its parent become visible.
     */
    private void onImpression() {
        if (checkNeedShowImpression()) {
            // The helper returns the revenue as a string; the "revenue" key is added only when
            // that string is non-empty.
            String revenue = FAdsUtils.sendImpressionData(listener, adMaxRevenue, adMaxUnit, adMaxNetwork);
            map.clear();
            map.put("network", adMaxNetwork != null ? adMaxNetwork : "");
            if (!TextUtils.isEmpty(revenue)) {
                map.put("revenue", revenue);
            }
            map.put("id", UID);
            map.put("connection", FAdsConnectivity.getConnectionName(context, false));
            if (maxAdView != null) {
                map.put("adUnit", maxAdView.getAdUnitId());
            }
            map.put("width", adMaxWidth + "");
            map.put("height", adMaxHeight + "");
            map.put("placement", getPlacement() != null ? getPlacement() : "");
            map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
            if (!TextUtils.isEmpty(creativeId)) {
                map.put("creative_id", creativeId);
            }
            map.put("precision", adMaxRevenuePrecision);
            map.put("dsp_id", adMaxDspId);
            map.put("dsp_name", adMaxDspName);
            setUpAdReviewCreativeId(map);
            if (fadsUserReportingCommon != null) {
                // Revenue is stored together with a map built from the same network, unit, format
                // label and precision values as the event.
                fadsUserReportingCommon.storeRevenue(revenue, FAdsImpressionManager.Companion.fetchMapFromImpressionData(adMaxNetwork, adMaxUnit, adMaxDisplayName, revenue, adMaxRevenuePrecision));
            }
            if (listener != null) {
                listener.FAdsEvent("ad_banner_impression", map, EventLevel.IMPORTANT.level());
            }
            fAdsCustomAdImpressionUseCase.invoke(
                    adMaxNetwork,
                    adMaxUnit,
                    adMaxDisplayName,
                    revenue,
                    adMaxRevenuePrecision,
                    listener,
                    featureFlagProvider
            );
            // Cleared last so that later visibility changes do not send this load's impression
            // again.
            isNeedSendImpression = false;
        }
    }

    private void setUpAdReviewCreativeId(HashMap<String, String> map) {
        if (!TextUtils.isEmpty(adReviewCreativeId)) {
            map.put("creative_id_ext", adReviewCreativeId);
        }
    }

    /**
     * A configured color of 0 gives a transparent background; any other value is split by
     * getARGBFromHex, and the four results are passed in order as alpha, red, green and blue; any
     * error is logged and the background is left as it was.
     */
    private void setUpBackgroundColorForAdaptiveBanner(MaxAdView view) {
        try {
            int backgroundColor = fAdsParams.getFadsApplyBannerBackground();
            int[] argb = FAdsUtils.getARGBFromHex(backgroundColor);
            view.setBackgroundColor(backgroundColor != 0 ? Color.argb(argb[0], argb[1], argb[2], argb[3]) : Color.TRANSPARENT);
        } catch (Throwable throwable) {
            FAdsUtils.writeLogs("create adaptive Banner error BG: " + throwable.getLocalizedMessage());
        }
    }

    /**
     * Only a true flag changes the layer type; false leaves the view's current layer type as it
     * is.
     */
    private void setUpBannerLayerType(boolean isHardwareAcceleration) {
        try {
            if (isHardwareAcceleration && maxAdView != null) {
                maxAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("setUpBannerLayerType error: " + e.getLocalizedMessage());
        }
    }

    private void setUpCreativeId(HashMap<String, String> map) {
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
    }

    /**
     * Auto refresh runs only when the view is attached to a visible FrameLayout and single-view
     * mode is on; a hidden parent, no parent, or multi-view mode stops it, so in multi-view mode
     * new ads come only from load() calls.
     */
    void checkAndSetAutoRefresh() {
        try {
            if (getParent() != null && maxAdView != null) {
                if (((FrameLayout) getParent()).getVisibility() == View.VISIBLE) {
                    if (isSingleBannerView) {
                        maxAdView.startAutoRefresh();
                    } else {
                        maxAdView.stopAutoRefresh();
                    }
                } else {
                    maxAdView.stopAutoRefresh();
                }
            } else if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("checkAndSetAutoRefresh error: " + e.getLocalizedMessage());
        }
    }

    /**
     * After this, getParent returns null, getVisibility returns GONE and getChildCount returns 0;
     * a later checkAndSetAdUnitId does nothing because the view is null.
     */
    final void destroy() {
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = null;
    }

    /**
     * Compares the lifecycle flags, timings, UID, listener, params, size, delay, placement, tag,
     * creative id and view; the stored ad metrics, the single-view flag and the impression flag
     * are not compared, and the result changes as the state changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Banner banner = (Banner) o;

        if (lifeTime != banner.lifeTime) return false;
        if (wasShown != banner.wasShown) return false;
        if (readyToSwap != banner.readyToSwap) return false;
        if (isBannerSwamped != banner.isBannerSwamped) return false;
        if (active != banner.active) return false;
        if (isLoaded != banner.isLoaded) return false;
        if (isBannerLoading != banner.isBannerLoading) return false;
        if (isStartShowing != banner.isStartShowing) return false;
        if (isEnableAdaptiveBanner.get() != banner.isEnableAdaptiveBanner.get()) return false;
        if (isBannerFailed != banner.isBannerFailed) return false;
        if (firstAnswer != banner.firstAnswer) return false;
        if (TIME_FOR_REQUEST != banner.TIME_FOR_REQUEST) return false;
        if (TIME_FOR_SHOW != banner.TIME_FOR_SHOW) return false;
        if (refreshTimeServer != banner.refreshTimeServer) return false;
        if (!UID.equals(banner.UID)) return false;
        if (!(listener != null ? listener.equals(banner.listener) : banner.listener == null))
            return false;
        if (!(fAdsParams != null ? fAdsParams.equals(banner.fAdsParams) : banner.fAdsParams == null))
            return false;
        if (!(newFAdsParams != null ? newFAdsParams.equals(banner.newFAdsParams) : banner.newFAdsParams == null))
            return false;
        if (!(bannerSize != null ? bannerSize.equals(banner.bannerSize) : banner.bannerSize == null))
            return false;
        if (!(requestDelay != null ? requestDelay.equals(banner.requestDelay) : banner.requestDelay == null))
            return false;
        if (!(placement != null ? placement.equals(banner.placement) : banner.placement == null))
            return false;
        if (!(analyticsTag != null ? analyticsTag.equals(banner.analyticsTag) : banner.analyticsTag == null))
            return false;
        if (!(creativeId != null ? creativeId.equals(banner.creativeId) : banner.creativeId == null))
            return false;
        return maxAdView != null ? maxAdView.equals(banner.maxAdView) : banner.maxAdView == null;
    }

    protected void forceCheckParams() {
        checkIsNeedApplyNewParams();
    }

    /**
     * May return null after destroy, and returns a different view after a change of ad unit, so
     * callers need to read it again after parameters are applied.
     */
    MaxAdView geView() {
        return maxAdView;
    }

    String getAnalyticsTag() {
        return analyticsTag;
    }

    int getBannerHeightPx() {
        // WRAP_CONTENT is returned when no size is known.
        return bannerSize != null ? bannerSize.getBannerHeightPx() : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    int getBannerWidthPx() {
        // MATCH_PARENT is returned when no size is known.
        return bannerSize != null ? bannerSize.getBannerWidthPx() : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    int getChildCount() {
        return maxAdView == null ? 0 : maxAdView.getChildCount();
    }

    boolean getIsBannerLoading() {
        return isBannerLoading;
    }

    boolean getIsBannerShowing() {
        return isStartShowing;
    }

    ViewGroup.LayoutParams getLayoutParams() {
        return maxAdView.getLayoutParams();
    }

    ViewParent getParent() {
        return maxAdView == null ? null : maxAdView.getParent();
    }

    String getPlacement() {
        return placement;
    }

    /**
     * The load time is the request time plus the show time minus the configured show time; with
     * the defaults 5000 + 15000 - 15000 = 5000, with a server refresh of 30000 it is 5000 + 30000
     * - 15000 = 20000, and a negative result such as 5000 + 5000 - 15000 falls back to 5000.
     */
    long getTimeLoad() {
        long timeLoad = TIME_FOR_REQUEST + getTimeShow() - TIME_FOR_SHOW;
        if (timeLoad < 0) {
            timeLoad = TIME_FOR_REQUEST;
        }
        FAdsUtils.writeLogs("banner getTimeLoad: " + timeLoad);
        return timeLoad;
    }

    /**
     * The server refresh time replaces the configured show time only when the params allow it and
     * the value lies between 5000 and 120000 ms inclusive; for example 4000 or 150000 keeps
     * TIME_FOR_SHOW.
     */
    long getTimeShow() {
        long showTime = TIME_FOR_SHOW;
        if (fAdsParams.isBannerShowTimeExt() && refreshTimeServer >= 5000 && refreshTimeServer <= 120000) {
            showTime = refreshTimeServer;
        }
        FAdsUtils.writeLogs("banner getTimeShow: " + showTime);
        return showTime;
    }

    int getVisibility() {
        return maxAdView == null ? View.GONE : maxAdView.getVisibility();
    }

    /**
     * Hashes the same fields that equals compares; long values are folded by XOR of their high and
     * low 32 bits, as the standard Long hash does.
     */
    @Override
    public int hashCode() {
        int result = UID.hashCode();
        result = 31 * result + (int) (lifeTime ^ (lifeTime >>> 32));
        result = 31 * result + (wasShown ? 1 : 0);
        result = 31 * result + (readyToSwap ? 1 : 0);
        result = 31 * result + (isBannerSwamped ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (isLoaded ? 1 : 0);
        result = 31 * result + (isBannerLoading ? 1 : 0);
        result = 31 * result + (isStartShowing ? 1 : 0);
        result = 31 * result + (isEnableAdaptiveBanner.get() ? 1 : 0);
        result = 31 * result + (isBannerFailed ? 1 : 0);
        result = 31 * result + (listener != null ? listener.hashCode() : 0);
        result = 31 * result + (fAdsParams != null ? fAdsParams.hashCode() : 0);
        result = 31 * result + (newFAdsParams != null ? newFAdsParams.hashCode() : 0);
        result = 31 * result + (bannerSize != null ? bannerSize.hashCode() : 0);
        result = 31 * result + (requestDelay != null ? requestDelay.hashCode() : 0);
        result = 31 * result + (firstAnswer ? 1 : 0);
        result = 31 * result + (int) (TIME_FOR_REQUEST ^ (TIME_FOR_REQUEST >>> 32));
        result = 31 * result + (int) (TIME_FOR_SHOW ^ (TIME_FOR_SHOW >>> 32));
        result = 31 * result + (int) (refreshTimeServer ^ (refreshTimeServer >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (analyticsTag != null ? analyticsTag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        result = 31 * result + (maxAdView != null ? maxAdView.hashCode() : 0);
        return result;
    }

    public boolean isActive() {
        return active;
    }

    boolean isBannerSwamped() {
        return isBannerSwamped;
    }

    boolean isEnabledAdaptiveBanner() {
        return isEnableAdaptiveBanner.get();
    }

    boolean isLoaded() {
        return isLoaded;
    }

    boolean isReadyToSwap() {
        return readyToSwap;
    }

    /**
     * Marks the banner as loading and active and clears the swapped state before the request;
     * queued params are applied first unless they were queued for an active banner.
     */
    public void load(String key, Object value) {
        isBannerLoading = true;
        isBannerSwamped = false;
        setActive(true);
        if (!isFadsParamsUpdatedOnActiveBanner) {
            checkIsNeedApplyNewParams();
        }
        loadBanner(key, value);
    }

    /**
     * Refreshes unit, network, creative, precision and DSP details from the clicked ad, so the
     * click event describes that ad even if other callbacks have not updated them.
     */
    @Override
    public final void onAdClicked(MaxAd ad) {
        adMaxUnit = ad.getAdUnitId();
        adMaxNetwork = ad.getNetworkName();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adMaxRevenuePrecision = ad.getRevenuePrecision();
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() : "";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() : "";

        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("network", adMaxNetwork);
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() != null ? getPlacement() : "");
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        setUpAdReviewCreativeId(map);
        FAdsUtils.writeLogs("banner clicked", map);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_click", map, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        FAdsUtils.writeLogs("banner " + UID + " collapsed");
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        FAdsUtils.writeLogs("banner " + UID + " onAdDisplayFailed: " + error);
    }

    /**
     * Stores creative, revenue, network and unit from the displayed ad for the next impression
     * report.
     */
    @Override
    public final void onAdDisplayed(MaxAd ad) {
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxRevenue = ad.getRevenue();
        adMaxNetwork = ad.getNetworkName();
        adMaxUnit = ad.getAdUnitId();
        FAdsUtils.writeLogs("banner " + UID + " onAdDisplayed");
    }

    @Override
    public final void onAdExpanded(MaxAd ad) {
        FAdsUtils.writeLogs("banner " + UID + " expanded");
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        FAdsUtils.writeLogs("banner " + UID + " onAdHidden");
    }

    void onBannerSwamped() {
        isBannerSwamped = true;
    }

    /**
     * Empty hook that runs as the last step of onAdLoadFailed.
     */
    void onFailed() {
    }

    /**
     * A failure clears the pending impression and the params-on-active flag, so queued params
     * apply on the next load.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        isFadsParamsUpdatedOnActiveBanner = false;
        isBannerFailed = true;
        isNeedSendImpression = false;
        if (isSingleBannerView) {
            generateUID();
        }
        isBannerLoading = false;
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("error", FAdsUtils.getMaxErrorMessage(error.getMessage()));
        map.put("error_code", String.valueOf(error.getCode()));
        map.put("adUnit", adUnitId);
        // Adds latency details from the failed waterfall to the map before it is logged and
        // reported.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), map);
        FAdsUtils.writeLogs("banner failed to load.", map);
        FAdsWaterfall.printWaterfallInfo(error);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_failed", map, EventLevel.DEFAULT.level());
        }
        FAdsWaterfall.calculateBannerTimeWaterfall(context, false, error.toString());
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "0");
        }
        // Rechecks auto refresh after the failure, so it follows the current parent visibility and
        // mode.
        this.checkAndSetAutoRefresh();
        FAdsWaterfall.setBannerTimeWaterfall();
        onFailed();
    }

    /**
     * Empty hook that runs after the cached event and before the first-result log and delay reset
     * in onAdLoaded.
     */
    void onLoad() {
    }

    /**
     * Ad details are recorded before the protection checks, so even an ignored callback overwrites
     * the stored metrics.
     */
    @Override
    public final void onAdLoaded(MaxAd ad) {
        isFadsParamsUpdatedOnActiveBanner = false;
        adMaxRevenue = ad.getRevenue();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxWidth = ad.getSize().getWidth();
        adMaxHeight = ad.getSize().getHeight();
        adMaxUnit = ad.getAdUnitId();
        adMaxNetwork = ad.getNetworkName();
        adMaxDisplayName = ad.getFormat().getLabel();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adMaxRevenuePrecision = ad.getRevenuePrecision();
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() : "";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() : "";
        if (enableProtectionInCaseBannerFailed()) {
            return;
        }
        if (enableProtectionInCaseDoubleCallbackBannerLoaded()) {
            return;
        }
        // From here the load is accepted: an impression becomes pending and, in single-view mode,
        // the ad gets a fresh UID.
        isNeedSendImpression = true;
        if (isSingleBannerView) {
            generateUID();
        }
        isLoaded = true;
        isBannerLoading = false;
        map.clear();
        map.put("network", adMaxNetwork);
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("adUnit", adMaxUnit);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), map);
        setUpCreativeId(map);
        setUpAdReviewCreativeId(map);
        FAdsUtils.writeLogs("banner loaded", map);
        FAdsWaterfall.printWaterfallInfo(ad);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_cached", map, EventLevel.DEFAULT.level());
        }
        FAdsWaterfall.calculateBannerTimeWaterfall(context, true, null);
        // Marks when the ad was accepted, using the clock that keeps running while the device
        // sleeps.
        lifeTime = SystemClock.elapsedRealtime();
        onLoad();
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "1");
        }
        // A successful load resets the request delay, so later reads of readRequestDelay reflect
        // that.
        requestDelay.resetDelay();
        checkAndSetAutoRefresh();
        FAdsWaterfall.setBannerTimeWaterfall();
        // Runs last and reuses the shared map, sending the impression now only if the view and its
        // parent are visible.
        onImpression();
    }

    /**
     * Updates the review creative id before passing the ad to the revenue use case together with
     * the current params.
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePaidEventUseCase.invoke(ad, listener, AdFormat.BANNER, fAdsParams);
        FAdsUtils.writeLogs("banner " + UID + " onAdRevenuePaid: " + ad.getRevenue());
    }

    protected FAdsParams readFAdsParams() {
        return fAdsParams;
    }

    /**
     * Falls back to 5000 ms when no delay object exists.
     */
    long readRequestDelay() {
        return this.requestDelay != null ? this.requestDelay.getDelay() : 5 * 1000;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    void setAnalyticsTag(String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    /**
     * Queues params that are applied by the next load() or by forceCheckParams.
     */
    void setFadsParamsUpdated(FAdsParams newFAdsParams) {
        this.newFAdsParams = newFAdsParams;
    }

    /**
     * Queues params but stops the next load() from applying them until a load result clears the
     * flag; forceCheckParams applies them at any time.
     */
    protected void setFadsParamsUpdatedActiveBanner(FAdsParams fAdsParams) {
        this.isFadsParamsUpdatedOnActiveBanner = true;
        this.newFAdsParams = fAdsParams;
    }

    void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    /**
     * Applies params at once instead of queuing them; unlike the queued path it keeps the current
     * request delay and timing values.
     */
    void setNewFAdsParams(FAdsParams newFAdsParams) {
        this.fAdsParams = newFAdsParams;
        FAdsUtils.writeLogs("banner newFAdsParams: " + newFAdsParams);
        if (this.fAdsParams.getfAdsBannerSize() != null) {
            bannerSize = this.fAdsParams.getfAdsBannerSize();
        }
        checkAndSetAdUnitId(this.fAdsParams.getAdUnitBanner());
    }

    void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Both values are in milliseconds and feed getTimeLoad and getTimeShow.
     */
    void setPrecacheDefault(long TIME_FOR_REQUEST, long TIME_FOR_SHOW) {
        this.TIME_FOR_REQUEST = TIME_FOR_REQUEST;
        this.TIME_FOR_SHOW = TIME_FOR_SHOW;
    }

    protected void setReadyToSwap(boolean readyToSwap) {
        this.readyToSwap = readyToSwap;
    }

    /**
     * Recomputes auto refresh at once, because the mode decides whether the view refreshes itself.
     */
    protected void setSingleBannerView(boolean isSingleBannerView) {
        this.isSingleBannerView = isSingleBannerView;
        this.checkAndSetAutoRefresh();
    }

    /**
     * Hiding stops auto refresh, but showing does not restart it here; after any change a pending
     * impression is sent if the view and its parent are now visible.
     */
    void setVisibility(int visibility) {
        if (maxAdView != null) {
            maxAdView.setVisibility(visibility);

            if (visibility != View.VISIBLE) {
                maxAdView.stopAutoRefresh();
            }

            onImpression();
        }
    }

    void startShowing(boolean start) {
        isStartShowing = start;
    }
}
