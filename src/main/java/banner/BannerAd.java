/*
 * Wraps one MaxAdView banner, drives its load requests and reports its lifecycle to the listener
 * as analytics events. loadBanner first applies any pending config or ad unit, which may rebuild
 * the view, and then startRequest sends a pending skip event before requestBanner resets state and
 * calls loadAd. The SDK then calls back into onAdLoaded or onAdLoadFailed, which copy ad metadata
 * into fields, send cached or failed events and run the subclass hooks. The impression event comes
 * from trackImpression, reached from onAdLoaded, applyVisibility or unhideIfNeeded, and it fires
 * only while needSendImpression is set and the view and its parent are visible. eventParams is one
 * shared map that each step clears and refills, so an event carries only what the latest step put
 * in it.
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
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.lanbezo.applovinmax.AdEventParamsBuilder;
import usecase.FAdsAdjustEvents;
import com.lanbezo.applovinmax.AppLovinSdkWrapper;
import com.lanbezo.applovinmax.ExtensionsKt;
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

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import b.FAdsBannerSize;
import c.BannerAdKeyBuilder;
import c.FAdsBannerListener;
import events.AdLoadFailureInfo;
import features.Feature;
import features.FeatureChecker;
import jaldavik.JaldaVikProtectionManager;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import logging.Logger;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsBannerClickHandlerUseCase;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;

/**
 * Registers itself as both the ad listener and the revenue listener on every MaxAdView it builds,
 * so all SDK callbacks for the current view land here. Subclasses supply the two abstract hooks,
 * which run near the end of the failure and load callbacks.
 */
public abstract class BannerAd implements MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * Latest ad handed over by an SDK callback. It is cleared at each request, on load failure, on
     * display failure and by destroyAdView, and the "flags" event parameter is only built while it
     * is set.
     */
    public MaxAd currentAd;
    /**
     * Waterfall of the last loaded ad; hasGoogleNetworkLoaded scans it at impression time when a
     * pendingLoadCallback is registered.
     */
    public MaxAdWaterfallInfo currentWaterfall;
    /**
     * Called at every impression with whether a loaded response came from the Google adapters;
     * setPendingLoadCallback returns the last such result.
     */
    public ValueAction pendingLoadCallback;
    /**
     * Called at every impression with the remapped network name; setPendingFlagCallback returns
     * the last such name.
     */
    public ValueAction pendingFlagCallback;
    /**
     * elapsedRealtime taken when a load is accepted in onAdLoaded.
     */
    public long lifeTime;
    /**
     * Reset to false at every request that has a view.
     */
    public boolean wasShown;
    public boolean readyToSwap;
    /**
     * Set by markSwamped and cleared again by loadBanner.
     */
    public boolean isBannerSwamped;
    public boolean active;
    /**
     * Cleared at each request and set only when onAdLoaded accepts a load.
     */
    public boolean isLoaded;
    /**
     * Run right after loadAd is issued and again at the end of onAdLoadFailed; onAdLoaded does not
     * run it.
     */
    public Function0 loadCallback;
    /**
     * True from loadBanner until a load is accepted or a failure arrives.
     */
    public boolean isBannerLoading;
    /**
     * Run by onAdLoaded only for loads that pass the refresh-disabled checks.
     */
    public Function0 impressionCallback;
    public boolean isStartShowing;
    /**
     * Set by onAdLoadFailed and cleared at each request; with refresh disabled it makes later
     * loads be dropped.
     */
    public boolean isBannerFailed;
    /**
     * True when the content URL feature is on and at least one content URL value was built;
     * reported inside "flags" and reset after an impression or a failure.
     */
    public boolean isContentUrlProduced;
    public FAdsApplovinMaxListener listener;
    /**
     * Orientation captured at request time; null after an impression or a failure, and passed as
     * is to the flags builder.
     */
    public Boolean requestLandscape;
    /**
     * Formatted revenue produced by sendImpressionData at load and again at impression.
     */
    public String revenueText;
    /**
     * Ad unit to switch to on the next loadBanner; it wins over the unit chosen from pending
     * params because it is applied after them.
     */
    public String pendingUnit;
    /**
     * Holds this text until the first regeneration. With refresh disabled a new random UUID is
     * made at each request, and with refresh enabled at each accepted load and each failure.
     */
    public String uid = "not load yet";
    /**
     * Set by applyAdaptiveFAdsBannerSize and cleared by applyDefaultBanner. requestBanner reapplies
     * the adaptive size only while it is set.
     */
    public final AtomicBoolean isEnableAdaptiveBanner = new AtomicBoolean();
    /**
     * Shared by every event builder below; each one clears it before filling it, so values never
     * carry over between events.
     */
    public final HashMap eventParams = new HashMap<>();
    /**
     * Config waiting to be swapped in by applyNewParams on the next load or by applyPendingParams.
     */
    public FAdsParams pendingPackage = null;
    /**
     * Cleared after the first load or failure answer.
     */
    public boolean firstAnswer = true;
    /**
     * Within this class it is read only by equals, hashCode and toString.
     */
    public long refreshTimeServer = 0L;
    public String placement = null;
    public String tag = null;
    public String creativeId = null;
    /**
     * Empty string rather than null when the ad has no review creative id, so TextUtils.isEmpty
     * checks skip it.
     */
    public String adReviewCreativeId = "";
    public double revenue = 0.0;
    /**
     * Metadata fields from here down to impressionNetwork are overwritten from each MaxAd that
     * reaches onAdLoaded, onAdDisplayed, onAdClicked, onAdCollapsed or onAdExpanded.
     */
    public String adUnitId = "";
    public String networkName = "";
    public String networkLabel = "";
    public String formatLabel = "";
    public String revenuePrecision = "";
    public String dspId = "";
    public String dspName = "";
    public String waterfallName = "";
    public String networkPlacement = "";
    public String waterfallTestName = "";
    public String impressionNetwork = "";
    /**
     * Size of the loaded ad; the impression event falls back to it when the config has no main
     * banner size.
     */
    public int adMaxWidth = 0;
    public int adMaxHeight = 0;
    /**
     * Gate for the impression event: set when a load is accepted and cleared after the impression
     * is sent or on failure, so one load yields at most one impression.
     */
    public boolean needSendImpression = false;
    /**
     * Set when applyVisibility is blocked because the banner is hidden by size, and cleared at the
     * next request after sendSkipImpressionIfNeeded has read it.
     */
    public boolean isSkipPending = false;
    /**
     * Only ever cleared in this class; while a subclass keeps it true, loadBanner leaves
     * pendingPackage unapplied.
     */
    public boolean isCurrentlyLoading = false;
    /**
     * Controls auto refresh and also when the uid changes and whether late loads are dropped.
     */
    public boolean isRefreshEnabled = true;
    /**
     * While true getVisibility reports GONE and applyVisibility refuses to show the view.
     */
    public boolean isHiddenByLoadedSize = false;
    public boolean isGoogleBannerLoaded = false;
    /**
     * Passed to the key builders so this banner's entry can be told apart in the waterfall state
     * keys.
     */
    public String uidSuffix = "";
    public String revenueSuffix = "";
    /**
     * Width and height requested at the last request, -1 when unknown; onAdLoaded compares the
     * width with the current container size.
     */
    public int loadedWidth = -1;
    public int loadedHeight = -1;
    /**
     * Null after destroyAdView; replaced by a new instance whenever changeAdUnit switches units.
     */
    public MaxAdView maxAdView;
    public final FAdsRevenueResolverUseCase adHandler;
    public final FAdsImpressionUseCase revenueTracker;
    public final FeatureChecker flags;
    public Context context;
    public FAdsParams adPackage;
    public final FadsUserReportingCommonAPI statsSink;
    public BackgroundTimeTrackingUseCase eventTracker;
    public FAdsBannerClickHandlerUseCase placementTracker;
    public FAdsBannerListener cacheCallback;
    public FAdsAdParamsProvider adInfoProvider;
    /**
     * getTimeoutMillis draws successive values from it, and a successful load resets its index.
     */
    public IntervalSequence timeoutTimer;
    /**
     * Maps ad units when the click treatment feature is on, and counts impressions and clicks for
     * matching units.
     */
    public JaldaVikProtectionManager unitResolver;
    public FAdsBannerSize adaptiveSize;
    /**
     * Only the second constructor sets it; when the floor feature is on and it is non-empty, it
     * replaces the configured banner unit.
     */
    public String cascadeFloorUnit;
    public final AdLoadFailureInfo errorHandler;

    /**
     * The view is built first because setUpLayerType, the sizing methods, checkSequentialCaching
     * and updateAutoRetries each do nothing without it. Adaptive sizing is chosen only when both
     * the user and the config adaptive flags are on.
     */
    public BannerAd(Activity activity, FAdsParams config, FadsUserReportingCommonAPI sender, FAdsRevenueResolverUseCase handler, FAdsImpressionUseCase uniqueAppsFlyerTracker, FeatureChecker flags, BackgroundTimeTrackingUseCase eventTracker, FAdsBannerListener cacheCallback, FAdsAdParamsProvider adjustTracker, JaldaVikProtectionManager adUnitIdDecoder, AdLoadFailureInfo errorHandler, FAdsBannerClickHandlerUseCase placementTracker) {
        boolean adaptiveBanner = false;
        if (flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            adaptiveBanner = true;
        }
        // With click treatment on, the configured unit goes through unitResolver before the view
        // is built; otherwise it is used as given.
        if (flags.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            this.maxAdView = new MaxAdView(adUnitIdDecoder.resolveAdUnit(config.getAdUnitBanner()), AppLovinSdkWrapper.Companion.createAdViewConfiguration(adaptiveBanner));
        } else {
            this.maxAdView = new MaxAdView(config.getAdUnitBanner(), AppLovinSdkWrapper.Companion.createAdViewConfiguration(adaptiveBanner));
        }
        this.maxAdView.setListener(this);
        this.maxAdView.setRevenueListener(this);
        this.adHandler = handler;
        this.revenueTracker = uniqueAppsFlyerTracker;
        this.flags = flags;
        this.context = activity;
        this.adPackage = config;
        this.statsSink = sender;
        this.eventTracker = eventTracker;
        this.placementTracker = placementTracker;
        this.cacheCallback = cacheCallback;
        this.adInfoProvider = adjustTracker;
        // Timeouts are based on 5000 ms and the config's banner times, and applyNewParams rebuilds
        // this sequence when new params arrive.
        this.timeoutTimer = new IntervalSequence(5000L, config.getBannerTimes());
        this.unitResolver = adUnitIdDecoder;
        this.adaptiveSize = config.getFAdsBannerSize();
        this.errorHandler = errorHandler;
        setActive(true);
        setUpLayerType(config.isHardwareAcceleration());
        // Adaptive sizing sets isEnableAdaptiveBanner and default sizing clears it, which decides
        // whether requestBanner resizes again later.
        if (adaptiveBanner) {
            applyAdaptiveBannerSize();
        } else {
            applyDefaultBanner();
        }
        checkSequentialCaching();
        updateAutoRetries();
    }

    /**
     * Same setup as the first constructor, except that the cascade floor unit can replace the
     * configured banner unit. For example, with the floor flag on and floor unit "F", the view is
     * built for "F"; with the flag off or an empty floor unit, it is built for the config's unit.
     */
    public BannerAd(Activity activity, FAdsParams config, FadsUserReportingCommonAPI sender, FAdsRevenueResolverUseCase handler, FAdsImpressionUseCase uniqueAppsFlyerTracker, FeatureChecker flags, BackgroundTimeTrackingUseCase eventTracker, FAdsBannerListener cacheCallback, FAdsAdParamsProvider adjustTracker, JaldaVikProtectionManager adUnitIdDecoder, String cascadeFloorUnit, AdLoadFailureInfo errorHandler, FAdsBannerClickHandlerUseCase placementTracker) {
        boolean adaptiveBanner = false;
        boolean isCascadeFloorEnabled = isCascadeFloorEnabled(flags, cascadeFloorUnit);
        if (flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            adaptiveBanner = true;
        }
        if (flags.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            // resolveAdUnit decides whether the floor unit or the banner unit goes through
            // unitResolver.
            this.maxAdView = new MaxAdView(resolveAdUnit(isCascadeFloorEnabled, cascadeFloorUnit, config.getAdUnitBanner(), adUnitIdDecoder), AppLovinSdkWrapper.Companion.createAdViewConfiguration(adaptiveBanner));
        } else {
            this.maxAdView = new MaxAdView(isCascadeFloorEnabled ? cascadeFloorUnit : config.getAdUnitBanner(), AppLovinSdkWrapper.Companion.createAdViewConfiguration(adaptiveBanner));
        }
        this.maxAdView.setListener(this);
        this.maxAdView.setRevenueListener(this);
        this.adHandler = handler;
        this.revenueTracker = uniqueAppsFlyerTracker;
        this.flags = flags;
        this.context = activity;
        this.adPackage = config;
        this.statsSink = sender;
        this.eventTracker = eventTracker;
        this.placementTracker = placementTracker;
        this.cacheCallback = cacheCallback;
        this.adInfoProvider = adjustTracker;
        this.timeoutTimer = new IntervalSequence(5000L, config.getBannerTimes());
        this.unitResolver = adUnitIdDecoder;
        this.adaptiveSize = config.getFAdsBannerSize();
        // Kept so reloadAdUnit can pick the unit by the same rules when new params arrive.
        this.cascadeFloorUnit = cascadeFloorUnit;
        this.errorHandler = errorHandler;
        setActive(true);
        setUpLayerType(config.isHardwareAcceleration());
        if (adaptiveBanner) {
            applyAdaptiveBannerSize();
        } else {
            applyDefaultBanner();
        }
        checkSequentialCaching();
        updateAutoRetries();
    }

    /**
     * Returns true only when getVisibility is VISIBLE (never true while hidden by size or with no
     * view), a parent exists and is visible, and an impression is still owed. A parent that is not
     * a FrameLayout makes the cast throw; the exception is logged and the result is false.
     */
    public boolean checkNeedShowImpression() {
        try {
            FrameLayout layout = (FrameLayout) getParentView();
            if (getVisibility() != View.VISIBLE || layout == null || layout.getVisibility() != View.VISIBLE || !this.needSendImpression) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.Default.printLog("checkNeedShowImpression error: %s ", new Object[]{e.getLocalizedMessage()});
            return false;
        }
    }

    //доп логика после показа баннера
    public void onImpressionHook() {
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * Drops the view and both pending callbacks; afterwards getChildCount returns 0 and
     * getVisibility reports GONE.
     */
    public final void destroyAdView() {
        MaxAdView view = this.maxAdView;
        if (view != null) {
            view.destroy();
        }
        this.pendingLoadCallback = null;
        this.pendingFlagCallback = null;
        this.maxAdView = null;
        this.currentAd = null;
        this.currentWaterfall = null;
    }

    /**
     * Needs both the feature flag and a non-empty unit; for example a null or "" floor unit gives
     * false even with the flag on.
     */
    public final boolean isCascadeFloorEnabled(FeatureChecker flags, String cascadeFloorUnit) {
        return flags.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR) && !TextUtils.isEmpty(cascadeFloorUnit);
    }

    /**
     * Returns 0 when there is no view instead of asking a null view.
     */
    public int getChildCount() {
        MaxAdView maxAdView = this.maxAdView;
        if (maxAdView == null) {
            return 0;
        }
        return maxAdView.getChildCount();
    }

    public void setLoaded(boolean loaded) {
        this.isLoaded = loaded;
    }

    /**
     * Prefers the secondary size and falls back to the main size; it returns null when the config
     * has neither.
     */
    public final FAdsBannerSize getAdaptiveSize() {
        FAdsBannerSize prefSize = this.adPackage.getSecondaryBannerSize();
        if (prefSize != null) {
            return prefSize;
        }
        return this.adPackage.getFAdsBannerSize();
    }

    /**
     * Order matters here. Pending params are applied first and may rebuild the view for a new
     * unit, then pendingUnit may switch the unit again, and only then is the request sent.
     */
    public void loadBanner(String extraKey, Object extraValue) {
        this.isBannerLoading = true;
        this.isBannerSwamped = false;
        setActive(true);
        if (!this.isCurrentlyLoading) {
            applyNewParams();
        }
        if (this.pendingUnit != null) {
            changeAdUnit(this.pendingUnit);
            this.pendingUnit = null;
        }
        startRequest(extraKey, extraValue);
    }

    /**
     * The skip event must go out before requestBanner, because requestBanner clears currentAd and
     * isSkipPending, which the skip event reads.
     */
    public final void startRequest(String extraKey, Object extraValue) {
        sendSkipImpressionIfNeeded();
        requestBanner(extraKey, extraValue);
    }

    /**
     * Records the size that was asked for, not the size the ad came back with; with no size in the
     * config both values stay at -1.
     */
    private void updateLoadedSize() {
        FAdsBannerSize size = getAdaptiveSize();
        if (size != null) {
            this.loadedWidth = size.getWidth();
            this.loadedHeight = size.getHeight();
        }
    }

    /**
     * Sends ad_banner_skip only when the feature is on and the previous banner was hidden by size,
     * still owed an impression and had a visibility change blocked. isSkipPending is cleared
     * before sending so one blocked banner yields one skip event.
     */
    private void sendSkipImpressionIfNeeded() {
        if (!this.flags.isEnabled(Feature.BANNER_IMPRESSION_EVENT_SKIP)) {
            return;
        }
        if (!this.isHiddenByLoadedSize || !this.needSendImpression || !this.isSkipPending) {
            Logger.Default.printLog("Banner: checkAndSendBannerSkipIfNeeded: %s, %s, %s", this.isHiddenByLoadedSize, this.needSendImpression, this.isSkipPending);
            return;
        }
        this.isSkipPending = false;
        HashMap<String, String> params = new HashMap<>();
        String uid = this.uid;
        if (uid != null) {
            params.put("id", uid);
        }
        String adUnitId = this.adUnitId;
        if (adUnitId != null) {
            params.put("adUnit", adUnitId);
        }
        // Network names are remapped the same way as in the impression event so both events use
        // the same values.
        if (this.networkName != null) {
            params.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        }
        String connectionType = NetworkState.getConnectionType(this.context, false);
        if (connectionType != null) {
            params.put("connection", connectionType);
        }
        FAdsConfigUtils.putMediation(params);
        if (!TextUtils.isEmpty(this.creativeId)) {
            params.put("creative_id", this.creativeId);
        }
        if (!TextUtils.isEmpty(this.adReviewCreativeId)) {
            params.put("creative_id_ext", this.adReviewCreativeId);
        }
        String waterfallName = this.waterfallName;
        if (waterfallName != null) {
            FAdsConfigUtils.putIfNotEmpty(params, "waterfall", waterfallName);
        }
        String waterfallTestName = this.waterfallTestName;
        if (waterfallTestName != null) {
            FAdsConfigUtils.putIfNotEmpty(params, "waterfallTestName", waterfallTestName);
        }
        String dspId = this.dspId;
        if (dspId != null) {
            params.put("dsp_id", dspId);
        }
        String dspName = this.dspName;
        if (dspName != null) {
            params.put("dsp_name", dspName);
        }
        // The "flags" value is only added while a current ad is known and the provider returns
        // response info for it.
        if (this.currentAd != null) {
            MaxNetworkResponseInfo maxResponseInfo = this.adInfoProvider.getNetworkResponseInfo(this.currentAd);
            if (maxResponseInfo != null) {
                FAdsFlagsParams build = new FAdsFlagsParams.Builder().setBidding(maxResponseInfo.isBidding()).setAdType("banner").setRequestIsLandscape(this.requestLandscape).setContentUrlParams(this.isContentUrlProduced).build();
                params.put("flags", this.adInfoProvider.getNetworkName(build));
            }
        }
        // The waterfall key is built from every registered banner and cache item; a null result
        // leaves the key out.
        String waterfallKey = BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(this.flags, this.uidSuffix, BannerRegistry.Companion.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView != null ? this.maxAdView.getAdUnitId() : null);
        if (waterfallKey != null) {
            params.put("waterfallsStates", waterfallKey);
        }
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(params, this.networkName, this.networkPlacement);
        // A null listener is passed here, so the revenue text is only formatted for the map.
        params.put("revenue", FAdsConfigUtils.sendImpressionData(null, this.revenue, this.adUnitId, this.networkName));
        params.put("event", "ad_banner_skip");
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", params, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    /**
     * A failure is logged and the view keeps its layer type.
     */
    private void setUpLayerType(boolean isHardwareAcceleration) {
        if (isHardwareAcceleration) {
            try {
                if (this.maxAdView != null) {
                    this.maxAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception e) {
                Logger.Default.printLog("setUpBannerLayerType error: %s ", new Object[]{e.getLocalizedMessage()});
            }
        }
    }

    /**
     * Gives the view full width, the config's main banner height and a transparent background, and
     * clears the adaptive flag so requestBanner stops resizing. If the config, its size or the
     * view is missing, nothing changes, the flag included.
     */
    private void applyDefaultBanner() {
        if (this.adPackage != null && this.adPackage.getFAdsBannerSize() != null && this.maxAdView != null) {
            this.isEnableAdaptiveBanner.set(false);
            this.maxAdView.setBackgroundColor(0);
            this.maxAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.adPackage.getFAdsBannerSize().getHeight()));
            Logger.Default.printLog("create default Banner ");
        }
    }

    /**
     * Sets the adaptive flag and replaces the layout only when width or height differ. For
     * example, existing 320x50 params and a desired 320x50 size leave the layout alone, while
     * 360x50 replaces it with centred params. The small width is passed to the SDK as
     * "adaptive_banner_width"; usesNewParam only feeds the log.
     */
    private void applyAdaptiveBannerSize() {
        FAdsBannerSize adaptive = getAdaptiveSize();
        if (adaptive != null && this.maxAdView != null) {
            boolean usesNewParam = this.adPackage.getSecondaryBannerSize() != null;
            this.isEnableAdaptiveBanner.set(true);
            this.adaptiveSize = adaptive;
            int desiredWidth = adaptive.getWidth();
            int desiredHeight = adaptive.getHeight();
            ViewGroup.LayoutParams current = this.maxAdView.getLayoutParams();
            boolean layoutChanged = current == null || current.width != desiredWidth || current.height != desiredHeight;
            if (layoutChanged) {
                FrameLayout.LayoutParams layoutParams = buildCenteredLayoutParams(current, desiredWidth, desiredHeight);
                this.maxAdView.setLayoutParams(layoutParams);
            }
            this.maxAdView.setLocalExtraParameter("adaptive_banner_width", adaptive.getSmallWidth());
            applyAdaptiveBackground(this.maxAdView);
            Logger.Default.printLog("Banner_portrait_landscape, applyMaxAdViewSize uid=%s w=%d h=%d usesNew=%s changed=%s", getUid(), adaptive.getSmallWidth(), adaptive.getSmallHeight(), usesNewParam, layoutChanged);
        }
    }

    /**
     * A MaxAdView keeps the ad unit it was built with, so switching units means destroying the
     * view and building a new one. Listeners, layout, layer type, precache and retry settings must
     * then be set again. Nothing happens when there is no view or the unit is the same.
     */
    private void changeAdUnit(String newAdUnit) {
        if (this.maxAdView != null && isAdUnitChanged(newAdUnit)) {
            Logger.Default.printLog("Changing the adUnit:" + this.maxAdView.getAdUnitId() + " -> " + newAdUnit);
            // A rebuilt view is sized by the flags, not by isEnableAdaptiveBanner, so a switch can
            // move the banner between adaptive and default sizing.
            boolean isEnableConfigBanner = this.flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && this.flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
            // The old view is destroyed before the new one is made, so the two never coexist.
            this.maxAdView.destroy();
            this.maxAdView = null;
            this.maxAdView = new MaxAdView(newAdUnit, AppLovinSdkWrapper.Companion.createAdViewConfiguration(isEnableConfigBanner));
            // A newly built view has no parent yet, so this call takes the stop branch; auto
            // refresh starts only after a later call finds a visible parent.
            checkAndSetAutoRefresh();
            this.maxAdView.setListener(this);
            this.maxAdView.setRevenueListener(this);
            setUpLayerType(this.adPackage.isHardwareAcceleration());
            if (isEnableConfigBanner) {
                applyAdaptiveBannerSize();
            } else {
                applyDefaultBanner();
            }
            checkSequentialCaching();
            updateAutoRetries();
        }
    }

    /**
     * Sets "disable_auto_retries" to "true" when either the disable flag or the cascade floor flag
     * is on, and to "false" only when both are off.
     */
    public void updateAutoRetries() {
        if (this.maxAdView != null) {
            if (!flags.isEnabled(Feature.BANNER_IS_DISABLED_AUTO_RETRIES) && !flags.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                this.maxAdView.setExtraParameter("disable_auto_retries", "false");
            } else {
                this.maxAdView.setExtraParameter("disable_auto_retries", "true");
            }
        }
    }

    public MaxAdView getAdView() {
        return this.maxAdView;
    }

    private void requestBanner(String extraKey, Object extraValue) {
        // Clears the previous ad and size before anything else so a request that has no view still
        // leaves no stale ad behind.
        this.currentAd = null;
        this.loadedWidth = -1;
        this.loadedHeight = -1;
        // The requested width set here is what updateVisibilityBySize checks against the container
        // once the ad loads.
        updateLoadedSize();
        this.isSkipPending = false;
        if (this.maxAdView != null) {
            FAdsWaterfallLogger.startBannerTimer();
            this.wasShown = false;
            this.isLoaded = false;
            this.isBannerFailed = false;
            // With refresh disabled, each request gets a fresh uid and its own ad_banner_request
            // event; with refresh enabled the uid changes at load or failure instead and no
            // request event is sent.
            if (!this.isRefreshEnabled) {
                regenerateUid();
                this.eventParams.clear();
                this.eventParams.put("id", this.uid);
                this.eventParams.put("connection", NetworkState.getConnectionType(this.context, false));
                this.eventParams.put("adUnit", this.maxAdView.getAdUnitId());
                this.eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(this.flags, this.uidSuffix, BannerRegistry.Companion.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView.getAdUnitId()));
                FAdsConfigUtils.putMediation(this.eventParams);
                FAdsApplovinMaxListener listener = this.listener;
                if (listener != null) {
                    // The priority argument comes from adInfoProvider.getRevenueCount().
                    listener.FAdsEvent("ad_banner_request", this.eventParams, this.adInfoProvider.getRevenueCount());
                }
            }
            // With refresh enabled this logs the map left over from the previous event.
            Logger.Default.printLog("banner requested %s", this.eventParams);
            // An extra key and value from loadBanner are set on the view for this request only
            // when a key is given.
            if (extraKey != null) {
                this.maxAdView.setLocalExtraParameter(extraKey, extraValue);
            }
            // Content URL params are written straight into the view's local extras; the next line
            // records whether any non-null value was produced so the flags can report it.
            AppLovinSdkWrapper.Companion.applyContentUrlParams(this.flags, this.adPackage, this.maxAdView::setLocalExtraParameter);
            this.isContentUrlProduced = this.flags.isEnabled(Feature.AD_CONTENT_TARGET_URL) && FAdsConfigUtils.buildContentUrlParams(this.adPackage).values().stream().anyMatch(java.util.Objects::nonNull);
            this.requestLandscape = this.adPackage.isLandscape();
            // Adaptive sizing is reapplied on each request because applyNewParams may have brought
            // a different size.
            if (this.isEnableAdaptiveBanner.get()) {
                applyAdaptiveBannerSize();
            }
            captureAtRequest();
            this.maxAdView.loadAd();
            // loadCallback runs as soon as the load is issued, before any result arrives.
            ExtensionsKt.acceptIfNotNull(this.loadCallback, callback -> ((Function0) callback).invoke());
        }
    }

    // Only puts the review creative id when one is known.
    private void addCreativeIdExt(HashMap params) {
        if (!TextUtils.isEmpty(this.adReviewCreativeId)) {
            params.put("creative_id_ext", this.adReviewCreativeId);
        }
    }

    /**
     * Lets a lambda pass a Function0 to invoke without repeating the cast.
     */
    private static void invokeCallback(Function0 callback) {
        callback.invoke();
    }

    /**
     * Logs only once a requested width is known, that is loadedWidth of at least 1.
     */
    public final void captureAtRequest() {
        if (loadedWidth < 1) return;
        Logger.Default.printLog(
                        "Banner_portrait_landscape, captureAtRequest uid=%s loadedW=%d requestLandscape=%s",
                        getUid(), loadedWidth, requestLandscape
                );
    }

    private void reloadAdUnit(String newAdUnit) {
        boolean isCascadeFloorEnabled = isCascadeFloorEnabled(this.flags, this.cascadeFloorUnit);
        // Chooses the unit by the same rules as the second constructor: resolveAdUnit with click
        // treatment, otherwise the floor unit when enabled, else the config's banner unit.
        // changeAdUnit ignores it when it equals the current unit.
        String resolveSafeAdUnit = this.flags.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER) ? resolveAdUnit(isCascadeFloorEnabled, this.cascadeFloorUnit, this.adPackage.getAdUnitBanner(), this.unitResolver) : isCascadeFloorEnabled ? this.cascadeFloorUnit : this.adPackage.getAdUnitBanner();
        changeAdUnit(resolveSafeAdUnit);
    }

    /**
     * Applies pendingPackage once and then clears it. adaptiveSize changes only when the new
     * config has a main size, the timeout sequence restarts from the new banner times, and the
     * view may be rebuilt for a different unit.
     */
    private void applyNewParams() {
        if (this.pendingPackage != null) {
            Logger.Default.printLog("banner newFAdsParams: %s ", this.pendingPackage);
            this.adPackage = this.pendingPackage;
            if (this.adPackage.getFAdsBannerSize() != null) {
                this.adaptiveSize = this.adPackage.getFAdsBannerSize();
            }
            this.timeoutTimer = new IntervalSequence(5000L, this.adPackage.getBannerTimes());
            reloadAdUnit(this.adPackage.getAdUnitBanner());
            this.pendingPackage = null;
        }
    }

    /**
     * Under sequential caching the view is told not to precache; a failure is logged and nothing
     * else changes.
     */
    private void checkSequentialCaching() {
        try {
            if (this.flags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                disablePrecache();
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkIsSequentialCachingEnabled error: %s", new Object[]{e.getLocalizedMessage()});
        }
    }

    // Hides the banner when the loaded width no longer fits the current container width.
    public void updateVisibilityBySize() {
        // Prefers the secondary size, like getAdaptiveSize, and returns quietly when the config
        // has no size.
        FAdsBannerSize current = this.adPackage.getSecondaryBannerSize();
        boolean usesNewParam = current != null;
        if (current == null) {
            current = this.adPackage.getFAdsBannerSize();
        }
        if (current == null) {
            return;
        }
        int currentW = current.getWidth();
        int loadedW = this.loadedWidth;
        // Worked case: loaded 728 wide and current 320 wide gives GONE; loaded 320 and current 360
        // gives SHOW. With an unknown loaded size (-1) only a SKIP line is logged and visibility
        // is left alone.
        if (loadedW >= 1 && this.loadedHeight >= 1) {
            if (!isWidthWithinLoaded(loadedW, currentW)) {
                this.isHiddenByLoadedSize = true;
                MaxAdView v = this.maxAdView;
                if (v != null) v.setVisibility(View.GONE);
                logHide("GONE", currentW, usesNewParam);
            } else {
                unhideIfNeeded();
                logHide("SHOW", currentW, usesNewParam);
            }
            return;
        }
        logHide("SKIP", currentW, usesNewParam);
    }

    /**
     * Clears the hidden flag first, then shows the view only if it is GONE and its parent is
     * visible, and tries to send the owed impression. If the parent is not visible, the flag is
     * still cleared but the view stays GONE.
     */
    public void unhideIfNeeded() {
        if (!this.isHiddenByLoadedSize) {
            return;
        }
        this.isHiddenByLoadedSize = false;
        if (this.maxAdView != null) {
            try {
                FrameLayout layout = (FrameLayout) getParentView();
                if (this.maxAdView.getVisibility() == View.GONE && layout != null && layout.getVisibility() == View.VISIBLE) {
                    this.maxAdView.setVisibility(View.VISIBLE);
                    trackImpression();
                    Logger.Default.printLog("Banner_portrait_landscape, unhide uid=%s", getUid());
                }
            } catch (Throwable th) {
                Logger.Default.printLog("Banner_portrait_landscape, unhide error uid=%s", getUid());
            }
        }
    }

    private void logPortraitLandscapeImpression() {
        try {
            // Runs only when the config asks for logging and a view exists.
            if (this.adPackage == null || !this.adPackage.isLog() || this.maxAdView == null) {
                return;
            }
            ViewGroup.LayoutParams lp = this.maxAdView.getLayoutParams();
            ViewParent parent = getParentView();
            // -1 stands in for any size that cannot be read, so the log line still fills every
            // slot.
            int parentW = parent instanceof View ? ((View) parent).getWidth() : -1;
            int parentH = parent instanceof View ? ((View) parent).getHeight() : -1;
            FAdsBannerSize size = getAdaptiveSize();
            Logger.Default.printLog("Banner_portrait_landscape, impressionLayout uid=%s ad=%dx%d lp=%dx%d view=%dx%d parent=%dx%d loaded=%dx%d current=%dx%d", getUid(), this.adMaxWidth, this.adMaxHeight, lp != null ? lp.width : -1, lp != null ? lp.height : -1, this.maxAdView.getWidth(), this.maxAdView.getHeight(), parentW, parentH, this.loadedWidth, this.loadedHeight, size != null ? size.getWidth() : -1, size != null ? size.getHeight() : -1);
        } catch (Throwable th) {
            Logger.Default.printLog("Banner_portrait_landscape, error logPortraitLandscapeImpressionLayout: %s ", new Object[]{th.getLocalizedMessage()});
        }
    }

    public final void logHide(String action, int currentWidth, boolean usesNewParam) {
        Logger.Default.printLog("Banner_portrait_landscape, hide uid=%s action=%s loadedW=%d currentW=%d usesNew=%s", getUid(), action, loadedWidth, currentWidth, usesNewParam);
    }

    /**
     * A banner fits when its loaded width is at most the current width; equal widths such as 320
     * and 320 count as fitting.
     */
    public final boolean isWidthWithinLoaded(int loadedW, int currentW) {
        return loadedW <= currentW;
    }

    /**
     * Builds and sends ad_banner_impression only when checkNeedShowImpression passes; otherwise it
     * just logs, and the owed impression stays pending for a later call.
     */
    private void trackImpression() {
        if (checkNeedShowImpression()) {
            // This time the listener is passed, so revenue data is handed on along with the
            // formatted text.
            this.revenueText = FAdsConfigUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
            BannerAdKeyBuilder.Companion keyBuilder = BannerAdKeyBuilder.Companion;
            BannerRegistry.Companion registry = BannerRegistry.Companion;
            String waterfallStates = keyBuilder.buildCascadeKeyForFlags(this.flags, this.uidSuffix, registry.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView.getAdUnitId());
            String waterfallRevenues = keyBuilder.buildExtraWaterfallKey(this.flags, this.revenueSuffix, this.revenueText, registry.getBanners());
            this.eventParams.clear();
            NetworkParamValueMapper networkNames = NetworkParamValueMapper.INSTANCE;
            this.eventParams.put("network", networkNames.remapNetworkParamValue(this.networkName));
            // placementTracker receives the same remapped network name that the event carries.
            this.placementTracker.onMessage(networkNames.remapNetworkParamValue(this.networkName));
            if (!TextUtils.isEmpty(this.revenueText)) {
                this.eventParams.put("revenue", this.revenueText);
            }
            this.eventParams.put("id", this.uid);
            this.eventParams.put("connection", NetworkState.getConnectionType(this.context, false));
            MaxAdView view = this.maxAdView;
            if (view != null) {
                this.eventParams.put("adUnit", view.getAdUnitId());
            }
            this.eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
            if (!TextUtils.isEmpty(this.creativeId)) {
                this.eventParams.put("creative_id", this.creativeId);
            }
            this.eventParams.put("waterfallsStates", waterfallStates);
            if (!TextUtils.isEmpty(waterfallRevenues)) {
                this.eventParams.put("waterfallsRevenues", waterfallRevenues);
            }
            AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
            FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
            FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
            addCreativeIdExt(this.eventParams);
            // The configured main size takes priority, for example "320x50"; only without one does
            // the loaded ad's own size get reported.
            FAdsBannerSize size = this.adPackage != null ? this.adPackage.getFAdsBannerSize() : null;
            if (size != null) {
                this.eventParams.put("size", size.getWidth() + "x" + size.getHeight());
            } else {
                this.eventParams.put("size", this.adMaxWidth + "x" + this.adMaxHeight);
            }
            if (this.currentAd != null) {
                MaxNetworkResponseInfo maxResponseInfo = this.adInfoProvider.getNetworkResponseInfo(this.currentAd);
                if (maxResponseInfo != null) {
                    // Unlike the load and skip events, this flags value also carries the
                    // orientation at show time, next to the orientation at request time.
                    FAdsFlagsParams build = new FAdsFlagsParams.Builder().setBidding(maxResponseInfo.isBidding()).setAdType("banner").setRequestIsLandscape(this.requestLandscape).setShowIsLandscape(this.adPackage.isLandscape()).setContentUrlParams(this.isContentUrlProduced).build();
                    this.eventParams.put("flags", this.adInfoProvider.getNetworkName(build));
                }
            }
            FAdsConfigUtils.putMediation(this.eventParams);
            // The Google-network result is worked out fresh at each impression and cached so
            // setPendingLoadCallback can return it.
            if (this.pendingLoadCallback != null) {
                this.isGoogleBannerLoaded = hasGoogleNetworkLoaded(this.currentWaterfall);
                this.pendingLoadCallback.invoke(this.isGoogleBannerLoaded);
            }
            if (this.pendingFlagCallback != null) {
                this.impressionNetwork = networkNames.remapNetworkParamValue(this.networkName);
                this.pendingFlagCallback.invoke(this.impressionNetwork);
            }
            if (this.statsSink != null) {
                this.statsSink.storeRevenue(this.revenueText, ImpressionDataBuilder.Companion.buildImpressionData(this.networkName, this.adUnitId, this.formatLabel, this.revenueText, this.revenuePrecision));
            }
            // Impressions are counted in unitResolver only when isAdUnitMatching accepts the
            // view's unit; otherwise only a log line is written.
            if (isAdUnitMatching(this.adPackage, this.maxAdView)) {
                this.unitResolver.trackImpression();
            } else {
                Logger.Default.printLog("BANNER_CTR_PROTECTION: Error to storeImpression CTR, CascadeFloor is on: %s", this.maxAdView != null ? this.maxAdView.getAdUnitId() : "");
            }
            logPortraitLandscapeImpression();
            onImpressionHook();
            if (this.listener != null) {
                this.listener.FAdsEvent("ad_banner_impression", this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
                this.listener.FAdsOnImpressionRevenue(1, this.revenueText);
            }
            // Clearing these ties the impression to one load, so further visibility changes cannot
            // send it again until the next accepted load.
            this.needSendImpression = false;
            this.isContentUrlProduced = false;
            this.requestLandscape = null;
        } else {
            Logger.Default.printLog("banner, checkNeedShowImpression() error ");
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * These setters only store the flag and log it together with uidSuffix and uid.
     */
    public void setReadyToSwap(boolean readyToSwap) {
        this.readyToSwap = readyToSwap;
        Logger.Default.printLog("banner setReadyToSwap: %s %s %s ", readyToSwap, this.uidSuffix, getUid());
    }

    public void setWasShown(boolean wasShown) {
        this.wasShown = wasShown;
        Logger.Default.printLog("banner wasShown: %s %s %s ", wasShown, this.uidSuffix, getUid());
    }

    public void setStartShowing(boolean startShowing) {
        this.isStartShowing = startShowing;
        Logger.Default.printLog("banner startShowing: %s %s %s ", startShowing, this.uidSuffix, getUid());
    }

    public void markSwamped() {
        this.isBannerSwamped = true;
    }

    public void setUidSuffix(String uidSuffix) {
        this.uidSuffix = uidSuffix;
    }

    public void setRevenueSuffix(String revenueSuffix) {
        this.revenueSuffix = revenueSuffix;
    }

    public FAdsParams getPackage() {
        return this.adPackage;
    }

    /**
     * Each call advances the sequence; 5000 ms is the fallback when no sequence is set.
     */
    public long getTimeoutMillis() {
        IntervalSequence timeoutTimer = this.timeoutTimer;
        if (timeoutTimer != null) {
            return timeoutTimer.nextValue();
        }
        return 5000L;
    }

    /**
     * Lets a caller apply pending config without starting a load; the view may be rebuilt for a
     * new unit.
     */
    public void applyPendingParams() {
        applyNewParams();
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void disablePrecache() {
        try {
            if (this.maxAdView != null) {
                this.maxAdView.setExtraParameter("disable_precache", "true");
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkIsSequentialCachingEnabled error: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }

    /**
     * Dropped without error when there is no listener or no network name yet, for example before
     * any ad has loaded.
     */
    public void sendImmediateEvent(String event, String key, String value) {
        if (this.listener != null && !TextUtils.isEmpty(this.networkName)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("event", event);
            params.put(key, value);
            params.put("network", this.networkName);
            FAdsConfigUtils.putMediation(params);
            this.listener.FAdsEventImmediately("ad_sdk_data", params, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Examples with the floor on: banner "A" and floor "A" resolve "A" through the resolver;
     * banner "A" and floor "B" return "B" untouched. With the floor off, the banner unit goes
     * through the resolver.
     */
    public final String resolveAdUnit(boolean isCascadeFloorEnabled, String cascadeFloorUnit, String bannerAdUnit, JaldaVikProtectionManager adUnitIdDecoder) {
        if (isCascadeFloorEnabled) {
            if (bannerAdUnit.equals(cascadeFloorUnit)) {
                return adUnitIdDecoder.resolveAdUnit(cascadeFloorUnit);
            }
            return cascadeFloorUnit;
        }
        return adUnitIdDecoder.resolveAdUnit(bannerAdUnit);
    }

    // Reports gone while the banner is hidden because of its loaded size.
    public int getVisibility() {
        if (this.isHiddenByLoadedSize) {
            return View.GONE;
        }
        // A missing view also counts as GONE, so impression checks fail once the view is
        // destroyed.
        MaxAdView vw = this.maxAdView;
        return vw == null ? View.GONE : vw.getVisibility();
    }

    public ViewParent getParentView() {
        View vw = this.maxAdView;
        return vw == null ? null : vw.getParent();
    }

    /**
     * True when any response in the waterfall reached AD_LOADED and its adapter class name
     * contains either Google adapter name, ignoring case. A null or empty waterfall gives false;
     * an exception is logged and whatever was found so far is returned.
     */
    public final boolean hasGoogleNetworkLoaded(MaxAdWaterfallInfo waterfallInfo) {
        boolean adMobLoaded = false;
        try {
            if ((waterfallInfo == null) || (waterfallInfo.getNetworkResponses() == null) || waterfallInfo.getNetworkResponses().isEmpty())
                return adMobLoaded;

            for (MaxNetworkResponseInfo response : waterfallInfo.getNetworkResponses()) {
                if ((response.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED)
                        && (StringsKt.contains(response.getMediatedNetwork().getAdapterClassName(),
                        "GoogleAdManagerMediationAdapter", true) || StringsKt.contains(
                        response.getMediatedNetwork().getAdapterClassName(),
                        "GoogleMediationAdapter", true))) {
                    adMobLoaded = true;
                }
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkThatLoadedBannerFromGoogleNetwork error: %s", e.getLocalizedMessage());
        }
        return adMobLoaded;
    }

    /**
     * A request to show first rechecks the size, since the container can change after onAdLoaded.
     * While hidden by size the change is refused and a skip is marked, which the next request
     * reports as ad_banner_skip. Any other value is applied, non-visible ones also stop auto
     * refresh, and an impression is attempted either way, though its gate requires VISIBLE.
     */
    public void applyVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            Logger.Default.printLog("Banner_portrait_landscape, setVisibility recheckBeforeShow uid=%s (container may change after onAdLoaded; hide if loadedW > currentW)", getUid());
            updateVisibilityBySize();
        }

        if (this.isHiddenByLoadedSize) {
            this.isSkipPending = true;
            Logger.Default.printLog("Banner_portrait_landscape, setVisibility blocked uid=%s", getUid());
            return;
        }
        MaxAdView view = this.maxAdView;
        if (view != null) {
            view.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                stopAutoRefreshAndPause();
            }
            Logger.Default.printLog("banner, setVisibility before onImpression");
            trackImpression();
        }
    }

    public String getTag() {
        return this.tag;
    }

    public void setWaterfallTag(String waterfallTag) {
        this.tag = waterfallTag;
    }

    /**
     * The pause extra is set before stopping so that auto refresh pauses at once.
     */
    public void stopAutoRefreshAndPause() {
        if (this.maxAdView != null) {
            this.maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            this.maxAdView.stopAutoRefresh();
        }
    }

    /**
     * Rechecks auto refresh right away so the new setting takes effect without waiting for the
     * next load.
     */
    public void setRefreshEnabled(boolean refreshEnabled) {
        this.isRefreshEnabled = refreshEnabled;
        checkAndSetAutoRefresh();
    }

    /**
     * Auto refresh starts only when a view exists, its parent is visible and refresh is enabled;
     * every other case stops it. A parent that is not a FrameLayout throws on the cast, which is
     * logged and leaves refresh as it was.
     */
    public void checkAndSetAutoRefresh() {
        try {
            if (getParentView() == null || this.maxAdView == null) {
                stopAutoRefreshAndPause();
            } else if (((FrameLayout) getParentView()).getVisibility() == View.VISIBLE) {
                if (this.isRefreshEnabled) {
                    this.maxAdView.startAutoRefresh();
                } else {
                    stopAutoRefreshAndPause();
                }
            } else {
                stopAutoRefreshAndPause();
            }
        } catch (Exception e) {
            Logger.Default.printLog("checkAndSetAutoRefresh error: %s ", new Object[]{e.getLocalizedMessage()});
        }
    }

    /**
     * Returns the result of the last impression at once, and the callback then receives each later
     * one.
     */
    public boolean setPendingLoadCallback(ValueAction pendingLoadCallback) {
        this.pendingLoadCallback = pendingLoadCallback;
        return this.isGoogleBannerLoaded;
    }

    /**
     * Returns the network name of the last impression at once, and the callback then receives each
     * later one.
     */
    public String setPendingFlagCallback(ValueAction pendingFlagCallback) {
        this.pendingFlagCallback = pendingFlagCallback;
        return this.impressionNetwork;
    }

    public void setPendingUnit(String pendingUnit) {
        this.pendingUnit = pendingUnit;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isReadyToSwap() {
        return this.readyToSwap;
    }

    public boolean isStartShowingFlag() {
        return this.isStartShowing;
    }

    public boolean isLoadedFlag() {
        return this.isLoaded;
    }

    public boolean isLoadingFlag() {
        return this.isBannerLoading;
    }

    /**
     * With refresh disabled, a load that arrives after a failure is not counted; see onAdLoaded.
     */
    private boolean isFailedWithoutPreload() {
        return this.isBannerFailed && !this.isRefreshEnabled;
    }

    /**
     * With refresh disabled, a second load after one already accepted is not counted either.
     */
    private boolean isLoadedWithoutPreload() {
        return this.isLoaded && !this.isRefreshEnabled;
    }

    public boolean isBannerFailedFlag() {
        return this.isBannerFailed;
    }

    public boolean isSwamped() {
        return this.isBannerSwamped;
    }

    /**
     * False when there is no view, so changeAdUnit does nothing then.
     */
    public boolean isAdUnitChanged(String newAdUnit) {
        MaxAdView view = this.maxAdView;
        return view != null && !view.getAdUnitId().equals(newAdUnit);
    }

    public boolean isNeedImpression() {
        return this.needSendImpression;
    }

    private void regenerateUid() {
        this.uid = UUID.randomUUID().toString();
    }

    public String getUid() {
        return this.uid;
    }

    public final double getRevenue() {
        return this.revenue;
    }

    public void setListener(FAdsApplovinMaxListener applovinListener) {
        this.listener = applovinListener;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return this.maxAdView.getLayoutParams();
    }

    public String getNetworkLabel() {
        return networkLabel;
    }

    public boolean isAdaptiveLoaded() {
        return this.isEnableAdaptiveBanner.get();
    }

    /**
     * True if any of these holds: no cascade-floor main unit, the view's unit equals it, the
     * view's unit equals the config's banner unit, no click-treatment unit, or the view's unit
     * equals that one. Example: main "M", click unit "C", banner "B" and view unit "F" gives
     * false; view unit "B" gives true. Without a view only a missing main or click unit gives
     * true.
     */
    public final boolean isAdUnitMatching(FAdsParams fAdsPackage, MaxAdView maxAdView) {
        String mainFirstPart = null;
        FAdsBannerCascadeFloorModel mainConfig = fAdsPackage.getBannerCascadeFloorModel();
        String adFirstPart = mainConfig != null ? mainConfig.getAdUnitMain() : null;
        String secondarySecondPart = maxAdView != null ? maxAdView.getAdUnitId() : null;
        if (fAdsPackage.getFAdsClickTreatmentModel() != null) {
            mainFirstPart = fAdsPackage.getFAdsClickTreatmentModel().getAdUnit();
        }
        return adFirstPart == null || adFirstPart.equals(secondarySecondPart) || fAdsPackage.getAdUnitBanner().equals(secondarySecondPart) || mainFirstPart == null || mainFirstPart.equals(secondarySecondPart);
    }

    /**
     * The current params are ignored. With Gravity.CENTER a narrower adaptive banner sits centred
     * in its FrameLayout.
     */
    public final FrameLayout.LayoutParams buildCenteredLayoutParams(ViewGroup.LayoutParams current, int width, int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    /**
     * A color of 0 gives a transparent background; otherwise the split parts are fed back through
     * Color.argb in its alpha, red, green, blue order. Errors are logged and the background is
     * left as it was.
     */
    public final void applyAdaptiveBackground(MaxAdView view) {
        try {
            int color = this.adPackage.getFadsApplyBannerBackground();
            int[] argb = FAdsConfigUtils.splitArgb(color);
            view.setBackgroundColor(color != 0 ? Color.argb(argb[0], argb[1], argb[2], argb[3]) : 0);
        } catch (Throwable th) {
            Logger.Default.printLog("create adaptive Banner error BG: %s", new Object[]{th.getLocalizedMessage()});
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        this.currentAd = null;
        this.isCurrentlyLoading = false;
        this.isBannerFailed = true;
        this.needSendImpression = false;
        this.isContentUrlProduced = false;
        this.requestLandscape = null;
        // The uid changes on failure only with refresh enabled; with refresh disabled it was
        // already renewed at request time.
        if (this.isRefreshEnabled) {
            regenerateUid();
        }
        this.isBannerLoading = false;
        this.waterfallName = getErrorWaterfallName(error);
        this.waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(error);
        this.eventParams.clear();
        this.eventParams.put("id", this.uid);
        this.eventParams.put("connection", NetworkState.getConnectionType(this.context, false));
        // The error message is cut by truncateToMax before going into the event.
        this.eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        this.eventParams.put("adUnit", adUnitId);
        this.eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(this.flags, this.uidSuffix, BannerRegistry.Companion.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView.getAdUnitId()));
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        FAdsConfigUtils.putMediation(this.eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), this.eventParams);
        Logger.Default.printLog("banner failed to load. %s", this.eventParams);
        FAdsWaterfallLogger.printErrorWaterfallInfo(error);
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_banner_failed", this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }
        this.errorHandler.onAdLoadFailed(adUnitId, error);
        FAdsWaterfallLogger.reportBannerLongWaterfall(this.context, false, error.toString());
        if (this.firstAnswer) {
            this.firstAnswer = false;
        }

        checkAndSetAutoRefresh();
        FAdsWaterfallLogger.startBannerTimer();
        onBannerFailedCallback();
        ExtensionsKt.acceptIfNotNull(this.loadCallback, callback -> ((Function0) callback).invoke());
    }

    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        this.currentAd = maxAd;
        this.isCurrentlyLoading = false;
        this.revenue = maxAd.getRevenue();
        this.adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        this.adMaxWidth = maxAd.getSize().getWidth();
        this.adMaxHeight = maxAd.getSize().getHeight();

        // Compares the size requested earlier with the current container and may hide the view
        // before any impression is attempted.
        updateVisibilityBySize();

        this.adUnitId = maxAd.getAdUnitId();
        this.networkName = maxAd.getNetworkName();
        this.formatLabel = maxAd.getFormat().getLabel();
        this.creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        this.revenuePrecision = maxAd.getRevenuePrecision();
        this.dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        this.dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        this.waterfallName = getWaterfallName(maxAd);
        this.networkPlacement = maxAd.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(maxAd);
        this.currentWaterfall = maxAd.getWaterfall();
        this.revenueText = FAdsConfigUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);

        // With refresh disabled, a load after a failure or after an already accepted load ends
        // here: no events, no hooks, no impression.
        if (isFailedWithoutPreload()) {
            return;
        }
        if (isLoadedWithoutPreload()) {
            return;
        }

        // From here the load is accepted: an impression becomes owed and, with refresh enabled,
        // the banner gets a new uid for this ad.
        this.needSendImpression = true;
        if (this.isRefreshEnabled) {
            regenerateUid();
        }
        this.isLoaded = true;
        this.isBannerLoading = false;
        NetworkParamValueMapper networkNames = NetworkParamValueMapper.INSTANCE;
        this.networkLabel = networkNames.remapNetworkParamValue(this.networkName);
        this.eventParams.clear();
        this.eventParams.put("network", networkNames.remapNetworkParamValue(this.networkName));
        this.eventParams.put("id", this.uid);
        this.eventParams.put("connection", NetworkState.getConnectionType(this.context, false));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        this.eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(this.flags, this.uidSuffix, BannerRegistry.Companion.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView.getAdUnitId()));
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", this.revenueText);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        MaxNetworkResponseInfo maxResponseInfo = this.adInfoProvider.getNetworkResponseInfo(maxAd);
        if (maxResponseInfo != null) {
            FAdsFlagsParams build = new FAdsFlagsParams.Builder().setBidding(maxResponseInfo.isBidding()).setAdType("banner").setRequestIsLandscape(this.requestLandscape).setContentUrlParams(this.isContentUrlProduced).build();
            this.eventParams.put("flags", this.adInfoProvider.getNetworkName(build));
        }
        FAdsConfigUtils.putMediation(this.eventParams);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(), maxAd.getRequestLatencyMillis(), this.eventParams);

        Logger.Default.printLog("banner loaded %s", this.eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(maxAd);
        if (this.listener != null) {
            // The priority argument comes from adInfoProvider.getAdCount().
            this.listener.FAdsEvent("ad_banner_cached", this.eventParams, this.adInfoProvider.getAdCount());
        }
        FAdsWaterfallLogger.reportBannerLongWaterfall(this.context, true, null);
        // Marks when this ad was accepted; it also takes part in equals and hashCode.
        this.lifeTime = SystemClock.elapsedRealtime();
        onBannerLoadedCallback();
        if (this.firstAnswer) {
            this.firstAnswer = false;
        }

        // A successful load restarts the timeout sequence from its first value.
        this.timeoutTimer.resetIndex();
        checkAndSetAutoRefresh();
        FAdsWaterfallLogger.startBannerTimer();
        ExtensionsKt.acceptIfNotNull(this.impressionCallback, callback -> invokeCallback((Function0) callback));
        // With the extra-waterfall feature on, the impression is left to a later applyVisibility
        // instead of being tried here.
        boolean isExtraWaterfallInOn = this.flags.isEnabled(Feature.BANNER_EXTRA_WF);
        if (!isExtraWaterfallInOn) trackImpression();
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        this.currentAd = ad;
        this.creativeId = ad.getCreativeId() == null ? "" : ad.getCreativeId();
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.networkPlacement = ad.getNetworkPlacement();
        Logger.Default.printLog("banner onAdDisplayed %s", this.uid);
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        this.currentAd = ad;
        Logger.Default.printLog("banner onAdHidden  %s ", this.uid);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        this.currentAd = null;
        Logger.Default.printLog("banner onAdDisplayFailed %s , error: %s ", this.uid, error.toString());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        this.currentAd = ad;
        updateAdInfo(ad);
        this.eventTracker.trackEvent("ad_banner_click", this.eventParams);
        this.eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        this.eventParams.put("USER_ID", this.adPackage.getUserId());
        Logger.Default.printLog("banner clicked %s", this.eventParams);
        // Clicks are counted in unitResolver only when isAdUnitMatching accepts the view's unit;
        // otherwise only a log line is written.
        boolean isCtrProtectionEnabled = isAdUnitMatching(this.adPackage, this.maxAdView);
        if (isCtrProtectionEnabled) {
            this.unitResolver.recordClick();
        } else {
            Logger.Default.printLog("BANNER_CTR_PROTECTION: Error to storeClick CTR, CascadeFloor is on: ", this.maxAdView != null ? this.maxAdView.getAdUnitId() : "");
        }
        if (this.listener != null) {
            this.listener.FAdsEventImmediately("ad_banner_click", this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            // The same map is sent twice: as a normal immediate event and under the token that
            // FAdsAdjustEvents maps to "ad_banner_click".
            this.listener.FAdsEventImmediatelyAdjust(FAdsAdjustEvents.Companion.getAdjustToken("ad_banner_click"), this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        this.currentAd = ad;
        updateAdInfo(ad);
        this.cacheCallback.onLoadSuccess(this.listener, this.eventParams);
        Logger.Default.printLog("banner collapsed %s", this.uid);
    }

    @Override
    public final void onAdExpanded(MaxAd ad) {
        this.currentAd = ad;
        updateAdInfo(ad);
        this.cacheCallback.onLoadFailure(this.listener, this.eventParams);
        Logger.Default.printLog("banner expanded %s ", this.uid);
    }

    /**
     * Copies the ad's metadata into the fields and rebuilds eventParams from scratch with
     * placement and tag, "" when unset. Revenue is not included here.
     */
    public final void updateAdInfo(MaxAd ad) {
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();
        this.eventParams.clear();
        this.eventParams.put("id", this.uid);
        this.eventParams.put("connection", NetworkState.getConnectionType(this.context, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        this.eventParams.put("tag", getTag() != null ? getTag() : "");
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        this.eventParams.put("waterfallsStates", BannerAdKeyBuilder.Companion.buildCascadeKeyForFlags(this.flags, this.uidSuffix, BannerRegistry.Companion.getBanners(), BannerCache.INSTANCE.getCachedItems(), this.maxAdView.getAdUnitId()));
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", FAdsWaterfallLogger.getWaterfallTestName(ad));
        FAdsConfigUtils.putMediation(this.eventParams);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        this.revenueTracker.loadAd(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), this.listener);
        this.currentAd = ad;
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.adHandler.handleAd(ad, this.listener, FAdsAdType.BANNER, getRevenue());
        Logger.Default.printLog("banner onAdRevenuePaid: %s revenue: %s, %s ", this.uid, ad.getRevenue(), ad.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        BannerAd that = (BannerAd) other;
        if (this.lifeTime != that.lifeTime) {
            return false;
        }
        if (this.wasShown != that.wasShown) {
            return false;
        }
        if (this.readyToSwap != that.readyToSwap) {
            return false;
        }
        if (this.isBannerSwamped != that.isBannerSwamped) {
            return false;
        }
        if (this.active != that.active) {
            return false;
        }
        if (this.isLoaded != that.isLoaded) {
            return false;
        }
        if (this.isBannerLoading != that.isBannerLoading) {
            return false;
        }
        if (this.isStartShowing != that.isStartShowing) {
            return false;
        }
        if (this.isEnableAdaptiveBanner.get() != that.isEnableAdaptiveBanner.get()) {
            return false;
        }
        if (this.isBannerFailed != that.isBannerFailed) {
            return false;
        }
        if (this.firstAnswer != that.firstAnswer) {
            return false;
        }
        if (this.refreshTimeServer != that.refreshTimeServer) {
            return false;
        }
        if (!this.uid.equals(that.uid)) {
            return false;
        }
        if (this.listener != null ? !this.listener.equals(that.listener) : that.listener != null) {
            return false;
        }
        if (this.adPackage != null ? !this.adPackage.equals(that.adPackage) : that.adPackage != null) {
            return false;
        }
        if (this.pendingPackage != null ? !this.pendingPackage.equals(that.pendingPackage) : that.pendingPackage != null) {
            return false;
        }
        if (this.adaptiveSize != null ? !this.adaptiveSize.equals(that.adaptiveSize) : that.adaptiveSize != null) {
            return false;
        }
        if (this.timeoutTimer != null ? !this.timeoutTimer.equals(that.timeoutTimer) : that.timeoutTimer != null) {
            return false;
        }
        if (this.placement != null ? !this.placement.equals(that.placement) : that.placement != null) {
            return false;
        }
        if (this.tag != null ? !this.tag.equals(that.tag) : that.tag != null) {
            return false;
        }
        if (this.creativeId != null ? !this.creativeId.equals(that.creativeId) : that.creativeId != null) {
            return false;
        }
        return this.maxAdView != null ? this.maxAdView.equals(that.maxAdView) : that.maxAdView == null;
    }

    @Override
    public int hashCode() {
        int result = this.uid.hashCode();
        result = 31 * result + (int) (this.lifeTime ^ (this.lifeTime >>> 32));
        result = 31 * result + (this.wasShown ? 1 : 0);
        result = 31 * result + (this.readyToSwap ? 1 : 0);
        result = 31 * result + (this.isBannerSwamped ? 1 : 0);
        result = 31 * result + (this.active ? 1 : 0);
        result = 31 * result + (this.isLoaded ? 1 : 0);
        result = 31 * result + (this.isBannerLoading ? 1 : 0);
        result = 31 * result + (this.isStartShowing ? 1 : 0);
        result = 31 * result + (this.isEnableAdaptiveBanner.get() ? 1 : 0);
        result = 31 * result + (this.isBannerFailed ? 1 : 0);
        result = 31 * result + (this.listener != null ? this.listener.hashCode() : 0);
        result = 31 * result + (this.adPackage != null ? this.adPackage.hashCode() : 0);
        result = 31 * result + (this.pendingPackage != null ? this.pendingPackage.hashCode() : 0);
        result = 31 * result + (this.adaptiveSize != null ? this.adaptiveSize.hashCode() : 0);
        result = 31 * result + (this.timeoutTimer != null ? this.timeoutTimer.hashCode() : 0);
        result = 31 * result + (this.firstAnswer ? 1 : 0);
        result = 31 * result + (int) (this.refreshTimeServer ^ (this.refreshTimeServer >>> 32));
        result = 31 * result + (this.placement != null ? this.placement.hashCode() : 0);
        result = 31 * result + (this.tag != null ? this.tag.hashCode() : 0);
        result = 31 * result + (this.creativeId != null ? this.creativeId.hashCode() : 0);
        result = 31 * result + (this.maxAdView != null ? this.maxAdView.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Banner{UID='" + this.uid + '\'' + ", lifeTime=" + this.lifeTime + ", wasShown=" + this.wasShown + ", readyToSwap=" + this.readyToSwap + ", isBannerSwamped=" + this.isBannerSwamped + ", active=" + this.active + ", isLoaded=" + this.isLoaded + ", isBannerLoading=" + this.isBannerLoading + ", isStartShowing=" + this.isStartShowing + ", isEnableAdaptiveBanner=" + this.isEnableAdaptiveBanner + ", isBannerFailed=" + this.isBannerFailed + ", firstAnswer=" + this.firstAnswer + ", refreshTimeServer=" + this.refreshTimeServer + ", creativeId='" + this.creativeId + '\'' + ", adMaxWidth=" + this.adMaxWidth + ", adMaxHeight=" + this.adMaxHeight + ", isNeedSendImpression=" + this.needSendImpression + '}';
    }

    /**
     * Returns "" when the ad has no waterfall or the waterfall has no name, so putIfNotEmpty
     * leaves the key out.
     */
    public final String getWaterfallName(MaxAd ad) {
        return (ad.getWaterfall() == null || ad.getWaterfall().getName() == null) ? "" : ad.getWaterfall().getName();
    }

    /**
     * Also returns "" for a null error, giving the failure event the same empty-name handling as
     * the load event.
     */
    public final String getErrorWaterfallName(MaxError error) {
        return (error == null || error.getWaterfall() == null || error.getWaterfall().getName() == null) ? "" : error.getWaterfall().getName();
    }

    /**
     * Runs after the failure event and the auto refresh check, before loadCallback.
     */
    public abstract void onBannerFailedCallback();

    /**
     * Runs after the cached event and lifeTime are recorded, before the timeout reset, refresh
     * check and impression attempt.
     */
    public abstract void onBannerLoadedCallback();

}
