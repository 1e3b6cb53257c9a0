/*
 * Wraps one AppLovin MAX banner view, registers itself as that view's ad and revenue listener, and
 * turns the SDK callbacks into analytics events for an optional FAdsApplovinMaxListener. The
 * constructor creates the view, picks its ad unit by feature flag, and applies adaptive or normal
 * layout plus the precache and auto-retry extras. load() first applies any pending params, which
 * may recreate the view, and then internalLoad requests an ad. onAdLoaded and onAdLoadFailed store
 * the ad data in fields, fill the shared map, send the cached or failed event and re-evaluate auto
 * refresh; onImpression sends at most one impression per accepted load, gated by visibility and
 * isNeedSendImpression. The single HashMap `map` is cleared and refilled by every event builder,
 * and isSingleBannerView decides when UID is renewed, whether a request event is sent and whether
 * auto refresh may run.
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
import com.almedex.applovinmax.FAdsParams;
import com.almedex.applovinmax.FAdsRequestDelay;
import com.almedex.applovinmax.FAdsRevenueResolverUseCase;
import com.almedex.applovinmax.FAdsState;
import com.almedex.applovinmax.FAdsUtils;
import com.almedex.applovinmax.FAdsWaterfall;
import com.almedex.applovinmax.GenericCallback;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;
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

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public class BannerExtraWF implements MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Placeholder until generateUID runs; the value is sent as "id" in every event and takes part
     * in equals and hashCode.
     */
    private String UID = "not load yet";
    /**
     * Holds SystemClock.elapsedRealtime() from the last accepted onAdLoaded; stays 0 until then.
     */
    protected long lifeTime;
    /**
     * Cleared by internalLoad at each request, so it only reflects the current load once
     * setWasShown is called for it.
     */
    protected boolean wasShown;
    private boolean readyToSwap;
    private boolean isBannerSwamped;
    private boolean active;
    private boolean isLoaded;
    private boolean isBannerLoading;
    private boolean isStartShowing;
    /**
     * Set to true only inside applyAdaptiveBannerParams and to false only inside
     * applyNormalBannerParams, so it tracks the layout last applied to the current view.
     */
    private final AtomicBoolean isEnableAdaptiveBanner = new AtomicBoolean();
    /**
     * Set by onAdLoadFailed and cleared at each request; in several-template mode it makes a later
     * onAdLoaded for the same request return early.
     */
    private boolean isBannerFailed;
    @Nullable
    private FAdsApplovinMaxListener listener;
    @Nullable
    private FAdsParams newFAdsParams = null;
    /**
     * Lets FAdsLogger record LOAD_BANNER only for the first load result of this instance: "1" on
     * success, "0" on failure.
     */
    private boolean firstAnswer = true;
    private long refreshTimeServer = 0;
    @Nullable
    private String placement = null;
    @Nullable
    private String analyticsTag = null;
    @Nullable
    private MaxAdView maxAdView;
    /**
     * Rebuilt from the current params whenever they change and reset after each accepted load;
     * readRequestDelay falls back to 5000 ms when it is null.
     */
    private FAdsRequestDelay requestDelay;
    @Nullable
    private String creativeId = null;
    @Nullable
    private String adReviewCreativeId = "";
    private double adMaxRevenue = 0;
    @Nullable
    private String adMaxUnit = "";
    @Nullable
    private String adMaxNetwork = "";
    /**
     * Remapped network name of the last accepted load, kept for getAdMaxNetworkInCachedCase.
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
     * Updated only at impression time while onAdDisplayNetworkCallback is set; returned by
     * setListenerOnAdDisplayNetwork and stays "" until then.
     */
    @Nullable
    private String adMaxDisplayNetwork = "";
    /**
     * Waterfall of the last loaded ad; onImpression scans it to decide whether a Google adapter
     * served the banner.
     */
    @Nullable
    private MaxAdWaterfallInfo adMaxWaterfallInfo;
    private int adMaxWidth = 0;
    private int adMaxHeight = 0;
    /**
     * Set to true by an accepted onAdLoaded and to false after an impression is sent or a load
     * fails, so each load yields at most one impression event.
     */
    private boolean isNeedSendImpression = false;
    /**
     * True while params arrived through setFadsParamsUpdatedActiveBanner; load() then skips
     * applying them, and the next load result clears the flag.
     */
    private boolean isFadsParamsUpdatedOnActiveBanner = false;
    /**
     * True by default; setSingleBannerView(false) switches to several-template mode, which changes
     * UID handling, request events, load guards and auto refresh.
     */
    private boolean isSingleBannerView = true;
    private boolean isNetworkFromGoogle = false;
    /**
     * Both values are set from outside and fed to FAdsBannerWaterfallStatesUseCase, together with
     * the factory's cached banner models, to build the "waterfallsStates" and "waterfallsRevenues"
     * params.
     */
    private String waterfallsStatesValue = "";
    private String waterfallIdValue = "";
    /**
     * One map reused by every event builder; each builder clears it first, so its contents are
     * those of the last event built, and the listener receives this same instance.
     */
    private final HashMap<String, String> map = new HashMap<>();
    private final FAdsRevenueResolverUseCase revenuePaidEventUseCase;
    private final FadsUserReportingCommonAPI fadsUserReportingCommon;
    private final FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    protected Context context;
    private FAdsParams fAdsParams;
    private FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase;
    private FAdsBannerExpandedUseCase fAdsBannerExpandedUseCase;
    private FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase;
    @NonNull
    private FAdsBannerExtraWFModel fAdsBannerExtraWFModel;
    private FAdsBannerSize bannerSize;
    /**
     * Last MaxAd reported by the SDK; it is reset to null at each request, on load or display
     * failure and in destroy.
     */
    @Nullable
    private MaxAd maxAdObject;
    /**
     * When set, it receives at each impression whether the loaded ad came through a Google
     * adapter.
     */
    @Nullable
    private GenericCallback<Boolean> needChangeStateProtectionClickCallback;
    @Nullable
    private GenericCallback<String> onAdDisplayNetworkCallback;
    private FAdsJaldaVikProtectionUseCase fAdsJaldaVikProtectionUseCase;

    /**
     * Конструктор инициализирует MaxAdView и подписывается слушателями.
     *
     * @param activity Активная Activity.
     * @param fAdsParams Параметры инициализации бЭннера
     */
    protected BannerExtraWF(@NonNull final Activity activity, @NonNull FAdsParams fAdsParams,
                     @Nullable FadsUserReportingCommonAPI fadsUserReportingCommon,
                     @NonNull FAdsRevenueResolverUseCase revenuePaidEventUseCase,
                     @NonNull FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase,
                     @NonNull FeatureFlagProvider featureFlagProvider,
                     @NonNull FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase,
                     @NonNull FAdsBannerExtraWFModel fAdsBannerExtraWFModel,
                     @NonNull FAdsBannerExpandedUseCase fAdsBannerExpandedUseCase,
                     @NonNull FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase,
                     @NonNull FAdsJaldaVikProtectionUseCase fAdsJaldaVikProtectionUseCase) {
        // With IS_CLICK_TREATMENT_FOR_BANNER on, the ad unit comes from
        // fAdsJaldaVikProtectionUseCase based on the params' banner unit; otherwise it comes from
        // the waterfall model.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)) {
            maxAdView = new MaxAdView(fAdsJaldaVikProtectionUseCase.getCTRAdUnitOrDefault(fAdsParams.getAdUnitBanner()), activity);
        } else {
            maxAdView = new MaxAdView(fAdsBannerExtraWFModel.getAdUnit(), activity);
        }
        // Both listeners point to this instance, so every load, display, click and revenue
        // callback of the view lands in the overrides below.
        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);
        this.revenuePaidEventUseCase = revenuePaidEventUseCase;
        this.fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase;
        this.featureFlagProvider = featureFlagProvider;
        context = activity;
        this.fAdsParams = fAdsParams;
        this.fadsUserReportingCommon = fadsUserReportingCommon;
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase;
        this.fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase;
        this.fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase;
        // The first argument is a fixed 5 000 ms; the params supply the configured banner request
        // delay.
        requestDelay = new FAdsRequestDelay(5_000L, fAdsParams.getBannerRequestDelay());
        this.fAdsBannerExtraWFModel = fAdsBannerExtraWFModel;
        bannerSize = fAdsParams.getfAdsBannerSize();
        this.fAdsJaldaVikProtectionUseCase = fAdsJaldaVikProtectionUseCase;
        setActive(true);
        // The layer type is only changed when hardware acceleration is requested; otherwise the
        // view keeps its default.
        setUpBannerLayerType(fAdsParams.isHardwareAcceleration());
        // The adaptive layout needs both the user flag and the config flag; if either is off, the
        // normal layout is used.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
                featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            applyAdaptiveBannerParams();
        } else {
            applyNormalBannerParams();
        }
        // These extras are set on the view just created; checkAndSetAdUnitId repeats the same
        // calls after it recreates the view.
        checkIsSequentialCachingEnabled();
        setUpDisableAutoRetries();
    }

    @MainThread
    private void applyAdaptiveBannerParams() {
        // Does nothing without a banner size or a view; the width matches the parent, and the
        // height is the size's pixel height.
        if (fAdsParams.getfAdsBannerSize() != null && maxAdView != null) {
            isEnableAdaptiveBanner.set(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, fAdsParams.getfAdsBannerSize().getBannerHeightPx());
            maxAdView.setLayoutParams(layoutParams);
            maxAdView.setExtraParameter("adaptive_banner", "true");
            setUpBackgroundColorForAdaptiveBanner(maxAdView);
            LogManager.Companion.writeLogs("create adaptive BannerExtra ");
        }
    }

    @MainThread
    private void applyNormalBannerParams() {
        // Same layout rule as the adaptive case, but with a transparent background and without the
        // "adaptive_banner" extra.
        if (fAdsParams != null && fAdsParams.getfAdsBannerSize() != null && maxAdView != null) {
            isEnableAdaptiveBanner.set(false);
            maxAdView.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, fAdsParams.getfAdsBannerSize().getBannerHeightPx());
            maxAdView.setLayoutParams(layoutParams);
            LogManager.Companion.writeLogs("create default BannerExtra ");
        }
    }

    /**
     * Recreates the view when the ad unit changes and replays the whole constructor setup on the
     * new instance.
     */
    private void checkAndSetAdUnitId(String adUnitId) {
        // With the click-treatment flag on, the argument is ignored and the unit is chosen the
        // same way as in the constructor.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)) {
            adUnitId = fAdsJaldaVikProtectionUseCase.getCTRAdUnitOrDefault(fAdsParams.getAdUnitBanner());
        }
        // Does nothing without a view or when the unit is unchanged, so repeated calls with the
        // same unit keep the current view and its loaded ad.
        if (maxAdView != null && isBannerAdUnitChanged(adUnitId)) { // if needed destroy and create again
            maxAdView.destroy();
            maxAdView = null;
            // context holds the Activity passed to the constructor, which makes this cast hold.
            maxAdView = new MaxAdView(adUnitId, (Activity) context);
            // The new view has no parent yet, so this call takes the stop-refresh branch until the
            // view is attached and the method is called again.
            checkAndSetAutoRefresh();
            maxAdView.setListener(this);
            maxAdView.setRevenueListener(this);
            setUpBannerLayerType(fAdsParams.isHardwareAcceleration());
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
                    featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
                applyAdaptiveBannerParams();
            } else {
                applyNormalBannerParams();
            }
            checkIsSequentialCachingEnabled();
            setUpDisableAutoRetries();
        }
    }

    /**
     * Applies pending params: swaps fAdsParams, keeps the old banner size if the new one has none,
     * rebuilds requestDelay (its progress is lost) and may recreate the view for a new ad unit.
     */
    private void checkIsNeedApplyNewParams() {
        if (newFAdsParams != null) {
            LogManager.Companion.writeLogs("bannerExtra newFAdsParams: %s ", newFAdsParams);
            fAdsParams = newFAdsParams;
            if (fAdsParams.getfAdsBannerSize() != null) bannerSize = fAdsParams.getfAdsBannerSize();
            requestDelay = new FAdsRequestDelay(5_000L, fAdsParams.getBannerRequestDelay());
            checkAndSetAdUnitId(fAdsBannerExtraWFModel.getAdUnit());
            // Cleared last, so a later load or forceCheckParams does nothing until new params are
            // stored again.
            newFAdsParams = null;
        }
    }

    private void checkIsSequentialCachingEnabled() {
        try {
            // With MEDIATION_SEQUENTIAL_CACHING_BANNER on, the view gets the "disable_precache"
            // extra; any exception is only logged.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_BANNER))
                setSequentialCachingDisabled();
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkIsSequentialCachingEnabled bannerExtra error: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Returns true if any network response in the waterfall reached AD_LOADED with an adapter
     * class name containing either Google adapter name, case ignored; a null or empty waterfall,
     * or any exception, gives false.
     */
    private boolean checkThatLoadedBannerFromGoogleNetwork(@Nullable MaxAdWaterfallInfo adWaterfallInfo) {
        boolean isNetworkFromGoogle = false;
        try {
            if (adWaterfallInfo != null && adWaterfallInfo.getNetworkResponses() != null && !adWaterfallInfo.getNetworkResponses().isEmpty()) {
                // The loop does not stop at the first match, but the flag is only ever set to
                // true, so the result is the same as for an any-match test.
                for (MaxNetworkResponseInfo response : adWaterfallInfo.getNetworkResponses()) {
                    if (response.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED &&
                            (StringsKt.contains(response.getMediatedNetwork().getAdapterClassName(), "GoogleAdManagerMediationAdapter", true) ||
                                    StringsKt.contains(response.getMediatedNetwork().getAdapterClassName(), "GoogleMediationAdapter", true))) {
                        isNetworkFromGoogle = true;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkThatLoadedBannerFromGoogleNetwork bannerExtra error: %s", e.getLocalizedMessage());
        }
        return isNetworkFromGoogle;
    }

    /**
     * Used only in several-template mode: a load that has already failed makes onAdLoaded return
     * early.
     */
    private boolean enableProtectionInCaseBannerFailed() {
        return (isBannerFailed && !isSingleBannerView);
    }

    /**
     * Used only in several-template mode: a second onAdLoaded after one already set isLoaded is
     * ignored.
     */
    private boolean enableProtectionInCaseDoubleCallbackBannerLoaded() {
        return (isLoaded && !isSingleBannerView);
    }

    /**
     * Устанавливает внутренний идентификатор.
     */
    private void generateUID() {
        UID = UUID.randomUUID().toString();
    }

    /**
     * Запрос загрузки бЭннера.
     *
     * @param adTypeKey Ключ локального extra-параметра MaxAdView, либо null.
     * @param adType    Значение локального extra-параметра MaxAdView.
     */
    private void internalLoad(@Nullable String adTypeKey, @Nullable Object adType) {
        // Clears the previous ad before requesting, so the callbacks for this request start from a
        // clean state; without a view nothing else happens.
        maxAdObject = null;
        if (maxAdView != null) {
            // Marks the start of the banner waterfall timer, which calculateBannerTimeWaterfall
            // later reads in the load callbacks.
            FAdsWaterfall.setBannerTimeWaterfall();
            wasShown = false;
            isLoaded = false;
            isBannerFailed = false;
            // Only several-template mode gets a fresh UID and an "ad_banner_request" event here;
            // in single mode the UID is renewed when the load result arrives.
            if (!isSingleBannerView) {  // several templates: request event from each of them
                generateUID();
                map.clear();
                map.put("id", UID);
                map.put("connection", FAdsConnectivity.getConnectionName(context, false));
                map.put("adUnit", maxAdView.getAdUnitId());
                map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider,
                        waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
                FAdsUtils.setMediationVersionV3(map);
                if (listener != null) {
                    listener.FAdsEvent("ad_banner_request", map, EventLevel.DEFAULT.level());
                }
            }
            LogManager.Companion.writeLogs("bannerExtra requested %s", map);
            // The local extra is set only for a non-null key; the value may be null.
            if (adTypeKey != null)
                maxAdView.setLocalExtraParameter(adTypeKey, adType);
            maxAdView.loadAd();
        }
    }

    private void loadBanner(String adTypeKey, Object adType) {
        internalLoad(adTypeKey, adType);
    }

    /**
     * Отправка события об Impression.
     */
    private void onImpression() {
        // Proceeds only when the view and its FrameLayout parent are both visible and an accepted
        // load has not yet been reported.
        if (checkNeedShowImpression()) {
            // The revenue string comes from FAdsUtils, which also receives the listener; when it
            // is empty, the "revenue" param is left out.
            String revenue = FAdsUtils.sendImpressionData(listener, adMaxRevenue, adMaxUnit, adMaxNetwork);
            String waterfallStatesFinalValue = FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider,
                    waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels());
            String waterfallRevenuesFinalValue = FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStatesRevenue(featureFlagProvider,
                    waterfallIdValue, revenue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels());
            // The map is rebuilt from the fields stored by onAdLoaded and onAdDisplayed, so the
            // event describes the last ad loaded or displayed.
            map.clear();
            map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
            if (!TextUtils.isEmpty(revenue)) {
                map.put("revenue", revenue);
            }
            map.put("id", UID);
            map.put("connection", FAdsConnectivity.getConnectionName(context, false));
            if (maxAdView != null) map.put("adUnit", maxAdView.getAdUnitId());
            // Uses the size recorded at load, e.g. a 320 by 50 ad gives "320x50".
            map.put("size", adMaxWidth + "x" + adMaxHeight);
            map.put("placement", getPlacement() == null ? "" : getPlacement());
            if (!TextUtils.isEmpty(creativeId)) {
                map.put("creative_id", creativeId);
            }
            map.put("waterfallsStates", waterfallStatesFinalValue);
            if (!TextUtils.isEmpty(waterfallRevenuesFinalValue)) {
                map.put("waterfallsRevenues", waterfallRevenuesFinalValue);
            }
            FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
            FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
            FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
            setUpAdReviewCreativeId(map);
            // The "flags" param is added only when the use case finds the current network response
            // in the ad's waterfall; it then carries the bidding state.
            MaxNetworkResponseInfo currentMaxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAdObject);
            if (currentMaxNetworkResponseInfo != null) {
                FlagsParams flagsParams = new FlagsParams.Builder()
                        .isBidding(currentMaxNetworkResponseInfo.isBidding())
                        .build();
                map.put("flags", fAdsPrepareParamsForEventUseCase.generateParamFlags(flagsParams));
            }
            FAdsUtils.setMediationVersionV3(map);
            // The Google check is run only when a callback is registered, and the result is also
            // kept for setListenerNeedChangeStateProtection.
            if (needChangeStateProtectionClickCallback != null) {
                isNetworkFromGoogle = checkThatLoadedBannerFromGoogleNetwork(adMaxWaterfallInfo);
                needChangeStateProtectionClickCallback.invoke(isNetworkFromGoogle);
            }
            if (onAdDisplayNetworkCallback != null) {
                adMaxDisplayNetwork = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork);
                onAdDisplayNetworkCallback.invoke(adMaxDisplayNetwork);
            }
            if (fadsUserReportingCommon != null) {
                fadsUserReportingCommon.storeRevenue(revenue, FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                        adMaxNetwork, adMaxUnit, adMaxDisplayName, revenue, adMaxRevenuePrecision
                ));
            }
            // Counts this impression in fAdsJaldaVikProtectionUseCase, which also stores clicks in
            // onAdClicked.
            fAdsJaldaVikProtectionUseCase.storeImpression();
            // В событии onImpression`а вызываем FAdsEvent.
            if (listener != null) {
                listener.FAdsEvent("ad_banner_impression", map, EventLevel.IMPORTANT.level());
            }
            fAdsCustomAdImpressionUseCase.invoke(adMaxNetwork, adMaxUnit, adMaxDisplayName, revenue, adMaxRevenuePrecision,
                    listener, featureFlagProvider);
            // Cleared after sending, so a second setVisibility call for the same load does not
            // report it again.
            isNeedSendImpression = false;
        } else {
            LogManager.Companion.writeLogs("bannerExtra, checkNeedShowImpression() error ");
        }
    }

    /**
     * Refreshes the ad fields from the callback's ad, turning null creative and DSP ids into "",
     * and builds the map shared by click, expand and collapse events; revenue and size are not
     * touched.
     */
    private void prepareClickEventMap(MaxAd ad) {
        maxAdObject = ad;
        adMaxUnit = ad.getAdUnitId();
        adMaxNetwork = ad.getNetworkName();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adMaxRevenuePrecision = ad.getRevenuePrecision();
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() : "";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxNetworkPlacement = ad.getNetworkPlacement();

        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider,
                waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        // Unlike the other events, the test name is taken directly from the ad rather than from
        // the stored field.
        FAdsUtils.prepareEvent(map, "waterfallTestName", FAdsWaterfall.getWaterfallTestName(ad));
        FAdsUtils.setMediationVersionV3(map);
    }

    private void setUpAdReviewCreativeId(@NonNull HashMap<String, String> map) {
        // The key is added only when a non-empty id was captured from a load, display, click or
        // revenue callback.
        if (!TextUtils.isEmpty(adReviewCreativeId)) {
            map.put("creative_id_ext", adReviewCreativeId);
        }
    }

    private void setUpBackgroundColorForAdaptiveBanner(@NotNull MaxAdView maxAdView) {
        try {
            // A color of 0 gives a transparent background; any other value is split into four
            // components by FAdsUtils and passed to Color.argb.
            int userColor = fAdsParams.getFadsApplyBannerBackground();
            int[] argb = FAdsUtils.getARGBFromHex(userColor);
            maxAdView.setBackgroundColor(userColor != 0 ? Color.argb(argb[0], argb[1], argb[2], argb[3]) : Color.TRANSPARENT);
        } catch (Throwable throwable) {
            LogManager.Companion.writeLogs("create adaptive BannerExtra error BG: %s", throwable.getLocalizedMessage());
        }
    }

    private void setUpBannerLayerType(boolean isHardwareAcceleration) {
        // Nothing is done when hardware acceleration is off; a failure while setting the layer is
        // only logged.
        if (isHardwareAcceleration) { // hardware accelerated
            try {
                if (maxAdView != null)
                    maxAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } catch (Exception e) {
                LogManager.Companion.writeLogs("setUpBannerExtraLayerType error: %s ", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Auto refresh runs only when the view has a visible FrameLayout parent and the instance is in
     * single mode; every other case stops it.
     */
    void checkAndSetAutoRefresh() {
        try {
            if (getParent() != null && maxAdView != null) {
                // A parent of another type throws here; the exception is caught and logged, and
                // the refresh state is left unchanged.
                FrameLayout frameLayout = (FrameLayout) getParent();
                if (frameLayout.getVisibility() == View.VISIBLE) {
                    // in case of single template -> set auto refresh
                    if (isSingleBannerView) {
                        maxAdView.startAutoRefresh();
                    } else {
                        stopMAXBannerViewAutoRefresh();
                    }
                } else {
                    stopMAXBannerViewAutoRefresh();
                }
            } else {
                stopMAXBannerViewAutoRefresh();
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkAndSetAutoRefresh bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * All four conditions must hold: the view and parent are visible, the parent is a FrameLayout,
     * and an accepted load awaits its impression; an exception gives false.
     */
    boolean checkNeedShowImpression() {
        try {
            FrameLayout frameLayout = (FrameLayout) getParent();
            return getVisibility() == View.VISIBLE && frameLayout != null && frameLayout.getVisibility() == View.VISIBLE && isNeedSendImpression;
        } catch (Exception e) {
            LogManager.Companion.writeLogs("bannerExtra checkNeedShowImpression error: %s ", e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Освобождает все ссылки
     */
    public final void destroy() {
        // After this, getView returns null, getVisibility returns GONE, getChildCount returns 0,
        // and a later load no longer requests an ad.
        if (maxAdView != null) maxAdView.destroy();
        needChangeStateProtectionClickCallback = null;
        onAdDisplayNetworkCallback = null;
        maxAdView = null;
        maxAdObject = null;
        adMaxWaterfallInfo = null;
    }

    /**
     * Compares the current load and show flags, UID, listener, params, size, delay, texts and
     * view, so the result changes as the callbacks update these fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BannerExtraWF that = (BannerExtraWF) o;
        if (lifeTime != that.lifeTime) return false;
        if (wasShown != that.wasShown) return false;
        if (readyToSwap != that.readyToSwap) return false;
        if (isBannerSwamped != that.isBannerSwamped) return false;
        if (active != that.active) return false;
        if (isLoaded != that.isLoaded) return false;
        if (isBannerLoading != that.isBannerLoading) return false;
        if (isStartShowing != that.isStartShowing) return false;
        if (isEnableAdaptiveBanner.get() != that.isEnableAdaptiveBanner.get()) return false;
        if (isBannerFailed != that.isBannerFailed) return false;
        if (firstAnswer != that.firstAnswer) return false;
        if (refreshTimeServer != that.refreshTimeServer) return false;
        if (!UID.equals(that.UID)) return false;
        if (listener != null ? !listener.equals(that.listener) : that.listener != null) return false;
        if (fAdsParams != null ? !fAdsParams.equals(that.fAdsParams) : that.fAdsParams != null)
            return false;
        if (newFAdsParams != null ? !newFAdsParams.equals(that.newFAdsParams) : that.newFAdsParams != null)
            return false;
        if (bannerSize != null ? !bannerSize.equals(that.bannerSize) : that.bannerSize != null)
            return false;
        if (requestDelay != null ? !requestDelay.equals(that.requestDelay) : that.requestDelay != null)
            return false;
        if (placement != null ? !placement.equals(that.placement) : that.placement != null)
            return false;
        if (analyticsTag != null ? !analyticsTag.equals(that.analyticsTag) : that.analyticsTag != null)
            return false;
        if (creativeId != null ? !creativeId.equals(that.creativeId) : that.creativeId != null)
            return false;
        return maxAdView != null ? maxAdView.equals(that.maxAdView) : that.maxAdView == null;
    }

    /**
     * Applies pending params even when they were stored for the active banner, which load() itself
     * skips.
     */
    public void forceCheckParams() {
        checkIsNeedApplyNewParams();
    }

    @Nullable
    public String getAdMaxNetworkInCachedCase() {
        return adMaxNetworkInCachedCase;
    }

    @Nullable
    public String getAnalyticsTag() {
        return analyticsTag;
    }

    /**
     * Without a banner size it returns -2 for the height and -1 for the width.
     */
    int getBannerHeightPx() {
        return bannerSize != null ? bannerSize.getBannerHeightPx() : -2;
    }

    int getBannerWidthPx() {
        return bannerSize != null ? bannerSize.getBannerWidthPx() : -1;
    }

    /**
     * Reports 0 when the view is gone, for example after destroy.
     */
    public int getChildCount() {
        return maxAdView == null ? 0 : maxAdView.getChildCount();
    }

    public boolean getIsBannerLoading() {
        return isBannerLoading;
    }

    public boolean getIsBannerShowing() {
        return isStartShowing;
    }

    @Nullable
    ViewGroup.LayoutParams getLayoutParams() {
        return maxAdView.getLayoutParams();
    }

    @Nullable
    public ViewParent getParent() {
        return maxAdView == null ? null : maxAdView.getParent();
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    public final double getRealRevenue() {
        return adMaxRevenue;
    }

    @Nullable
    public String getUID() {
        return UID;
    }

    @Nullable
    public MaxAdView getView() {
        return maxAdView;
    }

    /**
     * GONE when no view exists, which also makes checkNeedShowImpression fail.
     */
    public int getVisibility() {
        return maxAdView == null ? View.GONE : maxAdView.getVisibility();
    }

    @Override
    public int hashCode() {
        int result = UID.hashCode();
        // Folds the 64-bit value into an int by XOR-ing its high and low halves, the same way as
        // for refreshTimeServer below.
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

    /**
     * Sent only when a listener exists and a network name has been recorded by a load, display or
     * click callback; it uses a new map, so the shared map is left unchanged.
     */
    public void invokedBlockedZoneClickedEvent(@NonNull String eventType, @NonNull String paramKey, @NonNull String paramValue) {
        if (listener != null && !TextUtils.isEmpty(adMaxNetwork)) {
            HashMap<String, String> event = new HashMap<>();
            event.put("event", eventType);
            event.put(paramKey, paramValue);
            event.put("network", adMaxNetwork);
            FAdsUtils.setMediationVersionV3(event);
            // Sent through the immediate path as "ad_sdk_data", not as a queued FAdsEvent.
            listener.FAdsEventImmediately("ad_sdk_data", event, EventLevel.DEFAULT.level());
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * False when there is no view; a null argument counts as a change, because String.equals(null)
     * is false.
     */
    public boolean isBannerAdUnitChanged(String adUnitId) {
        return maxAdView != null && !maxAdView.getAdUnitId().equals(adUnitId);
    }

    boolean isBannerFailed() {
        return isBannerFailed;
    }

    public boolean isBannerSwamped() {
        return isBannerSwamped;
    }

    public boolean isEnabledAdaptiveBanner() {
        return isEnableAdaptiveBanner.get();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    boolean isNeedSendImpression() {
        return isNeedSendImpression;
    }

    public boolean isReadyToSwap() {
        return readyToSwap;
    }

    /**
     * Загрузка баннера; перед ней применяются обновлённые параметры, если они были заданы.
     *
     * @param adTypeKey Ключ локального extra-параметра MaxAdView, либо null.
     * @param adType    Значение локального extra-параметра MaxAdView.
     */
    public void load(@Nullable final String adTypeKey, @Nullable Object adType) {
        // Flags are set before the request so that callers see the banner as loading; pending
        // params are applied first so a new ad unit or delay is used for this request.
        isBannerLoading = true;
        isBannerSwamped = false;
        setActive(true);
        if (!isFadsParamsUpdatedOnActiveBanner) {
            checkIsNeedApplyNewParams();
        }
        loadBanner(adTypeKey, adType);
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // The shared map is filled by prepareClickEventMap, passed to the background-time use
        // case, and only then gets EVENT_ID and USER_ID before the two immediate sends.
        maxAdObject = ad;
        prepareClickEventMap(ad);
        fAdsBackgroundTimeTrackingUseCase.clickFromSDK("ad_banner_click", map);
        map.put("EVENT_ID", UUID.randomUUID().toString());
        map.put("USER_ID", fAdsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs("bannerExtra clicked %s", map);
        fAdsJaldaVikProtectionUseCase.storeClick();
        if (listener != null) {
            listener.FAdsEventImmediately("ad_banner_click", map, EventLevel.IMPORTANT.level());
            // The same map goes to the Adjust-specific method with the token resolved for
            // "ad_banner_click".
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_banner_click"), map, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        // Expand and collapse reuse the click map; the expanded use case decides what is sent with
        // it.
        maxAdObject = ad;
        prepareClickEventMap(ad);
        fAdsBannerExpandedUseCase.collapsed(listener, map);
        LogManager.Companion.writeLogs("bannerExtra collapsed %s", UID);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Only drops the ad reference and logs; no event is sent and the load flags stay as they
        // are.
        maxAdObject = null;
        LogManager.Companion.writeLogs("bannerExtra onAdDisplayFailed %s , error: %s ", UID, error.toString());
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Updates the revenue, network, unit, placement and creative ids so that a later
        // impression or click describes the displayed ad; no event is sent here.
        maxAdObject = ad;
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxRevenue = ad.getRevenue();
        adMaxNetwork = ad.getNetworkName();
        adMaxUnit = ad.getAdUnitId();
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        LogManager.Companion.writeLogs("bannerExtra onAdDisplayed %s", UID);
    }

    @Override
    public final void onAdExpanded(MaxAd ad) {
        maxAdObject = ad;
        prepareClickEventMap(ad);
        fAdsBannerExpandedUseCase.expanded(listener, map);
        LogManager.Companion.writeLogs("bannerExtra expanded %s ", UID);
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Only the ad reference and a log line are updated.
        maxAdObject = ad;
        LogManager.Companion.writeLogs("bannerExtra onAdHidden  %s ", UID);
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // No impression may follow a failed load, and the active-banner flag is cleared so the
        // next load applies pending params.
        maxAdObject = null;
        isFadsParamsUpdatedOnActiveBanner = false;
        isBannerFailed = true;
        isNeedSendImpression = false;
        // In single mode every load result gets its own UID; several-template mode already renewed
        // it at request time.
        if (isSingleBannerView) generateUID();
        isBannerLoading = false;
        adMaxWaterfall = getWaterfall(error);
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(error);
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        // The error message is shortened by FAdsUtils before it is put in the event.
        map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
        map.put("error_code", String.valueOf(error.getCode()));
        map.put("adUnit", adUnitId);
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider,
                waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        // Adds latency data for the failed waterfall to the map, using the error's waterfall and
        // request latency.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                error.getWaterfall(), error.getRequestLatencyMillis(), map);
        LogManager.Companion.writeLogs("bannerExtra failed to load. %s", map);
        FAdsWaterfall.printWaterfallInfo(error);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_failed", map, EventLevel.DEFAULT.level());
        }
        // Closes the waterfall timer as a failure with the error text, then restarts it below for
        // the next attempt.
        FAdsWaterfall.calculateBannerTimeWaterfall(context, false, error.toString());
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "0");
        }
        // Refresh is re-evaluated after a failure, so in single mode with a visible parent the SDK
        // keeps refreshing.
        checkAndSetAutoRefresh();
        FAdsWaterfall.setBannerTimeWaterfall();
        // Hook for subclasses, called last, after the event has been sent and refresh has been
        // re-evaluated.
        onFailed();
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Every ad field is stored before the guard below, so even an ignored callback overwrites
        // the stored ad data.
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
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() : "";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() : "";
        adMaxWaterfall = getWaterfall(ad);
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);
        adMaxWaterfallInfo = ad.getWaterfall();

        // The revenue string is computed before the guard, so this call runs for every load
        // callback, accepted or not.
        String revenue = FAdsUtils.sendImpressionData(listener, adMaxRevenue, adMaxUnit, adMaxNetwork);
        // Protection from a double callback about banner loaded.
        // If we want to enable several templates banners - we should set `setSingleBannerView`
        if (enableProtectionInCaseBannerFailed() || enableProtectionInCaseDoubleCallbackBannerLoaded())
            return;
        // Accepting the load arms the impression and ends the loading state; single mode takes a
        // new UID for this result.
        isNeedSendImpression = true;
        if (isSingleBannerView) generateUID();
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
        map.put("waterfallsStates", FAdsBannerWaterfallStatesUseCase.Companion.createWaterfallStates(featureFlagProvider,
                waterfallsStatesValue, FAdsBannerExtraWFFactory.Companion.getCachedArrayOfAllTypeOfBannerWFModels()));
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "revenue", revenue);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        MaxNetworkResponseInfo currentMaxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(ad);
        if (currentMaxNetworkResponseInfo != null) {
            FlagsParams flagsParams = new FlagsParams.Builder()
                    .isBidding(currentMaxNetworkResponseInfo.isBidding())
                    .build();
            map.put("flags", fAdsPrepareParamsForEventUseCase.generateParamFlags(flagsParams));
        }
        FAdsUtils.setMediationVersionV3(map);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        // Adds latency data for the loaded waterfall to the map, using the ad's waterfall and
        // request latency.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                ad.getWaterfall(), ad.getRequestLatencyMillis(), map);
        LogManager.Companion.writeLogs("bannerExtra loaded %s", map);
        FAdsWaterfall.printWaterfallInfo(ad);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_cached", map, EventLevel.DEFAULT.level());
        }
        FAdsWaterfall.calculateBannerTimeWaterfall(context, true, null);
        // Stamps the load time before the onLoad hook, so subclasses see the new value there.
        lifeTime = SystemClock.elapsedRealtime();
        onLoad();
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "1");
        }
        // A successful load resets the request delay.
        requestDelay.resetDelay();
        checkAndSetAutoRefresh();
        FAdsWaterfall.setBannerTimeWaterfall();
        // With BANNER_EXTRA_WF off, the impression is attempted right after loading; with it on,
        // it waits for setVisibility, and both paths still need checkNeedShowImpression to pass.
        if (!featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
            onImpression();
        }
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Revenue tracking gets both the ad and the revenue stored at load or display, which may
        // differ from this ad's own value.
        maxAdObject = ad;
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePaidEventUseCase.trackAdRevenuePaidEvent(ad, listener, AdFormat.BANNER, getRealRevenue());
        LogManager.Companion.writeLogs("bannerExtra onAdRevenuePaid: %s revenue: %s, %s ", UID, ad.getRevenue(), ad.toString());
    }

    /**
     * load() clears this flag again, so it only marks the current load.
     */
    public void onBannerSwamped() {
        isBannerSwamped = true;
    }

    /**
     * Empty hooks called at the end of failure and load handling; subclasses override them.
     */
    public void onFailed() {
    }

    public void onLoad() {
    }

    @Nullable
    protected FAdsParams readFAdsParams() {
        return fAdsParams;
    }

    /**
     * Without a delay object this returns the same 5 000 ms base that the constructor passes.
     */
    public long readRequestDelay() {
        return requestDelay == null ? 5_000L : requestDelay.getDelay();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAnalyticsTag(@Nullable final String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    /**
     * Stored until the next load or forceCheckParams; a second call before then replaces the
     * first.
     */
    public void setFadsParamsUpdated(@NonNull FAdsParams fAdsParams) {
        newFAdsParams = fAdsParams;
    }

    /**
     * Marks params for the active banner: load() will not apply them until a load result clears
     * the flag, but forceCheckParams applies them at once.
     */
    public void setFadsParamsUpdatedActiveBanner(@NonNull FAdsParams fAdsParams) {
        isFadsParamsUpdatedOnActiveBanner = true;
        newFAdsParams = fAdsParams;
    }

    public void setListener(@Nullable FAdsApplovinMaxListener fAdsApplovinMaxListener) {
        listener = fAdsApplovinMaxListener;
    }

    /**
     * Returns the Google-adapter result from the last impression that had a callback set; it is
     * false before any such impression.
     */
    public boolean setListenerNeedChangeStateProtection(@Nullable GenericCallback<Boolean> genericCallback) {
        needChangeStateProtectionClickCallback = genericCallback;
        return isNetworkFromGoogle;
    }

    /**
     * Returns the last display network recorded at impression, or "" if none has been recorded
     * yet.
     */
    public String setListenerOnAdDisplayNetwork(@Nullable GenericCallback<String> genericCallback) {
        onAdDisplayNetworkCallback = genericCallback;
        return adMaxDisplayNetwork;
    }

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public void setPlacement(@Nullable final String placement) {
        this.placement = placement;
    }

    public void setReadyToSwap(boolean readyToSwap) {
        this.readyToSwap = readyToSwap;
        LogManager.Companion.writeLogs("bannerExtra setReadyToSwap: %s %s %s ", readyToSwap, waterfallsStatesValue,getUID());
    }

    public void setSequentialCachingDisabled() {
        try {
            if (maxAdView != null)
                maxAdView.setExtraParameter("disable_precache", "true");
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkIsSequentialCachingEnabled bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Auto refresh is re-evaluated at once, so switching to several-template mode stops it
     * immediately.
     */
    public void setSingleBannerView(boolean singleBannerView) {
        isSingleBannerView = singleBannerView;
        checkAndSetAutoRefresh();
    }

    public void setUpDisableAutoRetries() {
        if (maxAdView != null) {
            // The extra is always written, set to "true" or "false", so a recreated view matches
            // the flag either way.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_IS_DISABLED_AUTO_RETRIES)) {
                maxAdView.setExtraParameter("disable_auto_retries", "true");
            } else {
                maxAdView.setExtraParameter("disable_auto_retries", "false");
            }
        }
    }

    /**
     * Hiding stops auto refresh, but showing does not restart it; an impression is then attempted,
     * and checkNeedShowImpression decides whether it is sent.
     */
    public void setVisibility(int visibility) {
        if (maxAdView != null) {
            maxAdView.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                stopMAXBannerViewAutoRefresh();
            }
            LogManager.Companion.writeLogs("bannerExtra, setVisibility before onImpression");
            // For example, setVisibility(VISIBLE) after an accepted load with a visible parent
            // sends the impression, and a second call sends nothing.
            onImpression();
        }
    }

    public void setWasShown(boolean wasShown) {
        this.wasShown = wasShown;
        LogManager.Companion.writeLogs("bannerExtra wasShown: %s %s %s ", wasShown, waterfallsStatesValue, getUID());
    }

    public void setWaterfallIdValue(String waterfallIdValue) {
        this.waterfallIdValue = waterfallIdValue;
    }

    public void setWaterfallsStatesValue(String waterfallsStatesValue) {
        this.waterfallsStatesValue = waterfallsStatesValue;
    }

    public void startShowing(boolean startShowing) {
        isStartShowing = startShowing;
        LogManager.Companion.writeLogs("bannerExtra startShowing: %s %s %s ", startShowing, waterfallsStatesValue, getUID());
    }

    void stopMAXBannerViewAutoRefresh() {
        if (maxAdView != null) {
            // The extra is set before stopAutoRefresh so the SDK is allowed to pause refresh at
            // once.
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    /**
     * Вспомогательный метод для обработки waterfall'а.
     * @param maxError  Ошибка загрузки бэннера.
     * @return          имя waterfall'а.
     */
    private String getWaterfall(@Nullable MaxError maxError) {
        // Returns "" when the error, its waterfall or the waterfall's name is null.
        return maxError != null && maxError.getWaterfall() != null && maxError.getWaterfall().getName() != null
                ? maxError.getWaterfall().getName() : "";
    }

    /**
     * helper method for processing waterfall
     * @param ad    MaxAd объект баннера.
     * @return      имя waterfall'а.
     */
    private String getWaterfall(MaxAd ad) {
        // Same rule as for errors: "" when the ad's waterfall or its name is null.
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName()
                : "";
    }

    @Override
    public String toString() {
        // Prints only state flags, ids and size; params, listener and view are left out.
        return "BannerExtra{" +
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
}
