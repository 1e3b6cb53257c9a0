/*
 * Wraps one AppLovin MAX banner view and reports its lifecycle as analytics events. The instance
 * is the view's load and revenue listener. load applies any pending parameters, then internalLoad
 * calls loadAd. The SDK then calls onAdLoaded or onAdLoadFailed, which copy ad attributes into
 * fields, fill the one shared map, send a cached or failed event and recheck auto-refresh.
 * onImpression builds the impression event from those cached fields and sends it once per accepted
 * load, from setVisibility or right after loading. isSingleBannerView chooses per-answer or
 * per-request ids, whether auto-refresh runs and whether duplicate-answer guards apply.
 */
package com.almedex.applovinmax.banner.presentation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.almedex.applovinmax.AdFormat;
import com.almedex.applovinmax.EventLevel;
import com.almedex.applovinmax.FAdsApplovinMaxListener;
import com.almedex.applovinmax.FAdsConnectivity;
import com.almedex.applovinmax.FAdsEventsParamsFactory;
import com.almedex.applovinmax.FAdsImpressionManager;
import com.almedex.applovinmax.FAdsLogger;
import com.almedex.applovinmax.FAdsNullabilityExtensionKt;
import com.almedex.applovinmax.FAdsParams;
import com.almedex.applovinmax.FAdsRequestDelay;
import com.almedex.applovinmax.FAdsRevenueResolverUseCase;
import com.almedex.applovinmax.FAdsState;
import com.almedex.applovinmax.FAdsUtils;
import com.almedex.applovinmax.FAdsWaterfall;
import com.almedex.applovinmax.GenericCallback;
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper;
import com.almedex.applovinmax.banner.data.FAdsBannerSize;
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase;
import com.almedex.applovinmax.banner.domain.FAdsBannerWaterfallStatesUseCase;
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider;
import com.almedex.applovinmax.featureprovider.FeatureFlags;
import com.almedex.applovinmax.logs.LogManager;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.applovinmax.usecases.FAdsEventImmediatelyUseCase;
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase;
import com.almedex.applovinmax.usecases.FlagsParams;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor is protected, so instances come from subclasses or same-package code. Every
 * MaxAdView this class builds registers the instance as both its ad listener and its revenue
 * listener, so all SDK callbacks arrive here.
 */
public class Banner implements MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Holds a placeholder text until the first UUID is generated and is never null afterwards,
     * which equals and hashCode rely on. In multi-view mode it is renewed at each request, and in
     * single-view mode at each load answer.
     */
    private String UID;
    /**
     * Set to SystemClock.elapsedRealtime() on each accepted load, so it holds milliseconds since
     * boot at the moment of the last successful load.
     */
    protected long lifeTime;
    /**
     * Reset to false at each request in internalLoad. It is otherwise changed only through
     * setWasShown.
     */
    protected boolean wasShown;
    private boolean readyToSwap;
    /**
     * Cleared by load and set by onBannerSwamped.
     */
    private boolean isBannerSwamped;
    /**
     * Set to true by the constructor and again by every load call.
     */
    private boolean active;

    /**
     * Cleared at each request and set by an accepted onAdLoaded. In multi-view mode a true value
     * makes a second onAdLoaded for the same request return early.
     */
    private boolean isLoaded;
    /**
     * True from load until either onAdLoaded passes its guards or onAdLoadFailed runs.
     */
    private boolean isBannerLoading;
    private boolean isStartShowing;
    /**
     * Records which layout branch was last applied, so a MaxAdView rebuilt in checkAndSetAdUnitId
     * gets the same adaptive or normal setup without rereading the two feature flags.
     */
    private final AtomicBoolean isEnableAdaptiveBanner = new AtomicBoolean();
    /**
     * Set by onAdLoadFailed and cleared at each request. In multi-view mode a true value makes a
     * later onAdLoaded for the same request return early.
     */
    private boolean isBannerFailed;

    /**
     * The activity passed to the constructor. It is used for connection names, time-waterfall
     * calculation and building replacement MaxAdViews.
     */
    protected Context context;
    @Nullable
    private FAdsApplovinMaxListener listener;

    /**
     * Collaborators fixed at construction; revenuePaidEventUseCase is used only by
     * onAdRevenuePaid.
     */
    private final FAdsRevenueResolverUseCase revenuePaidEventUseCase;
    private final FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase;
    private final FeatureFlagProvider featureFlagProvider;

    /**
     * Current parameters. setNewFAdsParams replaces them at once, and checkIsNeedApplyNewParams
     * replaces them from newFAdsParams.
     */
    private FAdsParams fAdsParams = null;
    /**
     * Pending parameters waiting for the next load or forceCheckParams. A second setter call
     * before then overwrites the first.
     */
    @Nullable
    private FAdsParams newFAdsParams = null;
    /**
     * Null after destroy and briefly while checkAndSetAdUnitId rebuilds it. The view-facing
     * methods below check it before use.
     */
    @Nullable
    private MaxAdView maxAdView;
    /**
     * May be null from the constructor; onImpression stores revenue in it only when present.
     */
    private final FadsUserReportingCommonAPI fadsUserReportingCommon;
    private FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase;
    /**
     * Event variables
     **/
    private final HashMap<String, String> map = new HashMap<>();

    /**
     * Ensures the LOAD_BANNER log is written once per instance, with 1 or 0 depending on whether
     * the first answer was a load or a failure.
     */
    private boolean firstAnswer = true;
    private long refreshTimeServer = 0;
    /**
     * Sent as placement, with an empty text substituted for null.
     */
    @Nullable
    private String placement = null;
    /**
     * Sent as tag only in the click, expand and collapse map.
     */
    @Nullable
    private String analyticsTag = null;
    /**
     * Normalised to an empty text whenever the SDK returns null, so it is null only before any ad
     * callback.
     */
    @Nullable
    private String creativeId = null;
    /**
     * Updated by the load, display, click and revenue callbacks. It is added to the impression map
     * only when non-empty.
     */
    @Nullable
    private String adReviewCreativeId = "";
    /**
     * Raw revenue from the latest load or display callback. getRealRevenue and onAdRevenuePaid
     * read it, and it is 0 before any ad.
     */
    private double adMaxRevenue = 0;
    /**
     * Formatted revenue returned by FAdsUtils.sendImpressionData and recomputed by onImpression.
     * It is null until the first load callback.
     */
    private String revenue;

    /**
     * The adMax text fields cache the latest ad's attributes, so onImpression, which receives no
     * MaxAd, can rebuild its event from them.
     */
    @Nullable
    private String adMaxUnit = "";
    @Nullable
    private String adMaxNetwork = "";
    /**
     * Remapped network name, stored only when onAdLoaded passes both protection guards.
     */
    @Nullable
    private String adMaxNetworkInCachedCase = "";
    @Nullable
    private String adMaxDisplayName = "";
    @Nullable
    private String adMaxRevenuePrecision = "";
    @Nullable
    private String adMaxDspId = "";
    @Nullable
    private String adMaxDspName = "";
    @Nullable
    private String adMaxWaterfall = "";
    @Nullable
    private String adMaxNetworkPlacement = "";
    @Nullable
    private String adMaxWaterfallTestName = "";
    /**
     * Remapped network computed in onImpression only while a display-network callback is set.
     * setListenerOnAdDisplayNetwork returns it so a late subscriber gets the last value.
     */
    @Nullable
    private String adMaxDisplayNetwork = "";

    /**
     * Ad size from onAdLoaded, sent as size text; for example a width of 320 and a height of 50
     * give 320x50.
     */
    private int adMaxWidth = 0;
    private int adMaxHeight = 0;
    /**
     * Armed by an accepted load and cleared after the impression is sent or when a load fails.
     * This limits the impression event to at most one per loaded ad, although setVisibility can
     * call onImpression many times.
     */
    private boolean isNeedSendImpression = false;
    /**
     * While true, load skips applying pending parameters. Either load answer clears it, so
     * parameters set for an active banner wait for the load after the current request.
     */
    private boolean isFadsParamsUpdatedOnActiveBanner = false;
    /**
     * True means single-view mode: a UID is made per load answer, auto-refresh may run, there is
     * no request event and no duplicate-answer guards.
     */
    private boolean isSingleBannerView = true;

    /**
     * Built with a 5000 ms base from the banner request delay setting. It is reset after each
     * accepted load and rebuilt only when pending parameters are applied.
     */
    private FAdsRequestDelay requestDelay;
    private FAdsBannerSize bannerSize;

    /**
     * Last MaxAd from any callback. It is cleared at each request and on load or display failure,
     * so onImpression adds bidding flags only while an ad is held.
     */
    @Nullable
    private MaxAd maxAdObject;
    /**
     * Waterfall of the last loaded ad, scanned by onImpression for adapter names.
     */
    @Nullable
    private MaxAdWaterfallInfo adMaxWaterfallInfo;

    private FAdsBannerExpandedUseCase fAdsBannerExpandedUseCase;
    private FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase;
    private FAdsJaldaVikProtectionUseCase fAdsJaldaVikProtectionUseCase;
    private final FAdsMibeFenWrapper fAdsMibeFenWrapper;
    /**
     * Last result of the adapter-name scan in onImpression. setListenerNeedChangeStateProtection
     * returns it to a new subscriber.
     */
    private boolean isNetworkFromGoogle = false;
    /**
     * Set from outside. It is combined with the cached extra-waterfall models into the
     * waterfallsStates parameter of every event and is also logged.
     */
    private String waterfallsStatesValue = "";

    /**
     * Both callbacks are set to null by destroy and are used only in onImpression.
     */
    @Nullable
    private GenericCallback<Boolean> needChangeStateProtectionClickCallback;
    @Nullable
    private GenericCallback<String> onAdDisplayNetworkCallback;

    /**
     * Invoked right after each loadAd call and again after each load failure.
     */
    @Nullable
    private Function0<Unit> functionTriggerToInvokeLoadingExtraWF;

    /**
     * Invoked after an accepted load, before any immediate impression.
     */
    @Nullable
    private Function0<Unit> functionTriggerToListenOnAdLoadedCallback;

    /**
     * Invoked only after checkAndSetAdUnitId rebuilt the view while the MibeFen flag was on.
     */
    @Nullable
    private Function0<Unit> functionTriggerBannerRecreated;

    /**
     * Combined with the formatted revenue into waterfallsRevenues in the impression event.
     */
    private String waterfallIdValue = "";

    /**
     * Builds the MaxAdView first, because the layout, layer, sequential-caching and retry settings
     * applied afterwards all act on it. The instance starts active, with no ad and a placeholder
     * UID.
     */
    protected Banner(@NonNull Activity activity,
                     @NonNull FAdsParams fAdsParams,
                     @Nullable FadsUserReportingCommonAPI fadsUserReportingCommon,
                     @NonNull FAdsRevenueResolverUseCase revenuePaidEventUseCase,
                     @NonNull FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase,
                     @NonNull FeatureFlagProvider featureFlagProvider,
                     @NonNull FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase,
                     @NonNull FAdsBannerExpandedUseCase fAdsBannerExpandedUseCase,
                     @NonNull FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase,
                     @NonNull FAdsJaldaVikProtectionUseCase fAdsJaldaVikProtectionUseCase,
                     @NonNull FAdsMibeFenWrapper fAdsMibeFenWrapper) {

        // With the click-treatment flag on, the ad unit comes from getCTRAdUnitOrDefault of the
        // configured banner unit; otherwise the configured unit is used as is.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)) {
            maxAdView = new MaxAdView(fAdsJaldaVikProtectionUseCase.getCTRAdUnitOrDefault(fAdsParams.getAdUnitBanner()), activity);
        } else {
            maxAdView = new MaxAdView(fAdsParams.getAdUnitBanner(), activity);
        }
        // Registering before any load means no callback of the first request is lost.
        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);
        this.revenuePaidEventUseCase = revenuePaidEventUseCase;
        this.fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase;
        this.featureFlagProvider = featureFlagProvider;
        this.context = activity;
        this.fAdsParams = fAdsParams;
        this.fadsUserReportingCommon = fadsUserReportingCommon;
        this.UID = "not load yet";
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase;
        this.fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase;
        this.fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase;
        requestDelay = new FAdsRequestDelay(5000L, fAdsParams.getBannerRequestDelay());
        this.fAdsJaldaVikProtectionUseCase = fAdsJaldaVikProtectionUseCase;

        bannerSize = fAdsParams.getfAdsBannerSize();
        this.fAdsMibeFenWrapper = fAdsMibeFenWrapper;
        setActive(true);

        /** Enable HardwareAcceleration **/
        setUpBannerLayerType(fAdsParams.isHardwareAcceleration());

        // Adaptive layout needs both the user flag and the config flag; if either is off, the
        // normal layout is used.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                && featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            applyAdaptiveBannerParams();
        } else {
            applyNormalBannerParams();
        }

        // These extra parameters belong to this view only. checkAndSetAdUnitId therefore sets them
        // again on any replacement view.
        checkIsSequentialCachingEnabled();
        setUpDisableAutoRetries();
    }

    /**
     * Applies pending parameters once: it replaces fAdsParams, keeps the old bannerSize when the
     * new one is null, rebuilds requestDelay and may rebuild the view for a new ad unit.
     */
    private void checkIsNeedApplyNewParams() {
        if (newFAdsParams != null) {
            LogManager.Companion.writeLogs("banner newFAdsParams: %s ", newFAdsParams);
            fAdsParams = newFAdsParams;
            if (fAdsParams.getfAdsBannerSize() != null) {
                bannerSize = fAdsParams.getfAdsBannerSize();
            }
            requestDelay = new FAdsRequestDelay(5000L, fAdsParams.getBannerRequestDelay());
            // If the resulting ad unit differs from the view's, the current view and any ad it
            // holds are destroyed and replaced.
            checkAndSetAdUnitId(fAdsParams.getAdUnitBanner());

            //clear old params
            newFAdsParams = null;
        }
    }

    /**
     * Both callers pass fAdsParams.getAdUnitBanner(). With the click-treatment flag on, that value
     * is mapped through getCTRAdUnitOrDefault, matching the constructor, so the comparison uses
     * the unit the view would actually carry.
     */
    private void checkAndSetAdUnitId(String adUnitId) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)) {
            adUnitId = fAdsJaldaVikProtectionUseCase.getCTRAdUnitOrDefault(fAdsParams.getAdUnitBanner());
        }
        // Rebuilds only on a real change; for example, a view on unit A given unit A again keeps
        // its view and its loaded ad.
        if (maxAdView != null && isBannerAdUnitChanged(adUnitId)) {
            boolean isBannerWasWrappedInMibeFen = featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_BANNER);
            if (isBannerWasWrappedInMibeFen) {
                // Unwraps before destroy, in the same order destroy uses.
                fAdsMibeFenWrapper.removeMibeFenBanner(maxAdView);
            }
            maxAdView.destroy();
            maxAdView = null;

            maxAdView = new MaxAdView(adUnitId, context);
            // The new view has no parent yet, so this stops auto-refresh. Refresh starts only
            // after the view is attached and auto-refresh is checked again.
            checkAndSetAutoRefresh();
            maxAdView.setListener(this);
            maxAdView.setRevenueListener(this);
            // Reuses the recorded layout mode instead of the feature flags.
            if (isEnableAdaptiveBanner.get()) {
                applyAdaptiveBannerParams();
            } else {
                applyNormalBannerParams();
            }

            //enableHardwareAcceleration
            setUpBannerLayerType(fAdsParams.isHardwareAcceleration());

            checkIsSequentialCachingEnabled();
            setUpDisableAutoRetries();
            // Fired only when the MibeFen flag is on, because the old view was unwrapped above
            // and the new one has not been wrapped.
            if (isBannerWasWrappedInMibeFen) {
                FAdsNullabilityExtensionKt.objectNotNull(functionTriggerBannerRecreated, Function0::invoke);
            }
        }
    }

    /**
     * Needs params, a banner size and a view, and otherwise does nothing. It gives a full-width
     * view whose height is the size's pixel height and a transparent background.
     */
    @MainThread
    private void applyNormalBannerParams() {
        if (fAdsParams != null && fAdsParams.getfAdsBannerSize() != null && maxAdView != null) {
            isEnableAdaptiveBanner.set(false);
            maxAdView.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, fAdsParams.getfAdsBannerSize().getBannerHeightPx());
            maxAdView.setLayoutParams(layoutParams);
            LogManager.Companion.writeLogs("create default Banner ");
        }
    }

    /**
     * Uses the same layout size as the normal branch. It also sets the adaptive_banner extra
     * parameter and a configured background colour.
     */
    @MainThread
    private void applyAdaptiveBannerParams() {
        if (fAdsParams.getfAdsBannerSize() != null && maxAdView != null) {
            isEnableAdaptiveBanner.set(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    fAdsParams.getfAdsBannerSize().getBannerHeightPx());
            maxAdView.setLayoutParams(layoutParams);
            maxAdView.setExtraParameter("adaptive_banner", "true");
            setUpBackgroundColorForAdaptiveBanner(maxAdView);
            LogManager.Companion.writeLogs("create adaptive Banner ");
        }
    }

    /**
     * Sets only hardware layering; a false argument leaves the current layer type as it is. A
     * failure is logged and not rethrown.
     */
    private void setUpBannerLayerType(boolean isEnableHardwareAcceleration) {
        if (isEnableHardwareAcceleration) {
            try {
                if (maxAdView != null) {
                    maxAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception exception) {
                LogManager.Companion.writeLogs("setUpBannerLayerType error: %s ", exception.getLocalizedMessage());
            }
        }
    }

    /**
     * A configured colour of 0 gives a transparent background. Any other value is split into four
     * ARGB parts and rebuilt with Color.argb. Any throwable is logged and leaves the earlier
     * background.
     */
    private void setUpBackgroundColorForAdaptiveBanner(@NotNull MaxAdView maxAdView) {
        try {
            int converterColor = fAdsParams.getFadsApplyBannerBackground();
            int[] argb = FAdsUtils.getARGBFromHex(converterColor);
            maxAdView.setBackgroundColor(converterColor != 0 ?
                    Color.argb(argb[0], argb[1], argb[2], argb[3]) : Color.TRANSPARENT);
        } catch (Throwable e) {
            LogManager.Companion.writeLogs("create adaptive Banner error BG: %s", e.getLocalizedMessage());
        }
    }

    /**
     * With the sequential-caching flag on, precaching is switched off on the current view through
     * setSequentialCachingDisabled.
     */
    private void checkIsSequentialCachingEnabled() {
        try {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                setSequentialCachingDisabled();
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkIsSequentialCachingEnabled error: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Issues one ad request on the current view. With no view, it only clears maxAdObject and
     * sends nothing.
     */
    private void internalLoad(@Nullable String parameterKey, @Nullable Object parameterValue) {
        //Clear previous objects
        maxAdObject = null;
        if (maxAdView != null) {
            FAdsWaterfall.setBannerTimeWaterfall();
            // Resetting these three flags starts the onAdLoaded guards fresh for this request.
            wasShown = false;
            isLoaded = false;
            isBannerFailed = false;
            // Multi-view mode gives each request its own UID and request event. Single-view mode
            // sends no request event, and the log below then shows whatever map the last event
            // left.
            if (!isSingleBannerView) {
                generateUID();
                map.clear();
                map.put("id", UID);
                map.put("connection", FAdsConnectivity.getConnectionName(context, false));
                map.put("adUnit", maxAdView.getAdUnitId());
                map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider, waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
                FAdsUtils.setMediationVersionV3(map);
                FAdsApplovinMaxListener listener = this.listener;
                if (listener != null) {
                    listener.FAdsEvent("ad_banner_request", map, EventLevel.DEFAULT.level());
                }
            }
            LogManager.Companion.writeLogs("banner requested %s", map);
            // A null key skips the local extra parameter, and its value is ignored.
            if (parameterKey != null) {
                maxAdView.setLocalExtraParameter(parameterKey, parameterValue);
            }
            maxAdView.loadAd();
            // Runs straight after the request is issued, before any answer arrives.
            FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToInvokeLoadingExtraWF, Function0::invoke);
        }
    }

    private void loadBanner(String parameterKey, Object parameterValue) {
        internalLoad(parameterKey, parameterValue);
    }

    //Event Impression
    private void onImpression() {
        // Runs only when checkNeedShowImpression passes. It recomputes the revenue text, rebuilds
        // the shared map from cached fields, updates both callbacks, stores revenue and the
        // JaldaVik impression, sends ad_banner_impression at important level, then disarms
        // isNeedSendImpression. If the check fails, only a log line is written.
        if (checkNeedShowImpression()) {
            revenue = FAdsUtils.sendImpressionData(listener, adMaxRevenue, adMaxUnit, adMaxNetwork);

            String waterfallStates = FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider, waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels());
            String waterfallStateRevenues = FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStatesRevenue(featureFlagProvider, waterfallIdValue, revenue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels());

            // Clearing discards the previous event's map, so that event must already have been
            // sent.
            map.clear();
            map.put("network",NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
            if (!TextUtils.isEmpty(revenue)) {
                map.put("revenue", revenue);
            }
            map.put("id", UID);
            map.put("connection", FAdsConnectivity.getConnectionName(context, false));
            if (maxAdView != null)
                map.put("adUnit", maxAdView.getAdUnitId());
            map.put("size", adMaxWidth + "x" + adMaxHeight);
            // A null placement is sent as an empty text.
            map.put("placement", getPlacement() == null ? "" : getPlacement());
            if (!TextUtils.isEmpty(creativeId)) {
                map.put("creative_id", creativeId);
            }
            map.put("waterfallsStates", waterfallStates);
            if (!TextUtils.isEmpty(waterfallStateRevenues)) {
                map.put("waterfallsRevenues", waterfallStateRevenues);
            }
            FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
            FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
            FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
            setUpAdReviewCreativeId(map);
            // Reads the field into a local once. The flags entry is added only while an ad is
            // still held and its network response is found.
            MaxAd maxAd = maxAdObject;
            if (maxAd != null) {
                MaxNetworkResponseInfo networkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
                if (networkResponseInfo != null) {
                    FlagsParams flagsParams = new FlagsParams.Builder()
                            .isBidding(networkResponseInfo.isBidding()).build();
                    map.put("flags", fAdsPrepareParamsForEventUseCase.generateParamFlags(flagsParams));
                }
            }
            FAdsUtils.setMediationVersionV3(map);
            // The adapter scan runs only while this callback is set; otherwise isNetworkFromGoogle
            // keeps its previous value.
            if (needChangeStateProtectionClickCallback != null) {
                isNetworkFromGoogle = checkThatLoadedBannerFromGoogleNetwork(adMaxWaterfallInfo);
                needChangeStateProtectionClickCallback.invoke(isNetworkFromGoogle);
            }

            if (onAdDisplayNetworkCallback != null) {
                adMaxDisplayNetwork = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork);
                onAdDisplayNetworkCallback.invoke(adMaxDisplayNetwork);
            }

            if (fadsUserReportingCommon != null) {
                fadsUserReportingCommon.storeRevenue(revenue,
                        FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                                adMaxNetwork, adMaxUnit, adMaxDisplayName,
                                revenue, adMaxRevenuePrecision));
            }
            fAdsJaldaVikProtectionUseCase.storeImpression();
            FAdsApplovinMaxListener listener = this.listener;
            if (listener != null) {
                listener.FAdsEvent("ad_banner_impression", map, EventLevel.IMPORTANT.level());
            }
            fAdsCustomAdImpressionUseCase.invoke(adMaxNetwork, adMaxUnit, adMaxDisplayName, revenue, adMaxRevenuePrecision, this.listener, featureFlagProvider);
            // Disarmed last, so repeated visibility changes send nothing more until the next
            // accepted load.
            isNeedSendImpression = false;
        } else {
            LogManager.Companion.writeLogs("banner, checkNeedShowImpression() error ");
        }
    }

    /**
     * Refreshes the cached unit, network, creative, precision, DSP and placement fields from the
     * ad, then rebuilds the shared map used by click, expand and collapse. Revenue, size and
     * waterfall fields are left unchanged.
     */
    private void prepareClickEventMap(@NonNull MaxAd ad) {
        adMaxUnit = ad.getAdUnitId();
        adMaxNetwork = ad.getNetworkName();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adMaxRevenuePrecision = ad.getRevenuePrecision();
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() :"";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() :"";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() :"";
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        //Event click
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() == null ? "" : getAnalyticsTag());
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider, waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "waterfallTestName", FAdsWaterfall.getWaterfallTestName(ad));
        FAdsUtils.setMediationVersionV3(map);
    }

    /**
     * Adds creative_id_ext only when non-empty, so the key is absent rather than blank.
     */
    private void setUpAdReviewCreativeId(@NonNull HashMap<String, String> map) {
        if (!TextUtils.isEmpty(adReviewCreativeId)) {
            map.put("creative_id_ext", adReviewCreativeId);
        }
    }

    /**
     * Applies pending parameters at once, even when isFadsParamsUpdatedOnActiveBanner would make
     * load skip them.
     */
    public void forceCheckParams() {
        checkIsNeedApplyNewParams();
    }

    /**
     * Rechecks auto-refresh right away, so switching modes starts or stops refresh without waiting
     * for an answer.
     */
    public void setSingleBannerView(boolean singleBannerView) {
        isSingleBannerView = singleBannerView;
        checkAndSetAutoRefresh();
    }

    /**
     * Auto-refresh runs only when the view has a parent, that parent is VISIBLE and the instance
     * is in single-view mode; every other case stops it. A parent that is not a FrameLayout throws
     * on the cast, which is logged, and leaves refresh unchanged.
     */
    public void checkAndSetAutoRefresh() {
        try {
            if (getParent()!=null && maxAdView != null) {
                if (((FrameLayout) getParent()).getVisibility() == View.VISIBLE) {
                    if (isSingleBannerView)
                        maxAdView.startAutoRefresh();
                    else
                        stopMAXBannerViewAutoRefresh();
                } else {
                    stopMAXBannerViewAutoRefresh();
                }
            } else {
                stopMAXBannerViewAutoRefresh();
            }
        } catch (Exception exception) {
            LogManager.Companion.writeLogs("checkAndSetAutoRefresh error: %s ", exception.getLocalizedMessage());
        }
    }

    /**
     * Sets the extra parameter before stopping, so it is in place when stopAutoRefresh runs.
     */
    void stopMAXBannerViewAutoRefresh() {
        if (maxAdView != null) {
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    /**
     * Needs four things: the view is VISIBLE, its parent exists and is VISIBLE, and an impression
     * is armed. For example, a visible view in an INVISIBLE parent gives false. A parent that is
     * not a FrameLayout throws, which is logged, and returns false.
     */
    boolean checkNeedShowImpression(){
        try {
            FrameLayout frameLayout = (FrameLayout) getParent();
            boolean isImpression = getVisibility() == View.VISIBLE &&  frameLayout != null && frameLayout.getVisibility() == View.VISIBLE && isNeedSendImpression;
            return isImpression;
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkNeedShowImpression error: %s ", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns the waterfall name, or an empty text when the error, its waterfall or the name is
     * null.
     */
    private String getWaterfall(@Nullable MaxError maxError) {
        return maxError != null && maxError.getWaterfall() != null && maxError.getWaterfall().getName() != null ? maxError.getWaterfall().getName() : "";
    }

    /**
     * Returns the name from the ad's waterfall, or an empty text when the waterfall or name is
     * null.
     */
    private String getWaterfall(@NonNull MaxAd maxAd) {
        return maxAd.getWaterfall() != null && maxAd.getWaterfall().getName() != null ? maxAd.getWaterfall().getName() : "";
    }

    /**
     * Marks loading, clears the swapped flag and reactivates before requesting. Pending parameters
     * are applied first unless they were set for an active banner.
     */
    public void load(@Nullable String parameterKey, @Nullable Object parameterValue) {
        isBannerLoading = true;
        isBannerSwamped = false;
        setActive(true);
        if (!isFadsParamsUpdatedOnActiveBanner) {
            checkIsNeedApplyNewParams();
        }
        loadBanner(parameterKey, parameterValue);
    }

    /**
     * MibeFen unwrapping has to precede destroy. Afterwards getView and getParent return null,
     * getVisibility returns GONE, getChildCount returns 0, and load issues no request.
     */
    public final void destroy() {
        if (maxAdView != null) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_BANNER)) {
                fAdsMibeFenWrapper.removeMibeFenBanner(maxAdView);
            }
            maxAdView.destroy();
        }
        // The listener is kept, but both callbacks are dropped, so a later onImpression cannot
        // call them.
        needChangeStateProtectionClickCallback = null;
        onAdDisplayNetworkCallback = null;
        maxAdView = null;
        maxAdObject = null;
        adMaxWaterfallInfo = null;
    }

    /**
     * Raw revenue from the latest load or display callback, 0 before any ad.
     */
    public final double getRealRevenue() {
        return adMaxRevenue;
    }

    @Nullable
    public final String getFormattedRevenue() {
        return revenue;
    }

    public void setListener(@Nullable FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Nullable
    public String getAnalyticsTag() {
        return analyticsTag;
    }

    public void setAnalyticsTag(@Nullable String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    /**
     * Returns the value last passed to startShowing.
     */
    public boolean getIsBannerShowing() {
        return isStartShowing;
    }

    public void startShowing(boolean startShowing) {
        isStartShowing = startShowing;
        LogManager.Companion.writeLogs("banner startShowing: %s %s %s ", startShowing, waterfallsStatesValue, getUID());
    }

    public boolean getIsBannerLoading() {
        return isBannerLoading;
    }

    @Nullable
    public String getAdMaxUnit() {
        return adMaxUnit;
    }

    @Nullable
    public String getAdMaxNetwork() {
        return adMaxNetwork;
    }

    @Nullable
    public String getAdMaxNetworkInCachedCase() {
        return adMaxNetworkInCachedCase;
    }

    @Nullable
    public String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabledAdaptiveBanner() {
        return isEnableAdaptiveBanner.get();
    }

    public void setLoaded(boolean value) {
        isLoaded = value;
    }

    public void setReadyToSwap(boolean value) {
        readyToSwap = value;
        LogManager.Companion.writeLogs("banner setReadyToSwap: %s %s %s ", value, waterfallsStatesValue, getUID());
    }

    public void setWasShown(boolean value) {
        wasShown = value;
        LogManager.Companion.writeLogs("banner wasShown: %s %s %s ", value, waterfallsStatesValue, getUID());
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    /**
     * Falls back to MATCH_PARENT (-1) when no banner size is known.
     */
    int getBannerWidthPx() {
        return bannerSize != null ? bannerSize.getBannerWidthPx() : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Falls back to WRAP_CONTENT (-2) when no banner size is known.
     */
    int getBannerHeightPx() {
        return bannerSize != null ? bannerSize.getBannerHeightPx() : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean isReadyToSwap() {
        return readyToSwap;
    }

    public boolean isBannerSwamped() {
        return isBannerSwamped;
    }

    public void onBannerSwamped() {
        isBannerSwamped = true;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    private void generateUID() {
        UID = UUID.randomUUID().toString();
    }

    /**
     * Empty hook called after an accepted load, once the cached event is sent.
     */
    public void onLoad() {
    }

    @Nullable
    public MaxAdView getView() {
        return maxAdView;
    }

    /**
     * Empty hook called after a load failure, once the failed event is sent.
     */
    public void onFailed() {
    }

    /**
     * Applies parameters at once instead of deferring them. Only bannerSize and the ad unit follow
     * the new values here; requestDelay is rebuilt only by checkIsNeedApplyNewParams.
     */
    public void setNewFAdsParams(@NonNull FAdsParams fAdsParams) {
        this.fAdsParams = fAdsParams;
        LogManager.Companion.writeLogs("banner newFAdsParams: %s ", this.fAdsParams);
        if (this.fAdsParams.getfAdsBannerSize() != null) {
            bannerSize = this.fAdsParams.getfAdsBannerSize();
        }
        checkAndSetAdUnitId(this.fAdsParams.getAdUnitBanner());
    }

    @Nullable
    public FAdsParams readFAdsParams() {
        return fAdsParams;
    }

    /**
     * Defers the parameters until the next load or forceCheckParams.
     */
    public void setFadsParamsUpdated(@NonNull FAdsParams newFAdsParams) {
        this.newFAdsParams = newFAdsParams;
    }

    /**
     * Defers the parameters past the current request: load skips them until a load answer clears
     * the flag.
     */
    public void setFadsParamsUpdatedActiveBanner(@NonNull FAdsParams newFAdsParams) {
        this.isFadsParamsUpdatedOnActiveBanner = true;
        this.newFAdsParams = newFAdsParams;
    }

    /**
     * Uses 5000 ms when no delay object exists.
     */
    public long readRequestDelay() {
        return requestDelay != null ? requestDelay.getDelay() : 5000;
    }

    /**
     * CALLBACK
     **/

    public void setFunctionTriggerBannerRecreated(@Nullable Function0<Unit> bannerRecreated) {
        functionTriggerBannerRecreated = bannerRecreated;
    }

    /**
     * False without a view. A null new unit counts as changed while a view exists, because
     * equals(null) is false.
     */
    public boolean isBannerAdUnitChanged(@Nullable String newAdUnitBanner) {
        return maxAdView != null
                && !maxAdView.getAdUnitId().equals(newAdUnitBanner);
    }

    /**
     * Returns the last scan result, so a new subscriber learns the current state without waiting
     * for the next impression.
     */
    public boolean setListenerNeedChangeStateProtection(@Nullable GenericCallback<Boolean> needChangeStatusProtection) {
        this.needChangeStateProtectionClickCallback = needChangeStatusProtection;
        return isNetworkFromGoogle;
    }

    /**
     * Returns the last remapped display network, which is empty before any impression ran with a
     * callback set.
     */
    public String setListenerOnAdDisplayNetwork(@Nullable GenericCallback<String> onAdDisplayNetwork) {
        this.onAdDisplayNetworkCallback = onAdDisplayNetwork;
        return adMaxDisplayNetwork;
    }

    /**
     * Rebuilds the click-style map from the ad and hands it to the expanded use case; collapse
     * below does the same.
     */
    @Override
    public final void onAdExpanded(MaxAd ad) {
        maxAdObject = ad;
        prepareClickEventMap(ad);
        fAdsBannerExpandedUseCase.expanded(listener, map);
        LogManager.Companion.writeLogs("banner expanded %s ", UID);
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        maxAdObject = ad;
        prepareClickEventMap(ad);
        fAdsBannerExpandedUseCase.collapsed(listener, map);
        LogManager.Companion.writeLogs("banner collapsed %s", UID);
    }

    /**
     * Only records the ad; no event is sent.
     */
    @Override
    public final void onAdHidden(MaxAd ad) {
        maxAdObject = ad;
        LogManager.Companion.writeLogs("banner onAdHidden  %s ", UID);
    }

    /**
     * Refreshes revenue, network, unit, placement and creative fields without sending an event, so
     * a later impression uses the displayed ad's values.
     */
    @Override
    public final void onAdDisplayed(MaxAd ad) {
        maxAdObject = ad;
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxRevenue = ad.getRevenue();
        adMaxNetwork = ad.getNetworkName();
        adMaxUnit = ad.getAdUnitId();
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        LogManager.Companion.writeLogs("banner onAdDisplayed %s", UID);
    }

    /**
     * Caches every attribute of the ad, then applies the multi-view guards. If the ad is accepted,
     * it arms the impression, sends ad_banner_cached, records timing and the first answer, resets
     * the delay and rechecks refresh. It sends the impression at once unless BANNER_EXTRA_WF is
     * on, in which case setVisibility triggers it.
     */
    @Override
    public final void onAdLoaded(MaxAd ad) {

        maxAdObject = ad;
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
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() :"";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() :"";
        adMaxWaterfall = getWaterfall(ad);
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);
        adMaxWaterfallInfo = ad.getWaterfall();

        // Computed before the guards, so a rejected duplicate answer still updates the cached
        // fields and the revenue text.
        revenue = FAdsUtils.sendImpressionData(listener, adMaxRevenue, adMaxUnit, adMaxNetwork);

        // IS BANNER FAILED?
        if (enableProtectionInCaseBannerFailed()) return;

        //IS DOUBLE CALLBACK AFTER LOADING?
        if (enableProtectionInCaseDoubleCallbackBannerLoaded()) return;


        isNeedSendImpression = true;
        // In single-view mode every answer, including auto-refresh answers, gets a new id. In
        // multi-view mode the request's id is kept, so the request and cached events share it.
        if (isSingleBannerView) {
            generateUID();
        }
        isLoaded = true;
        isBannerLoading = false;
        adMaxNetworkInCachedCase = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork);

        map.clear();
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("adUnit", adMaxUnit);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider, waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "revenue", revenue);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        MaxNetworkResponseInfo networkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(ad);
        if (networkResponseInfo != null) {
            FlagsParams flagsParams = new FlagsParams.Builder()
                    .isBidding(networkResponseInfo.isBidding()).build();
            map.put("flags", fAdsPrepareParamsForEventUseCase.generateParamFlags(flagsParams));
        }
        FAdsUtils.setMediationVersionV3(map);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        // Latency is added to the map before the event is sent, so it travels with
        // ad_banner_cached.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), map);
        LogManager.Companion.writeLogs("banner loaded %s", map);
        FAdsWaterfall.printWaterfallInfo(ad);

        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_banner_cached", map, EventLevel.DEFAULT.level());
        }
        FAdsWaterfall.calculateBannerTimeWaterfall(context, true, null);
        // Taken after the event is sent, from the monotonic clock, which sleep does not reset.
        lifeTime = SystemClock.elapsedRealtime();
        onLoad();

        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "1");
        }
        // Only a successful load resets the delay; failures leave it as it is.
        requestDelay.resetDelay();
        checkAndSetAutoRefresh();
        FAdsWaterfall.setBannerTimeWaterfall();

        FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToListenOnAdLoadedCallback, Function0::invoke);

        // With BANNER_EXTRA_WF on, no immediate impression is sent, and the armed flag waits for
        // setVisibility.
        if (!featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
            onImpression();
        }
    }

    /**
     * True when any network response in the AD_LOADED state has an adapter class name containing
     * either of the two fragments, ignoring case. A null or empty waterfall gives false, and an
     * exception is logged and returns the value found so far.
     */
    private boolean checkThatLoadedBannerFromGoogleNetwork(@Nullable MaxAdWaterfallInfo adMaxWaterfallInfo) {
        boolean isNetworkFromGoogleLoaded = false;
        try {
            if ((adMaxWaterfallInfo != null && adMaxWaterfallInfo.getNetworkResponses() != null && !adMaxWaterfallInfo.getNetworkResponses().isEmpty())) {
                for (MaxNetworkResponseInfo adapterResponse : adMaxWaterfallInfo.getNetworkResponses()) {
                    if (adapterResponse.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                        String adapterClassName = adapterResponse.getMediatedNetwork().getAdapterClassName();
                        if ((StringsKt.contains(adapterClassName, "GoogleAdManagerMediationAdapter", true)
                                || StringsKt.contains(adapterClassName, "GoogleMediationAdapter", true))) {
                            isNetworkFromGoogleLoaded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkThatLoadedBannerFromGoogleNetwork error: %s", e.getLocalizedMessage());
        }
        return isNetworkFromGoogleLoaded;
    }

    /**
     * BANNER PROTECTION
     **/

    private boolean enableProtectionInCaseBannerFailed() {
        // Multi-view mode only: an onAdLoaded arriving after this request already failed is
        // dropped.
        return isBannerFailed && !isSingleBannerView;
    }

    /**
     * Multi-view mode only: a second onAdLoaded for a request that already loaded is dropped.
     */
    private boolean enableProtectionInCaseDoubleCallbackBannerLoaded() {
        return isLoaded && !isSingleBannerView;
    }

    /**
     * Clears the ad and disarms the impression, then sends ad_banner_failed with the error text
     * and code. It records timing with the error text, logs a first-answer 0, rechecks refresh,
     * calls onFailed and starts the extra-waterfall trigger. requestDelay is not reset.
     */
    @Override
    public final void onAdLoadFailed(String s, MaxError maxError) {
        maxAdObject = null;
        isFadsParamsUpdatedOnActiveBanner = false;
        isBannerFailed = true;
        isNeedSendImpression = false;
        if (isSingleBannerView) {
            generateUID();
        }
        isBannerLoading = false;
        adMaxWaterfall = getWaterfall(maxError);
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxError);
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        // The message goes through getMaxAllowedStringForFirebase before being stored.
        map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        map.put("error_code", String.valueOf(maxError.getCode()));
        // Uses the ad unit from the callback argument, not from the current view.
        map.put("adUnit", s);
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider, waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, maxError.getWaterfall(), maxError.getRequestLatencyMillis(), map);
        LogManager.Companion.writeLogs("banner failed to load. %s", map);
        FAdsWaterfall.printWaterfallInfo(maxError);

        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_banner_failed", map, EventLevel.DEFAULT.level());
        }
        FAdsWaterfall.calculateBannerTimeWaterfall(context, false, maxError.toString());
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "0");
        }
        checkAndSetAutoRefresh();

        FAdsWaterfall.setBannerTimeWaterfall();
        onFailed();
        FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToInvokeLoadingExtraWF, Function0::invoke);
    }

    /**
     * Clearing the ad means a later impression carries no bidding flags; no event is sent.
     */
    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        maxAdObject = null;
        LogManager.Companion.writeLogs("banner onAdDisplayFailed %s , error: %s ", UID, maxError.toString());
    }

    /**
     * Builds the click map, stores the JaldaVik click and sends the click twice at important
     * level: as an immediate event and as an immediate event keyed by an Adjust token.
     */
    @Override
    public final void onAdClicked(MaxAd maxAd) {
        this.maxAdObject = maxAd;
        prepareClickEventMap(maxAd);
        fAdsBackgroundTimeTrackingUseCase.clickFromSDK("ad_banner_click",map);
        // Added after clickFromSDK runs, so that call sees the map without EVENT_ID and USER_ID.
        map.put("EVENT_ID", UUID.randomUUID().toString());
        map.put("USER_ID", fAdsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs("banner clicked %s", map);
        fAdsJaldaVikProtectionUseCase.storeClick();

        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEventImmediately("ad_banner_click", map, EventLevel.IMPORTANT.level());
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_banner_click"), map, EventLevel.IMPORTANT.level());
        }
    }

    /**
     * Passes the cached revenue from the latest load or display to the tracker, not the value on
     * this ad; the ad's own revenue appears only in the log.
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        this.maxAdObject = ad;
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePaidEventUseCase.trackAdRevenuePaidEvent(
                ad,
                listener,
                AdFormat.BANNER,
                getRealRevenue());
        LogManager.Companion.writeLogs("banner onAdRevenuePaid: %s revenue: %s, %s ", UID, ad.getRevenue(), ad.toString());
    }

    @Override
    public String toString() {
        return "Banner{" +
                "UID='" + UID + '\'' +
                ", lifeTime=" + lifeTime +
                ", wasShown=" + wasShown +
                ", readyToSwap=" + readyToSwap +
                ", isBannerSwamped=" + isBannerSwamped +
                ", active=" + active +
                ", isLoaded=" + isLoaded +
                ", isBannerLoading=" + isBannerLoading +
                ", isStartShowing=" + isStartShowing +
                ", isEnableAdaptiveBanner=" + isEnableAdaptiveBanner +
                ", isBannerFailed=" + isBannerFailed +
                ", firstAnswer=" + firstAnswer +
                ", refreshTimeServer=" + refreshTimeServer +
                ", creativeId='" + creativeId + '\'' +
                ", adMaxWidth=" + adMaxWidth +
                ", adMaxHeight=" + adMaxHeight +
                ", isNeedSendImpression=" + isNeedSendImpression +
                '}';
    }

    /**
     * Lets a caller re-arm or cancel the pending impression outside the load callbacks.
     */
    public void setNeedSendImpression(boolean needSendImpression) {
        isNeedSendImpression = needSendImpression;
    }

    boolean isNeedSendImpression() {
        return isNeedSendImpression;
    }

    boolean isBannerFailed() {
        return isBannerFailed;
    }

    public void setWaterfallsStatesValue(String waterfallsStatesValue) {
        this.waterfallsStatesValue = waterfallsStatesValue;
    }

    public void setWaterfallIdValue(String waterfallIdValue) {
        this.waterfallIdValue = waterfallIdValue;
    }

    /**
     * Sends only when a listener exists and an ad callback has set a non-empty network. It builds
     * its own map, so the shared event map is untouched, and sends the raw, not remapped, network
     * name.
     */
    public void invokedBlockedZoneClickedEvent(@NonNull String event, @NonNull String key, @NonNull String value) {
        if (listener != null && !TextUtils.isEmpty(adMaxNetwork)) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("event", event);
            eventMap.put(key, value);
            eventMap.put("network", adMaxNetwork);
            FAdsUtils.setMediationVersionV3(eventMap);
            listener.FAdsEventImmediately("ad_sdk_data", eventMap, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Always writes true or false, so a rebuilt view carries an explicit value instead of the SDK
     * default.
     */
    public void setUpDisableAutoRetries(){
        if (maxAdView != null) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_IS_DISABLED_AUTO_RETRIES)) {
                maxAdView.setExtraParameter("disable_auto_retries", "true");
            } else {
                maxAdView.setExtraParameter("disable_auto_retries", "false");
            }
        }
    }

    /**
     * Only ever sets disable_precache to true; nothing here sets it back.
     */
    public void setSequentialCachingDisabled() {
        try {
            if (maxAdView != null) {
                maxAdView.setExtraParameter("disable_precache", "true");
            }
        } catch (Exception exception) {
            LogManager.Companion.writeLogs("checkIsSequentialCachingEnabled error: %s ", exception.getLocalizedMessage());
        }

    }

    @Nullable
    public String getUID() {
        return UID;
    }

    /**
     * Returns 0 after destroy.
     */
    public int getChildCount() {
        return maxAdView == null ? 0 : maxAdView.getChildCount();
    }

    @Nullable
    public ViewParent getParent() {
        return maxAdView == null ? null : maxAdView.getParent();
    }

    /**
     * Returns 8, the value of View.GONE, after destroy.
     */
    public int getVisibility() {
        return maxAdView == null ? 8 : maxAdView.getVisibility();
    }

    /**
     * Hiding also stops auto-refresh, but showing does not restart it here. Each call then tries
     * onImpression, which sends only when the view and parent are visible and an impression is
     * armed.
     */
    public void setVisibility(int visibility) {
        if (maxAdView != null) {
            maxAdView.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                stopMAXBannerViewAutoRefresh();
            }
            LogManager.Companion.writeLogs("banner, setVisibility before onImpression");
            onImpression();
        }
    }

    @Nullable
    public ViewGroup.LayoutParams getLayoutParams() {
        return maxAdView.getLayoutParams();
    }

    @Nullable
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Compares lifecycle flags, collaborators and the view. Each constructor builds its own
     * MaxAdView, which is compared by identity, so two live instances are equal only if they are
     * the same object. After destroy, the remaining fields decide.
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
        if (refreshTimeServer != banner.refreshTimeServer) return false;
        if (!UID.equals(banner.UID)) return false;
        if (listener != null ? !listener.equals(banner.listener) : banner.listener != null)
            return false;
        if (fAdsParams != null ? !fAdsParams.equals(banner.fAdsParams) : banner.fAdsParams != null)
            return false;
        if (newFAdsParams != null ? !newFAdsParams.equals(banner.newFAdsParams) : banner.newFAdsParams != null)
            return false;
        if (bannerSize != null ? !bannerSize.equals(banner.bannerSize) : banner.bannerSize != null)
            return false;
        if (requestDelay != null ? !requestDelay.equals(banner.requestDelay) : banner.requestDelay != null)
            return false;
        if (placement != null ? !placement.equals(banner.placement) : banner.placement != null)
            return false;
        if (analyticsTag != null ? !analyticsTag.equals(banner.analyticsTag) : banner.analyticsTag != null)
            return false;
        if (creativeId != null ? !creativeId.equals(banner.creativeId) : banner.creativeId != null)
            return false;
        return maxAdView != null ? maxAdView.equals(banner.maxAdView) : banner.maxAdView == null;
    }

    /**
     * Uses the same fields as equals with the 31 multiplier. Each long is folded by XOR of its
     * halves; for example, a lifeTime of 2^32+5 contributes 4. Mutable fields change the hash
     * during the lifecycle.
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
        result = 31 * result + (int) (refreshTimeServer ^ (refreshTimeServer >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (analyticsTag != null ? analyticsTag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        result = 31 * result + (maxAdView != null ? maxAdView.hashCode() : 0);
        return result;
    }
}
