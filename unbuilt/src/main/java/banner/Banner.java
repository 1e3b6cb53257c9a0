/*
 * Wraps one AppLovin MAX banner view and reports its lifecycle as analytics events. show() applies
 * any pending params, then loadAdInternal resets the state flags and asks the MaxAdView to load.
 * The SDK then calls back into the listener methods here, which copy ad fields into members,
 * rebuild the shared eventParams map and send events through the FAdsApplovinMaxListener. An
 * impression goes out at most once per successful load: onAdLoaded arms needSendImpression, and
 * sendImpression fires only while the view and its FrameLayout parent are visible, either directly
 * from onAdLoaded or later from setVisibility. checkAutoRefresh starts or pauses SDK auto-refresh
 * from the parent's visibility and the autoRefresh flag.
 */
package banner;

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
import com.almedex.applovinmax.AdType;
import com.almedex.applovinmax.ConnectionUtils;
import com.almedex.applovinmax.EventPriority;
import com.almedex.applovinmax.FAdsApplovinMaxListener;
import com.almedex.applovinmax.FAdsHelper;
import com.almedex.applovinmax.FAdsParams;
import com.almedex.applovinmax.FAdsUtils;
import com.almedex.applovinmax.FirstLoadEvent;
import com.almedex.applovinmax.FirstLoadReporter;
import com.almedex.applovinmax.ImpressionDataBuilder;
import com.almedex.applovinmax.NetworkAdUnits;
import com.almedex.applovinmax.NullSafe;
import com.almedex.applovinmax.RefreshTimer;
import com.almedex.applovinmax.RevenueTracker;
import com.almedex.applovinmax.SingleArgCallback;
import com.almedex.applovinmax.ValueAction;
import com.safedk.android.internal.special.SpecialsBridge;

import analytics.AdFlags;
import analytics.AnalyticsTracker;
import analytics.ImmediateEventSender;
import analytics.ImpressionTracker;
import analytics.NetworkInfoHelper;
import config.Feature;
import config.FeatureConfig;
import events.ExpandTracker;
import events.WaterfallStates;
import impression.ImpressionListener;
import log.Logger;
import network.NetworkNames;
import size.BannerSize;
import state.AdStateTracker;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as both the ad listener and the revenue listener of every MaxAdView it creates, so
 * all SDK callbacks for the current view land in the overrides below.
 */
public class Banner implements MaxAdViewAdListener, MaxAdRevenueListener {

    @NonNull
    private final RevenueTracker revenueTracker;
    @NonNull
    private final ImpressionTracker impressionTracker;
    @NonNull
    private final FeatureConfig configProvider;
    @NonNull
    private final AdStateTracker adManager;
    @Nullable
    protected Context context;
    @Nullable
    private MaxAdView adView;
    /**
     * Set from SystemClock.elapsedRealtime() when a load succeeds, so it is monotonic time since
     * boot, not wall-clock time; it stays 0 until the first load.
     */
    protected long loadTimestamp;
    protected boolean wasShown;
    @Nullable
    private FAdsParams params;
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * Placeholder until the first regenerateUid call. With auto-refresh on, the uid is renewed in
     * each load callback; with it off, it is renewed once per request in loadAdInternal, so the
     * request, loaded and impression events of one request share the same id.
     */
    @NonNull
    private String uid = "not load yet";
    @Nullable
    private FAdsApplovinMaxListener listener;
    /**
     * True while the adaptive layout is applied; set by applyAdaptiveSize and cleared by
     * applyDefaultSize.
     */
    @NonNull
    private final AtomicBoolean adaptiveEnabled = new AtomicBoolean();
    private boolean readyToSwap;
    private boolean swamped;
    private boolean active;
    private boolean loaded;
    private boolean loading;
    private boolean startShowing;
    private boolean failed;
    /**
     * Cleared by the first load result of any kind, so FirstLoadReporter is called exactly once
     * per instance, with "1" for a load or "0" for a failure.
     */
    private boolean firstAnswer = true;
    private long refreshTime = 0;
    private BannerSize adSize;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    @Nullable
    private RefreshTimer refreshTimer;
    @Nullable
    private SingleArgCallback<Boolean> swapCallback;
    @Nullable
    private SingleArgCallback<String> labelCallback;
    @Nullable
    private Function0<Unit> showCallback;
    @Nullable
    private Function0<Unit> loadedCallback;
    @Nullable
    private MaxAdWaterfallInfo waterfallInfo;
    private AnalyticsTracker analyticsListener;
    private ExpandTracker expandListener;
    private NetworkInfoHelper networkInfoHelper;

    @Nullable
    private String creativeId = null;
    @Nullable
    private String reviewCreativeId = "";
    private double revenue = 0d;
    @Nullable
    private String adUnitId = "";
    @Nullable
    private String networkName = "";
    @Nullable
    private String networkCustom = "";
    @Nullable
    private String formatLabel = "";
    @Nullable
    private String revenuePrecision = "";
    @Nullable
    private String dspId = "";
    @Nullable
    private String dspName = "";
    @Nullable
    private String waterfallName = "";
    @Nullable
    private String networkPlacement = "";
    @Nullable
    private String waterfallTestName = "";
    @Nullable
    private String networkLabel = "";

    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Armed only by a successful onAdLoaded and cleared by sendImpression or by a load failure,
     * which limits each load to one impression event.
     */
    private boolean needSendImpression = false;

    private final ImpressionListener impressionListener;

    /**
     * Single reusable buffer that each event method clears and refills. The same map instance is
     * handed to the listener, so a receiver that keeps the reference will see it change on the
     * next callback.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    private boolean requestPending = false;
    /**
     * Chooses both the uid strategy and the auto-refresh behaviour. It also makes onAdLoaded drop
     * callbacks that arrive after a prior result when no new request was made.
     */
    private boolean autoRefresh = true;
    /**
     * Last result of isLoadedFromGoogle computed in sendImpression; setSwapCallback returns it so
     * a callback registered late still gets the current value.
     */
    private boolean swapAllowed = false;
    /**
     * Passed to WaterfallStates.buildWaterfallKey for every event; revenueKey below feeds
     * buildExtraKey the same way, but only in sendImpression.
     */
    @NonNull
    private String waterfallKey = "";
    @NonNull
    private String revenueKey = "";
    /**
     * Ad from the latest SDK callback; used by sendImpression to look up the loaded network
     * response for the bidding flag. It is cleared on a new request, a load failure, a display
     * failure and destroy.
     */
    @Nullable
    private MaxAd currentAd;

    protected Banner(Activity context,
                     FAdsParams params,
                     ImpressionListener impressionListener,
                     RevenueTracker revenueTracker,
                     ImpressionTracker impressionTracker,
                     FeatureConfig configProvider,
                     AdStateTracker adManager,
                     AnalyticsTracker analyticsListener,
                     ExpandTracker expandListener,
                     NetworkInfoHelper networkInfoHelper) {
        // The view is created before anything else because setActive, the layer type, sizing,
        // caching and retry setup below all act on adView.
        this.adView = new MaxAdView(params.getAdUnitBanner(), context);
        this.adView.setListener(this);
        this.adView.setRevenueListener(this);
        this.revenueTracker = revenueTracker;
        this.impressionTracker = impressionTracker;
        this.configProvider = configProvider;
        this.context = context;
        this.params = params;
        this.impressionListener = impressionListener;
        this.adManager = adManager;
        this.analyticsListener = analyticsListener;
        this.expandListener = expandListener;
        this.networkInfoHelper = networkInfoHelper;

        // 5000 ms is the base interval; getRefreshTimeout returns the same 5000 ms when no timer
        // exists.
        this.refreshTimer = new RefreshTimer(5000L, params.getBannerTimes());
        this.adSize = params.getCallback();
        setActive(true);
        setLayerTypeHardware(params.isHardwareAcceleration());
        // The adaptive layout needs both the user flag and the config flag; if either is off, the
        // fixed-height default layout is used.
        if (configProvider.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
                configProvider.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
            applyAdaptiveSize();
        } else {
            applyDefaultSize();
        }
        checkSequentialCaching();
        applyAutoRetries();
    }

    /**
     * True only when the banner view is VISIBLE, has a parent that is a VISIBLE FrameLayout, and
     * an impression is armed. A parent of another type fails the cast; the exception is logged and
     * treated as false.
     */
    boolean checkNeedShowImpression2() {
        try {
            FrameLayout parentLayout = (FrameLayout) getParentView();
            return getVisibilityState() == View.VISIBLE &&
                    parentLayout != null &&
                    parentLayout.getVisibility() == View.VISIBLE &&
                    needSendImpression;
        } catch (Exception e) {
            Logger.INSTANCE.log("checkNeedShowImpression error: %s ", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Runs on every setVisibility call and after each load (unless BANNER_EXTRA_WF is on), but
     * returns early unless checkNeedShowImpression2 passes. A hidden banner therefore defers its
     * impression until it is shown again.
     */
    private void sendImpression() {
        if (!checkNeedShowImpression2()) {
            Logger.INSTANCE.log("banner, checkNeedShowImpression() error ");
            return;
        }
        // Converts the stored revenue into the string used by the event. The empty-string checks
        // below mean the revenue and waterfallsRevenues keys are left out when nothing is
        // returned.
        String revenueForEvent = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        String waterfallsStatesToSend = WaterfallStates.Companion.buildWaterfallKey(configProvider, waterfallKey, BannerTasks.Companion.getTaskList());
        String waterfallsRevenuesToSend = WaterfallStates.Companion.buildExtraKey(configProvider, revenueKey, revenueForEvent, BannerTasks.Companion.getTaskList());

        eventParams.clear();
        eventParams.put("network", NetworkNames.INSTANCE.getDisplayName(networkName));
        if (!TextUtils.isEmpty(revenueForEvent)) {
            eventParams.put("revenue", revenueForEvent);
        }
        eventParams.put("id", uid);
        eventParams.put("connection", ConnectionUtils.getConnectionType(context, false));
        if (adView != null) {
            eventParams.put("adUnit", adView.getAdUnitId());
        }
        // Dimensions come from the last onAdLoaded; before any load this yields "0x0".
        eventParams.put("size", String.format("%sx%s", adWidth, adHeight));
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        if (!TextUtils.isEmpty(creativeId)) {
            eventParams.put("creative_id", creativeId);
        }
        eventParams.put("waterfallsStates", waterfallsStatesToSend);
        if (!TextUtils.isEmpty(waterfallsRevenuesToSend)) {
            eventParams.put("waterfallsRevenues", waterfallsRevenuesToSend);
        }
        NetworkAdUnits.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        putCreativeIdExt(eventParams);
        // The bidding flag is added only when the current ad is known and a loaded network
        // response is found for it. After a display failure currentAd is null, so flags is
        // omitted.
        if (currentAd != null) {
            MaxNetworkResponseInfo mediatedAdInfo = networkInfoHelper.findLoadedNetworkResponse(currentAd);
            if (mediatedAdInfo != null) {
                AdFlags flags = new AdFlags.Builder()
                        .setBidding(mediatedAdInfo.isBidding())
                        .build();
                eventParams.put("flags", networkInfoHelper.encodeBidding(flags));
            }
        }
        FAdsUtils.addMediationTag(eventParams);
        // Swap permission is recomputed from the stored waterfall on each impression and pushed to
        // the registered callback.
        if (swapCallback != null) {
            swapAllowed = isLoadedFromGoogle(this.waterfallInfo);
            swapCallback.invoke(this.swapAllowed);
        }
        if (labelCallback != null) {
            networkLabel = NetworkNames.INSTANCE.getDisplayName(networkName);
            labelCallback.invoke(networkLabel);
        }
        if (impressionListener != null) {
            impressionListener.onImpression(revenueForEvent,
                    ImpressionDataBuilder.INSTANCE.build(networkName, adUnitId, formatLabel, revenueForEvent, revenuePrecision));
        }
        if (listener != null) {
            listener.FAdsEvent("ad_banner_impression", eventParams, EventPriority.IMPORTANT.getValue());
        }
        adManager.onAdLoaded(AdType.BANNER);
        impressionTracker.reportCustomImpression(networkName,
                adUnitId, formatLabel, revenueForEvent, revenuePrecision, listener, configProvider);
        // Cleared last, so a second call, such as another setVisibility, is dropped until the next
        // load arms it again.
        needSendImpression = false;
    }

    /**
     * Empty string when the ad has no waterfall or the waterfall has no name, so putIfNotEmpty
     * skips the waterfall key.
     */
    @NonNull
    private String getAdWaterfallName(MaxAd ad) {
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    /**
     * Same as getAdWaterfallName, but it also tolerates a null error.
     */
    @NonNull
    private String getErrorWaterfallName(MaxError error) {
        return error != null && error.getWaterfall() != null && error.getWaterfall().getName() != null ? error.getWaterfall().getName() : "";
    }

    /**
     * Width matches the parent and height comes from the size held in params. The adaptive_banner
     * extra parameter makes the SDK request the adaptive format.
     */
    @MainThread
    private void applyAdaptiveSize() {
        if (params.getCallback() != null && adView != null) {
            adaptiveEnabled.set(true);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, params.getCallback().getHeight());
            adView.setLayoutParams(layoutParams);
            adView.setExtraParameter("adaptive_banner", "true");
            applyBackground(adView);
            Logger.INSTANCE.log("create adaptive Banner ");
        }
    }

    /**
     * Reads a packed ARGB int from params.getRetryCount() and splits it into four components,
     * passed to Color.argb as alpha, red, green and blue. A value of 0 gives a transparent
     * background. Any failure is logged and the background is left unchanged.
     */
    private void applyBackground(@NotNull MaxAdView view) {
        try {
            final int bgColor = params.getRetryCount();
            final int[] bgColorValues = FAdsUtils.splitArgb(bgColor);
            view.setBackgroundColor(bgColor != 0 ? Color.argb(bgColorValues[0],
                    bgColorValues[1], bgColorValues[2], bgColorValues[3]) : Color.TRANSPARENT);
        } catch (Throwable th) {
            Logger.INSTANCE.log("create adaptive Banner error BG: %s", th.getLocalizedMessage());
        }
    }

    /**
     * Does nothing unless a view exists and its ad unit differs. The old view is destroyed and a
     * new one is built with the same setup as the constructor. Because the new view has no parent
     * yet, checkAutoRefresh pauses it, so it must be attached and checkAutoRefresh called again
     * before it refreshes.
     */
    private void recreateAdView(String newAdUnitId) {
        if (adView != null) {
            if (isDifferentAdUnit(newAdUnitId)) {
                SpecialsBridge.maxAdViewDestroy(adView);
                adView = null;
                // context is cast to Activity; the constructor only accepts an Activity, so this
                // holds while context is not reassigned.
                adView = new MaxAdView(newAdUnitId, (Activity) context);
                checkAutoRefresh();
                adView.setListener(this);
                adView.setRevenueListener(this);
                setLayerTypeHardware(params.isHardwareAcceleration());
                if (configProvider.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
                        configProvider.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
                    applyAdaptiveSize();
                } else {
                    applyDefaultSize();
                }
                checkSequentialCaching();
                applyAutoRetries();
            }
        }
    }

    private static void invokeFunction(final Function0 f) {
        f.invoke();
    }

    /**
     * Returns true if any network response in the waterfall reached AD_LOADED through an adapter
     * whose class name contains either of the two substrings, ignoring case. Null or empty input
     * and any exception give false.
     */
    private boolean isLoadedFromGoogle(@Nullable MaxAdWaterfallInfo waterfallInfo) {
        boolean isLoaded = false;
        try {
            if (waterfallInfo != null
                    && waterfallInfo.getNetworkResponses() != null
                    && !waterfallInfo.getNetworkResponses().isEmpty()) {
                for (MaxNetworkResponseInfo networkResponse : waterfallInfo.getNetworkResponses()) {
                    if (networkResponse.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                        if (StringsKt.contains(networkResponse.getMediatedNetwork()
                                .getAdapterClassName(), "GoogleAdManagerMediationAdapter", true)
                                || StringsKt.contains(networkResponse.getMediatedNetwork()
                                .getAdapterClassName(), "GoogleMediationAdapter", true)) {
                            isLoaded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("checkThatLoadedBannerFromGoogleNetwork error: %s", e.getLocalizedMessage());
        }
        return isLoaded;
    }

    /**
     * Unlike the adaptive path, this clears the background to transparent and sets no extra
     * parameter, so the view looks the same even after an adaptive layout was applied earlier.
     */
    @MainThread
    private void applyDefaultSize() {
        if (params != null && params.getCallback() != null && adView != null) {
            adaptiveEnabled.set(false);
            adView.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, params.getCallback().getHeight());
            adView.setLayoutParams(layoutParams);
            Logger.INSTANCE.log("create default Banner ");
        }
    }

    /**
     * Refreshes ad fields from a click, expand or collapse callback and rebuilds eventParams for
     * that event. Revenue, size and format are not touched, so those still come from the last
     * load.
     */
    private void fillAdData(MaxAd ad) {
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        reviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();

        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", ConnectionUtils.getConnectionType(context, false));
        eventParams.put("network", NetworkNames.INSTANCE.getDisplayName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", WaterfallStates.Companion.buildWaterfallKey(configProvider, waterfallKey, BannerTasks.Companion.getTaskList()));
        NetworkAdUnits.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", FAdsHelper.getTestName3(ad));
        FAdsUtils.addMediationTag(eventParams);
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    public final double getRevenue() {
        return revenue;
    }

    /**
     * Releases the SDK view and drops the callbacks and ad references. Afterwards loadAdInternal
     * only clears currentAd and the view-based getters return their null or GONE defaults.
     */
    public final void destroy() {
        if (adView != null) {
            SpecialsBridge.maxAdViewDestroy(adView);
        }
        swapCallback = null;
        labelCallback = null;
        adView = null;
        currentAd = null;
        waterfallInfo = null;
    }

    private void requestLoad(@Nullable String key, @Nullable Object value) {
        loadAdInternal(key, value);
    }

    /**
     * currentAd is cleared even when no view exists. Flags are reset before loadAd, so a result
     * from the previous request no longer counts toward the early returns in onAdLoaded.
     */
    private void loadAdInternal(String key, Object value) {
        currentAd = null;
        if (adView != null) {
            adManager.onStart();
            FAdsHelper.startBannerTimer();
            wasShown = false;
            loaded = false;
            failed = false;

            // With auto-refresh off, each request gets a fresh uid and its own ad_banner_request
            // event. With it on, no request event is sent, and the log below prints whatever
            // eventParams holds from the previous event.
            if (!autoRefresh) {
                regenerateUid();
                eventParams.clear();
                eventParams.put("id", uid);
                eventParams.put("connection", ConnectionUtils.getConnectionType(context, false));
                eventParams.put("adUnit", adView.getAdUnitId());
                eventParams.put("waterfallsStates", WaterfallStates.Companion.buildWaterfallKey(configProvider, waterfallKey,
                        BannerTasks.Companion.getTaskList()));
                FAdsUtils.addMediationTag(eventParams);
                if (listener != null) {
                    listener.FAdsEvent("ad_banner_request", eventParams, EventPriority.DEFAULT.getValue());
                }
            }
            Logger.INSTANCE.log("banner requested %s", eventParams);
            // The local extra parameter is set only when a key is given, before loadAd so it
            // applies to this request.
            if (key != null) {
                adView.setLocalExtraParameter(key, value);
            }
            adView.loadAd();
            // showCallback runs right after the load is started; it also runs again from
            // onAdLoadFailed.
            NullSafe.ifNotNull(showCallback, (ValueAction<Function0<Unit>>) Function0::invoke);
        }
    }

    boolean needsImpression() {
        return needSendImpression;
    }

    /**
     * Always writes the parameter, "true" or "false", so a config change takes effect when it is
     * called again.
     */
    public void applyAutoRetries() {
        if (adView != null) {
            if (configProvider.isEnabled(Feature.BANNER_IS_DISABLED_AUTO_RETRIES)) {
                adView.setExtraParameter("disable_auto_retries", "true");
            } else {
                adView.setExtraParameter("disable_auto_retries", "false");
            }
        }
    }

    private void putCreativeIdExt(@NonNull HashMap<String, String> eventParams) {
        if (!TextUtils.isEmpty(reviewCreativeId)) {
            eventParams.put("creative_id_ext", reviewCreativeId);
        }
    }

    /**
     * Empty hooks called at the end of onAdLoadFailed and partway through onAdLoaded, before the
     * first-load report.
     */
    public void onFailureSideEffects() {
    }

    public void onLoadedSideEffects() {
    }

    /**
     * Storing the flag alone is not enough; checkAutoRefresh applies it to the view right away.
     */
    public void setAutoRefresh(boolean value) {
        autoRefresh = value;
        checkAutoRefresh();
    }

    public boolean isAdaptiveEnabled() {
        return adaptiveEnabled.get();
    }

    public boolean isReadyToSwap() {
        return readyToSwap;
    }

    public void markSwamped() {
        swamped = true;
    }

    @Nullable
    public FAdsParams getParams() {
        return params;
    }

    /**
     * Reports the timer's interval, or the 5000 ms base when no timer exists.
     */
    public long getRefreshTimeout() {
        return refreshTimer != null ? refreshTimer.getInterval() : 5000L;
    }

    /**
     * When pendingParams is set, it replaces params, the size (only if the new one is non-null)
     * and the refresh timer. The view is rebuilt only when the ad unit changes. pendingParams is
     * then cleared so the swap happens once.
     */
    private void applyPendingParams() {
        if (pendingParams != null) {
            Logger.INSTANCE.log("banner newFAdsParams: %s ", pendingParams);
            params = pendingParams;
            if (params.getCallback() != null) {
                adSize = params.getCallback();
            }
            refreshTimer = new RefreshTimer(5000L, params.getBannerTimes());
            String adUnitId = params.getAdUnitBanner();
            recreateAdView(adUnitId);
            pendingParams = null;
        }
    }

    public void reloadParams() {
        applyPendingParams();
    }

    /**
     * When the MEDIATION_SEQUENTIAL_CACHING_BANNER feature is enabled, sets disable_precache on
     * the view. Exceptions are logged and ignored.
     */
    private void checkSequentialCaching() {
        try {
            if (configProvider.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                disableSequentialCaching();
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("checkIsSequentialCachingEnabled error: %s", e.getLocalizedMessage());
        }
    }

    public void disableSequentialCaching() {
        try {
            if (adView != null) {
                adView.setExtraParameter("disable_precache", "true");
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("checkIsSequentialCachingEnabled error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Only switches the layer type on; passing false leaves the current layer type as it is.
     */
    private void setLayerTypeHardware(boolean switchOn) {
        if (switchOn) {
            try {
                if (adView != null) {
                    adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception e) {
                Logger.INSTANCE.log("setUpBannerLayerType error: %s ", e.getLocalizedMessage());
            }
        }
    }

    @Nullable
    public String getUid() {
        return uid;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The extra parameter is set first so it is already on the view when stopAutoRefresh runs.
     */
    void pauseAutoRefresh() {
        if (adView != null) {
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    /**
     * Any state other than VISIBLE also pauses auto-refresh. sendImpression is attempted on every
     * call and only passes when the new state and the parent are visible with an impression armed.
     */
    public void setVisibility(int visibility) {
        if (adView != null) {
            adView.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                pauseAutoRefresh();
            }
            Logger.INSTANCE.log("banner, setVisibility before onImpression");
            sendImpression();
        }
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * These two checks are what make onAdLoaded ignore a result when auto-refresh is off and the
     * previous request already ended in failure or success.
     */
    private boolean isFailedWithoutAutoRefresh() {
        return failed && !autoRefresh;
    }

    private boolean isLoadedWithoutAutoRefresh() {
        return loaded && !autoRefresh;
    }

    private void regenerateUid() {
        uid = UUID.randomUUID().toString();
    }

    public void setListener2(@Nullable FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Sent only when a listener exists and an ad callback has already set networkName. It uses its
     * own map, so the shared eventParams is left untouched.
     */
    public void sendSdkData(@NonNull String event, @NonNull String key, @NonNull String payload) {
        if (listener != null && !TextUtils.isEmpty(networkName)) {
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("event", event);
            eventParams.put(key, payload);
            eventParams.put("network", networkName);
            FAdsUtils.addMediationTag(eventParams);
            listener.FAdsEvent("ad_sdk_data", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStartShowing(boolean startShowing) {
        this.startShowing = startShowing;
        Logger.INSTANCE.log("banner startShowing: %s %s %s ", startShowing, waterfallKey, getUid());
    }

    /**
     * Returns the swap value from the last impression, or false if none has been sent yet.
     */
    public boolean setSwapCallback(@Nullable SingleArgCallback<Boolean> swapCallback) {
        this.swapCallback = swapCallback;
        return swapAllowed;
    }

    /**
     * Returns the network label from the last impression, initially the empty string.
     */
    public String setLabelCallback(@Nullable SingleArgCallback<String> labelCallback) {
        this.labelCallback = labelCallback;
        return networkLabel;
    }

    /**
     * Marks the banner as loading and active and clears the swapped state before requesting.
     * Pending params are applied only when no request is outstanding.
     */
    public void show(@Nullable String key, @Nullable Object value) {
        loading = true;
        swamped = false;
        setActive(true);
        if (!requestPending) {
            applyPendingParams();
        }
        requestLoad(key, value);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * False when there is no view. A null newAdUnitId counts as different, because
     * String.equals(null) is false.
     */
    public boolean isDifferentAdUnit(String newAdUnitId) {
        return adView != null && !adView.getAdUnitId().equals(newAdUnitId);
    }

    /**
     * Auto-refresh runs only when the view has a parent that is a VISIBLE FrameLayout and
     * autoRefresh is true. Every other case, including no parent, no view or a hidden parent,
     * pauses it. A parent of another type throws, and the exception is logged.
     */
    public void checkAutoRefresh() {
        try {
            if (getParentView() == null || adView == null) {
                pauseAutoRefresh();
            } else if (((FrameLayout) getParentView()).getVisibility() == View.VISIBLE) {
                if (autoRefresh) {
                    adView.startAutoRefresh();
                } else {
                    pauseAutoRefresh();
                }
            } else {
                pauseAutoRefresh();
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("checkAndSetAutoRefresh error: %s ", e.getLocalizedMessage());
        }
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    public void setReadyToSwap(boolean readyToSwap) {
        this.readyToSwap = readyToSwap;
        Logger.INSTANCE.log("banner setReadyToSwap: %s %s %s ", readyToSwap, waterfallKey, getUid());
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    public void setRevenueKey(String revenueKey) {
        this.revenueKey = revenueKey;
    }

    public void setWaterfallKey(String key) {
        this.waterfallKey = key;
    }

    public boolean isSwamped() {
        return swamped;
    }

    @Nullable
    public String getNetworkCustom() {
        return networkCustom;
    }

    /**
     * Records the paid ad and its review creative id, so the next impression event carries
     * creative_id_ext. The revenue event itself is delegated to revenueTracker.
     */
    @Override
    public void onAdRevenuePaid(final MaxAd maxAd) {
        currentAd = maxAd;
        reviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenueTracker.onAdEvent(maxAd, listener, AdType.BANNER);
        Logger.INSTANCE.log("banner onAdRevenuePaid: %s revenue: %s, %s ", getUid(), maxAd.getRevenue(), maxAd.toString());
    }

    public void setWasShown(boolean wasShown) {
        this.wasShown = wasShown;
        Logger.INSTANCE.log("banner wasShown: %s %s %s ", wasShown, waterfallKey, getUid());
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    /**
     * Returns 0 when there is no view.
     */
    public int getChildCount() {
        return adView == null ? 0 : adView.getChildCount();
    }

    public boolean isBannerLoading() {
        return loading;
    }

    public boolean isStartShowing() {
        return startShowing;
    }

    @Nullable
    public ViewGroup.LayoutParams getLayoutParams() {
        return adView.getLayoutParams();
    }

    @Nullable
    public ViewParent getParentView() {
        return adView == null ? null : adView.getParent();
    }

    @Nullable
    public MaxAdView getAdView() {
        return adView;
    }

    /**
     * Returns GONE when there is no view, so checkNeedShowImpression2 fails after destroy.
     */
    public int getVisibilityState() {
        return adView == null ? View.GONE : adView.getVisibility();
    }

    /**
     * Disarms any pending impression, so a failed reload cannot send the previous ad's impression.
     * The uid is renewed here only under auto-refresh.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        currentAd = null;
        requestPending = false;
        failed = true;
        needSendImpression = false;
        if (autoRefresh) {
            regenerateUid();
        }
        loading = false;
        waterfallName = getErrorWaterfallName(error);
        waterfallTestName = FAdsHelper.getTestName2(error);
        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", ConnectionUtils.getConnectionType(context, false));
        // The message is truncated and the code sent as a decimal string.
        eventParams.put("error", FAdsUtils.truncate(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("waterfallsStates", WaterfallStates.Companion.buildWaterfallKey(configProvider,
                waterfallKey, BannerTasks.Companion.getTaskList()));
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.addMediationTag(eventParams);
        FAdsHelper.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(),
                error.getRequestLatencyMillis(), eventParams);
        Logger.INSTANCE.log("banner failed to load. %s", eventParams);
        FAdsHelper.printErrorWaterfall(error);
        adManager.onLoadFailed(AdType.BANNER);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_failed", eventParams, EventPriority.DEFAULT.getValue());
        }
        FAdsHelper.logBannerLongWaterfall(context, false, error.toString());
        if (firstAnswer) {
            firstAnswer = false;
            FirstLoadReporter.report(FirstLoadEvent.LOAD_BANNER, "0");
        }
        // Rechecking auto-refresh after the failure lets a visible banner keep retrying through
        // the SDK's refresh cycle.
        checkAutoRefresh();
        FAdsHelper.startBannerTimer();
        onFailureSideEffects();
        NullSafe.ifNotNull(showCallback, (ValueAction<Function0<Unit>>) Function0::invoke);
    }

    /**
     * All ad fields are copied before the auto-refresh checks, so they reflect this ad even when
     * the rest of the method is skipped.
     */
    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        currentAd = maxAd;
        requestPending = false;

        revenue = maxAd.getRevenue();
        reviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adWidth = maxAd.getSize().getWidth();
        adHeight = maxAd.getSize().getHeight();
        adUnitId = maxAd.getAdUnitId();
        networkName = maxAd.getNetworkName();
        formatLabel = maxAd.getFormat().getLabel();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getAdWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = FAdsHelper.getTestName3(maxAd);
        this.waterfallInfo = maxAd.getWaterfall();
        String revenueForEvent = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        // Returns early when auto-refresh is off and this view already had a result without a new
        // request through loadAdInternal, so no cached event, uid change or impression occurs.
        if (isFailedWithoutAutoRefresh()) {
            return;
        }
        if (isLoadedWithoutAutoRefresh()) {
            return;
        }
        // The impression is armed before the event is built; it is sent at the end of this method
        // or later from setVisibility.
        needSendImpression = true;
        if (autoRefresh) {
            regenerateUid();
        }
        loaded = true;
        loading = false;
        networkCustom = NetworkNames.INSTANCE.getDisplayName(networkName);
        eventParams.clear();
        eventParams.put("network", NetworkNames.INSTANCE.getDisplayName(networkName));
        eventParams.put("id", uid);
        eventParams.put("connection", ConnectionUtils.getConnectionType(context, false));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", WaterfallStates.Companion.buildWaterfallKey(configProvider, waterfallKey, BannerTasks.Companion.getTaskList()));
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "revenue", revenueForEvent);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo mediatedAdInfo = networkInfoHelper.findLoadedNetworkResponse(maxAd);
        if (mediatedAdInfo != null) {
            AdFlags flags = new AdFlags.Builder()
                    .setBidding(mediatedAdInfo.isBidding())
                    .build();
            eventParams.put("flags", networkInfoHelper.encodeBidding(flags));
        }
        FAdsUtils.addMediationTag(eventParams);
        NetworkAdUnits.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsHelper.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(),
                maxAd.getRequestLatencyMillis(), eventParams);
        Logger.INSTANCE.log("banner loaded %s", eventParams);
        FAdsHelper.printAdWaterfall(maxAd);
        if (listener != null) {
            listener.FAdsEvent("ad_banner_cached", eventParams, EventPriority.DEFAULT.getValue());
        }
        FAdsHelper.logBannerLongWaterfall(context, true, null);
        loadTimestamp = SystemClock.elapsedRealtime();

        onLoadedSideEffects();
        if (firstAnswer) {
            firstAnswer = false;
            FirstLoadReporter.report(FirstLoadEvent.LOAD_BANNER, "1");
        }
        // The timer is reset before auto-refresh is rechecked, so the refresh interval is measured
        // from this load.
        refreshTimer.reset();
        checkAutoRefresh();
        FAdsHelper.startBannerTimer();
        NullSafe.ifNotNull(loadedCallback, f -> invokeFunction(f));
        // With BANNER_EXTRA_WF enabled, the impression waits for the next setVisibility call
        // instead of being sent here.
        if (!configProvider.isEnabled(Feature.BANNER_EXTRA_WF)) {
            sendImpression();
        }
    }

    /**
     * Compares state flags, ids, params, timer, size, placement, tag, creative id and the view.
     * These are mutable, so two banners compare equal only while that state matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Banner banner = (Banner) o;

        if (loadTimestamp != banner.loadTimestamp) {
            return false;
        }
        if (wasShown != banner.wasShown) {
            return false;
        }
        if (readyToSwap != banner.readyToSwap) {
            return false;
        }
        if (swamped != banner.swamped) {
            return false;
        }
        if (active != banner.active) {
            return false;
        }
        if (loaded != banner.loaded) {
            return false;
        }
        if (loading != banner.loading) {
            return false;
        }
        if (startShowing != banner.startShowing) {
            return false;
        }
        if (adaptiveEnabled.get() != banner.adaptiveEnabled.get()) {
            return false;
        }
        if (failed != banner.failed) {
            return false;
        }
        if (firstAnswer != banner.firstAnswer) {
            return false;
        }
        if (refreshTime != banner.refreshTime) {
            return false;
        }
        if (!uid.equals(banner.uid)) {
            return false;
        }
        if (listener != null ? !listener.equals(banner.listener) : banner.listener != null) {
            return false;
        }
        if (params != null ? !params.equals(banner.params) : banner.params != null) {
            return false;
        }
        if (pendingParams != null ? !pendingParams.equals(banner.pendingParams) : banner.pendingParams != null) {
            return false;
        }
        if (adSize != null ? !adSize.equals(banner.adSize) : banner.adSize != null) {
            return false;
        }
        if (refreshTimer != null ? !refreshTimer.equals(banner.refreshTimer) : banner.refreshTimer != null) {
            return false;
        }
        if (placement != null ? !placement.equals(banner.placement) : banner.placement != null) {
            return false;
        }
        if (tag != null ? !tag.equals(banner.tag) : banner.tag != null) {
            return false;
        }
        if (creativeId != null ? !creativeId.equals(banner.creativeId) : banner.creativeId != null) {
            return false;
        }
        return adView != null ? adView.equals(banner.adView) : banner.adView == null;
    }

    /**
     * Uses the same fields as equals, so equal banners hash alike. Because the fields change
     * during loading, a banner stored in a hash-based collection has to keep its state while it is
     * stored.
     */
    @Override
    public int hashCode() {
        int result = uid.hashCode();
        // Folds the 64-bit long into 32 bits. For example, 0x1_00000002 shifted right by 32 is 1;
        // XOR gives 0x1_00000003, and the cast to int keeps the low 32 bits, which is 3.
        result = 31 * result + (int) (loadTimestamp ^ (loadTimestamp >>> 32));
        result = 31 * result + (wasShown ? 1 : 0);
        result = 31 * result + (readyToSwap ? 1 : 0);
        result = 31 * result + (swamped ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (loaded ? 1 : 0);
        result = 31 * result + (loading ? 1 : 0);
        result = 31 * result + (startShowing ? 1 : 0);
        result = 31 * result + (adaptiveEnabled.get() ? 1 : 0);
        result = 31 * result + (failed ? 1 : 0);
        result = 31 * result + (listener != null ? listener.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (pendingParams != null ? pendingParams.hashCode() : 0);
        result = 31 * result + (adSize != null ? adSize.hashCode() : 0);
        result = 31 * result + (refreshTimer != null ? refreshTimer.hashCode() : 0);
        result = 31 * result + (firstAnswer ? 1 : 0);
        result = 31 * result + (int) (refreshTime ^ (refreshTime >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        result = 31 * result + (adView != null ? adView.hashCode() : 0);
        return result;
    }

    /**
     * The labels differ from the field names, for example lifeTime is loadTimestamp and
     * isBannerSwamped is swamped.
     */
    @Override
    public String toString() {
        return "Banner{" +
                "UID='" + uid + '\'' +
                ", lifeTime=" + loadTimestamp +
                ", wasShown=" + wasShown +
                ", readyToSwap=" + readyToSwap +
                ", isBannerSwamped=" + swamped +
                ", active=" + active +
                ", isLoaded=" + loaded +
                ", isBannerLoading=" + loading +
                ", isStartShowing=" + startShowing +
                ", isEnableAdaptiveBanner=" + adaptiveEnabled +
                ", isBannerFailed=" + failed +
                ", firstAnswer=" + firstAnswer +
                ", refreshTimeServer=" + refreshTime +
                ", creativeId='" + creativeId + '\'' +
                ", adMaxWidth=" + adWidth +
                ", adMaxHeight=" + adHeight +
                ", isNeedSendImpression=" + needSendImpression +
                '}';
    }

    /**
     * fillAdData rebuilds eventParams for this ad before it is passed to the expand tracker;
     * collapse does the same.
     */
    @Override
    public void onAdExpanded(final MaxAd maxAd) {
        currentAd = maxAd;
        fillAdData(maxAd);
        expandListener.onExpanded(listener, eventParams);
        Logger.INSTANCE.log("banner expanded %s ", uid);
    }

    @Override
    public void onAdCollapsed(final MaxAd maxAd) {
        currentAd = maxAd;
        fillAdData(maxAd);
        expandListener.onCollapsed(listener, eventParams);
        Logger.INSTANCE.log("banner collapsed %s", uid);
    }

    /**
     * Refreshes the fields used by the impression event, including revenue, but does not touch
     * eventParams or send anything.
     */
    @Override
    public void onAdDisplayed(final MaxAd maxAd) {
        currentAd = maxAd;
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        reviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenue = maxAd.getRevenue();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        networkPlacement = maxAd.getNetworkPlacement();

        Logger.INSTANCE.log("banner onAdDisplayed %s", uid);
    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
        currentAd = maxAd;
        Logger.INSTANCE.log("banner onAdHidden  %s ", uid);
    }

    /**
     * Clearing currentAd means a later impression omits the bidding flags.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, MaxError maxError) {
        currentAd = null;
        Logger.INSTANCE.log("banner onAdDisplayFailed %s , error: %s ", uid, maxError.toString());
    }

    /**
     * The click is reported three times from the same map: to the analytics tracker, through the
     * immediate sender, and through the normal listener event.
     */
    @Override
    public void onAdClicked(final MaxAd maxAd) {
        currentAd = maxAd;
        fillAdData(maxAd);
        Logger.INSTANCE.log("banner clicked %s", eventParams);
        analyticsListener.onTrackingStart("ad_banner_click", eventParams);
        if (listener != null) {
            ImmediateEventSender.Companion.sendImmediately(listener, configProvider, "ad_banner_click",
                    eventParams, EventPriority.IMPORTANT.getValue());
            listener.FAdsEvent("ad_banner_click", eventParams, EventPriority.IMPORTANT.getValue());
        }
    }
}
