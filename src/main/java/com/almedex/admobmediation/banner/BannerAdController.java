/*
 * Wraps one AdMob AdView banner: it sizes the view from feature flags or banner config, runs an
 * Amazon auction and then a bidding step before each request, and turns the view's load, failure,
 * click and paid callbacks into analytics events. A load starts in startLoading, which may apply
 * staged params. It then passes through amazonBidder.startAuction, loadWithExtras, bidding.loadAd
 * and loadAdRequest before adView.loadAd, and results come back through the AdListener set in
 * setupListeners. Each callback clears and refills the shared eventParams map and reads requestId,
 * loaded, loadFailed and pendingLoad, so the flags set before a request decide how its callbacks
 * are reported. New params are staged through applyNewParams or setPendingParams and take effect
 * in applyPendingParams. destroy releases the bidders and the view and sets the view to null.
 */
package com.almedex.admobmediation.banner;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.admobmediation.EventLevel;
import com.almedex.admobmediation.FAdsAdmobMediationListener;
import com.almedex.admobmediation.FAdsBannerSize;
import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.admobmediation.FAdsImpressionManager;
import com.almedex.admobmediation.FAdsLogger;
import com.almedex.admobmediation.FAdsParams;
import com.almedex.admobmediation.FAdsRequestDelay;
import com.almedex.admobmediation.FAdsState;
import com.almedex.admobmediation.FAdsUtils;
import com.almedex.admobmediation.FAdsWaterfall;
import com.almedex.admobmediation.FadsPrecisionTypeMapper;
import com.almedex.admobmediation.FormatAds;
import com.almedex.admobmediation.GenericCallback;
import com.almedex.admobmediation.ImpressionDataAdmob;
import com.almedex.admobmediation.bidding.BannerBidder;
import com.almedex.admobmediation.bidding.Bidder;
import com.almedex.admobmediation.bidding.BiddingAPI;
import com.almedex.admobmediation.bidding.BiddingBanner;
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider;
import com.almedex.admobmediation.featureprovider.FeatureFlags;
import com.almedex.admobmediation.mappers.NetworkParamValueMapper;
import com.almedex.admobmediation.networks.FadsAdMobNetwork;
import com.almedex.admobmediation.reporting.FadsUserReportingCommonAPI;
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.admobmediation.usecases.FAdsEventImmediatelyUseCase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.customevent.amazon.AmazonCustomEventAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerAdController {
    // Controllers
    private final FadsUserReportingCommonAPI reporter;
    /**
     * Invoked once per paid impression, after the impression event has been sent to the listener.
     */
    private final FAdsCustomAdImpressionUseCase impressionUseCase;
    /**
     * Supplies the two adaptive-banner flags read in configureAdaptive, and is handed on to click
     * and impression sending.
     */
    private final FeatureFlagProvider featureProvider;

    // Banner objects
    @NonNull
    protected String requestId = "not load yet";
    protected Activity activity;
    /**
     * Cleared before every request in loadAdRequest and compared in equals and hashCode.
     */
    protected boolean requested;
    /**
     * Set from SystemClock.elapsedRealtime on each reported load, so device clock changes do not
     * affect it.
     */
    protected long loadedAtMillis;

    /**
     * Holds the last size computed by defaultAdSize or adaptiveAdSize.
     */
    private AdSize adSize;
    /**
     * Created in the constructor and set to null in destroy, which is why most accessors check it
     * for null.
     */
    private AdView adView;

    private FAdsAdmobMediationListener eventListener;

    /**
     * One map is reused by every event; each callback clears it first, so its contents always
     * belong to the latest event built.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();

    /**
     * Params used for the next request; replaced by applyPendingParams or updateParams.
     */
    @Nullable
    private FAdsParams currentParams;
    /**
     * Staged params; applyPendingParams copies them into currentParams and then clears this field.
     */
    @Nullable
    private FAdsParams pendingParams = null;

    /**
     * Banner size config; a height of 90 dp selects the leaderboard size. It is replaced only when
     * new params carry a non-null size.
     */
    private FAdsBannerSize refreshConfig;
    /**
     * Rebuilt from getBannerRequestDelay whenever staged params are applied, and reset after each
     * reported load.
     */
    private FAdsRequestDelay refreshTimer;

    private boolean visible;
    /**
     * Cleared by startLoading and set by markShown.
     */
    private boolean shown;
    private boolean autoRefresh;
    private boolean loaded;
    /**
     * True from startLoading until a reported load or failure callback clears it.
     */
    private boolean pendingLoad;
    private boolean held;
    /**
     * Set on failure and cleared before each request; while reportEvents is false it makes a later
     * onAdLoaded return early.
     */
    private boolean loadFailed;

    /**
     * Ensures the LOAD_BANNER state is stored only once, with "1" for a first success or "0" for a
     * first failure.
     */
    private boolean firstLoad = true;

    /**
     * Load, default show and configured show times in milliseconds, combined in computeLoadDelay.
     * A configured show time of 0 is outside the accepted range, so the default is used.
     */
    private long baseLoadMillis = 5000;
    private long defaultShowMillis = 15_000;
    private long configuredShowMillis = 0;

    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Response id of the last loaded ad, or empty when the response has none.
     */
    @Nullable
    private String creativeId = "";
    @Nullable
    private String adUnitId = "";
    /**
     * Mediation adapter class of the last loaded ad; remapped into the "network" value of every
     * event.
     */
    @Nullable
    private String adapterClassName = "";
    @Nullable
    private String networkName = "";
    /**
     * Taken from the loaded ad's size and sent as "size" in WxH form; both stay 0 until a load
     * arrives.
     */
    private int adWidth = 0;
    private int adHeight = 0;

    /**
     * Set by applyNewParams and cleared by any load or failure callback; while it is set,
     * startLoading does not apply staged params.
     */
    private boolean paramsUpdatePending = false;
    /**
     * When false, the request event is sent in loadAdRequest instead of the load callbacks. Once a
     * request has loaded or failed, later callbacks for that request are then ignored.
     */
    private boolean reportEvents = true;

    private FAdsBackgroundTimeTrackingUseCase eventTracker;

    /**
     * Set once in configureAdaptive and read when the constructor picks the ad size.
     */
    private final AtomicBoolean adaptiveEnabled = new AtomicBoolean(false);

    /**
     * Receives the remapped network name after each reported load and each paid impression;
     * cleared in destroy.
     */
    @Nullable
    private GenericCallback<String> adapterNameCallback;
    /**
     * Runs the auction that precedes every request; its price and token values are copied into the
     * load and failure events.
     */
    private final Bidder amazonBidder = new BannerBidder();
    /**
     * Last step before a request; it receives the builder and hands back the builder whose build
     * result is loaded.
     */
    private final BiddingAPI bidding = new BiddingBanner();

    // region constructor
    protected BannerAdController(@NonNull final Activity activity,
                                 @NonNull final FAdsParams params,
                                 @Nullable final FadsUserReportingCommonAPI reporter,
                                 @NonNull final FAdsCustomAdImpressionUseCase impressionUseCase,
                                 @NonNull final FeatureFlagProvider featureProvider,
                                 @NonNull final FAdsBackgroundTimeTrackingUseCase eventTracker
    ) {
        // The view must exist before setupListeners and setAdSize run below.
        this.activity = activity;
        this.adView = new AdView(activity);
        this.currentParams = params;
        this.reporter = reporter;
        this.impressionUseCase = impressionUseCase;
        this.eventTracker = eventTracker;
        this.featureProvider = featureProvider;

        // The second argument comes from the params; the same construction is repeated when staged
        // params are applied.
        this.refreshTimer = new FAdsRequestDelay(5000, params.getBannerRequestDelay());
        // Must be set before resolveAdSize, because defaultAdSize reads the configured height.
        this.refreshConfig = params.getFAdsBannerSize();

        setupListeners();

        setAutoRefresh(true);
        // Must run before the size is resolved, since resolveAdSize chooses by adaptiveEnabled.
        configureAdaptive();
        this.adView.setAdSize(resolveAdSize());
        adUnitId = params.getAdUnitBanner();
        adView.setAdUnitId(adUnitId);
        // Applies a hardware layer only when the params ask for acceleration.
        setupLayerType(params.isHardwareAcceleration());
    }
    // endregion

    // region Public
    void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    boolean isVisible() {
        return visible;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    void setEventListener(@Nullable FAdsAdmobMediationListener eventListener) {
        this.eventListener = eventListener;
    }

    void setHeld(boolean held) {
        this.held = held;
    }

    void setVisibility(int visibility) {
        if (adView != null) {
            adView.setVisibility(visibility);
            // Relayout is requested only when the banner becomes visible; any exception is logged
            // and not rethrown.
            if (visibility == View.VISIBLE) {
                try {
                    adView.requestLayout();
                } catch (Exception e) {
                    FAdsUtils.writeLogs("Catch requestLayout: " + e.getLocalizedMessage());
                }
            }
        }
    }

    void setPendingParams(@NonNull FAdsParams pendingParams) {
        this.pendingParams = pendingParams;
    }

    /**
     * Builds its own map rather than using eventParams, so it does not clear the fields of an
     * event in progress. The event is sent only when a listener is set and the adapter name maps
     * to a non-empty network.
     */
    public void reportSdkData(@NonNull String action, @NonNull String key, @NonNull String value) {
        String network = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName);
        if (eventListener != null && !TextUtils.isEmpty(network)) {
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("event", action);
            eventParams.put(key, value);
            eventParams.put("network", network);
            FAdsUtils.setMediationVersionV4(eventParams);
            eventListener.FAdsEvent("ad_sdk_data", eventParams, EventLevel.DEFAULT.level());
        }
    }

    void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Only applies staged params and does not start a request; the new delays and sizes take
     * effect on the next load.
     */
    protected void refresh() {
        applyPendingParams();
    }

    void setLoadAndShowMillis(long loadMillis, long showMillis) {
        this.baseLoadMillis = loadMillis;
        this.configuredShowMillis = showMillis;
    }

    /**
     * Compares against the view's current unit id and returns false after destroy.
     */
    boolean isAdUnitChanged(String newAdId) {
        if (adView != null) {
            return !adView.getAdUnitId().equals(newAdId);
        } else {
            return false;
        }
    }

    /**
     * Compares the mutable state flags, timings, params, labels and view, so the result changes as
     * the banner loads and refreshes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannerAdController that = (BannerAdController) o;

        if (loadedAtMillis != that.loadedAtMillis) return false;
        if (requested != that.requested) return false;
        if (visible != that.visible) return false;
        if (shown != that.shown) return false;
        if (autoRefresh != that.autoRefresh) return false;
        if (loaded != that.loaded) return false;
        if (pendingLoad != that.pendingLoad) return false;
        if (held != that.held) return false;
        if (loadFailed != that.loadFailed) return false;
        if (firstLoad != that.firstLoad) return false;
        if (baseLoadMillis != that.baseLoadMillis) return false;
        if (defaultShowMillis != that.defaultShowMillis) return false;
        if (configuredShowMillis != that.configuredShowMillis) return false;
        if (!requestId.equals(that.requestId)) return false;
        if (!Objects.equals(eventListener, that.eventListener))
            return false;

        if (!Objects.equals(currentParams, that.currentParams)) return false;
        if (!Objects.equals(pendingParams, that.pendingParams)) return false;
        if (!Objects.equals(refreshConfig, that.refreshConfig)) return false;
        if (!Objects.equals(refreshTimer, that.refreshTimer)) return false;
        if (!Objects.equals(placement, that.placement)) return false;
        if (!Objects.equals(tag, that.tag)) return false;
        if (!Objects.equals(adView, that.adView)) return false;
        return Objects.equals(adView, that.adView);

    }

    @Override
    public int hashCode() {
        // Combines the same fields with multiplier 31; each long is folded into an int by xoring
        // its upper and lower 32 bits.
        int result = requestId.hashCode();
        result = 31 * result + (int) (loadedAtMillis ^ (loadedAtMillis >>> 32));
        result = 31 * result + (requested ? 1 : 0);
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (shown ? 1 : 0);
        result = 31 * result + (autoRefresh ? 1 : 0);
        result = 31 * result + (loaded ? 1 : 0);
        result = 31 * result + (pendingLoad ? 1 : 0);
        result = 31 * result + (held ? 1 : 0);
        result = 31 * result + (loadFailed ? 1 : 0);
        result = 31 * result + (eventListener != null ? eventListener.hashCode() : 0);
        result = 31 * result + (currentParams != null ? currentParams.hashCode() : 0);
        result = 31 * result + (pendingParams != null ? pendingParams.hashCode() : 0);
        result = 31 * result + (refreshConfig != null ? refreshConfig.hashCode() : 0);
        result = 31 * result + (refreshTimer != null ? refreshTimer.hashCode() : 0);
        result = 31 * result + (firstLoad ? 1 : 0);
        result = 31 * result + (int) (baseLoadMillis ^ (baseLoadMillis >>> 32));
        result = 31 * result + (int) (defaultShowMillis ^ (defaultShowMillis >>> 32));
        result = 31 * result + (int) (configuredShowMillis ^ (configuredShowMillis >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (adView != null ? adView.hashCode() : 0);
        return result;
    }

    /**
     * Resets both bidders before the view is destroyed; afterwards the view and the name callback
     * are null, so paid callbacks return early.
     */
    final void destroy() {
        amazonBidder.reset();
        bidding.destroy();
        if (adView != null) {
            adView.destroy();
        }
        adapterNameCallback = null;
        adView = null;
    }
    // endregion

    // region Protected
    protected void applyNewParams(@NonNull FAdsParams newParams) {
        // Stages params and sets paramsUpdatePending, so startLoading leaves them unapplied until
        // a load or failure callback clears the flag. refresh applies them at any time.
        paramsUpdatePending = true;
        pendingParams = newParams;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected void setReportEvents(boolean reportEvents) {
        this.reportEvents = reportEvents;
    }

    /**
     * Empty hook for subclasses, called at the end of every failure callback.
     */
    void onAdFailedHook() {
    }

    /**
     * Empty hook for subclasses, called only for reported loads, after the cached event is sent.
     */
    void onAdLoadedHook() {
    }

    @Nullable
    protected FAdsParams getCurrentParams() {
        return currentParams;
    }
    // endregion

    // region Package
    @Nullable
    ViewGroup.LayoutParams getLayoutParams() {
        return adView.getLayoutParams();
    }

    int getChildCount() {
        return adView == null ? 0 : adView.getChildCount();
    }

    @Nullable
    ViewParent getParentView() {
        return adView == null ? null : adView.getParent();
    }

    int getVisibility() {
        return adView == null ? View.GONE : adView.getVisibility();
    }

    void markShown() {
        shown = true;
    }

    boolean isShown() {
        return shown;
    }

    boolean isPendingLoad() {
        return pendingLoad;
    }

    /**
     * Unlike applyPendingParams, this swaps params at once but leaves the refresh timer and load
     * and show times unchanged. A null size keeps the old config.
     */
    void updateParams(@NonNull FAdsParams updatedParams) {
        this.currentParams = updatedParams;
        FAdsUtils.writeLogs("banner newFAdsParams: " + updatedParams);
        if (this.currentParams.getFAdsBannerSize() != null) {
            refreshConfig = this.currentParams.getFAdsBannerSize();
        }
    }

    /**
     * Resets shown and turns auto-refresh on, then applies staged params unless an update is
     * pending. The auction runs last, and its result continues in loadWithExtras.
     */
    public void startLoading() {
        pendingLoad = true;
        shown = false;
        setAutoRefresh(true);
        if (!paramsUpdatePending) {
            applyPendingParams();
        }
        amazonBidder.startAuction(
                currentParams,
                this::loadWithExtras
        );
    }

    boolean isHeld() {
        return held;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    @Nullable
    String getTag() {
        return tag;
    }

    boolean isAdaptiveEnabled() {
        return adaptiveEnabled.get();
    }

    /**
     * Falls back to 5000 when no timer exists.
     */
    long getRefreshInterval() {
        return refreshTimer != null ? refreshTimer.getDelay() : 5000;
    }

    /**
     * Example: base 5000, show 30000 and default 15000 give 5000+30000-15000 = 20000. A base of
     * 5000 with show 5000 gives -5000, so the base 5000 is returned instead.
     */
    long computeLoadDelay() {
        long result = baseLoadMillis + getShowTimeMillis() - defaultShowMillis;
        result = result >= 0 ? result : baseLoadMillis;

        FAdsUtils.writeLogs("banner getTimeLoad: " + result);
        return result;
    }

    long getShowTimeMillis() {
        // A custom time is used only when the params enable it and it lies in 5000..120000; for
        // example, 200000 falls back to the 15000 default.
        boolean isCorrectCustomTime = configuredShowMillis >= 5000 && configuredShowMillis <= 120_000;
        long time = currentParams.isBannerShowTimeExt() && isCorrectCustomTime ? configuredShowMillis : defaultShowMillis;
        FAdsUtils.writeLogs("banner getTimeShow: " + time);
        return time;
    }

    boolean isLoaded() {
        return loaded;
    }

    @Nullable
    AdView getAdView() {
        return adView;
    }

    /**
     * Returns the network name known so far, which is empty before any load or paid impression has
     * set it.
     */
    public String setAdapterNameCallback(@Nullable final GenericCallback<String> adapterNameCallback) {
        this.adapterNameCallback = adapterNameCallback;
        return networkName;
    }
    // endregion

    // region Private
    private void setupLayerType(boolean enabled) {
        // Errors from setting the layer type are logged rather than thrown, so construction
        // continues.
        if (enabled) {
            try {
                if (adView != null) {
                    adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception e) {
                FAdsUtils.writeLogs("setUpBannerLayerType error: " + e.getLocalizedMessage());
            }
        }
    }

    private void setupListeners() {
        // Paid events are routed through onPaidEvent, which builds the impression event and
        // revenue data.
        adView.setOnPaidEventListener(adValue -> onPaidEvent(adValue));

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Clearing here lets the next startLoading apply params staged by applyNewParams.
                paramsUpdatePending = false;
                loadFailed = true;

                // The id is renewed before it is written to the event, so the failure carries a
                // fresh id; with reportEvents false, loadAdRequest has already renewed it.
                if (reportEvents) {
                    regenerateRequestId();
                }

                pendingLoad = false;
                eventParams.clear();
                eventParams.put("id", requestId);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(loadAdError.getMessage()));
                eventParams.put("error_code", String.valueOf(loadAdError.getCode()));
                eventParams.put("adUnit", adUnitId);
                FAdsUtils.putLongIfNotNull(eventParams, "amazon_bid_latency", amazonBidder.getPrice());
                FAdsUtils.prepareEvent(eventParams, "amazon_response_type", amazonBidder.getToken());
                FAdsUtils.setMediationVersionV4(eventParams);
                FAdsWaterfall.setUpLatency(eventListener, null, FAdsWaterfall.getBannerLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(activity, false, loadAdError.getMessage());
                FAdsUtils.writeLogs("banner failed to load.", eventParams);
                FAdsWaterfall.printWaterfallInfo(loadAdError.getResponseInfo());
                if (eventListener != null) {
                    eventListener.FAdsEvent("ad_banner_failed", eventParams, EventLevel.DEFAULT.level());
                }
                // Only the first outcome of this controller is stored, whether it was a failure or
                // a success.
                if (firstLoad) {
                    firstLoad = false;
                    FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "0");
                }

                FAdsWaterfall.setBannerTimeWaterfall();
                onAdFailedHook();
            }

            @Override
            public void onAdLoaded() {
                // Response info is read before the early return, so the creative id, adapter and
                // size are updated even for ignored loads.
                paramsUpdatePending = false;
                creativeId = readResponseId(adView);
                adapterClassName = readMediationAdapterName(adView);
                adUnitId = readAdUnitId(adView);

                adHeight = adView != null && adView.getAdSize() != null ? adView.getAdSize().getHeight() : 0;
                adWidth = adView != null && adView.getAdSize() != null ? adView.getAdSize().getWidth() : 0;

                // With reportEvents false, loadAdRequest cleared both flags, so only the first
                // result of that request gets past this check; later callbacks for the same
                // request return here.
                if (hasFailedToLoad() || isLoadedSilently()) {
                    return;
                }
                if (reportEvents) {
                    regenerateRequestId();
                }

                loaded = true;
                pendingLoad = false;
                eventParams.clear();
                eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName));
                eventParams.put("id", requestId);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("adUnit", adUnitId);
                FAdsUtils.putLongIfNotNull(eventParams, "amazon_bid_latency", amazonBidder.getPrice());
                FAdsUtils.prepareEvent(eventParams, "amazon_response_type", amazonBidder.getToken());
                FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
                FAdsUtils.prepareEvent(eventParams, "ad_source_name", readAdSourceName(adView));
                FAdsUtils.prepareEvent(eventParams, "ad_source_id", readAdSourceId(adView));
                FAdsUtils.prepareEvent(eventParams, "ad_source_instance_name", readAdSourceInstanceName(adView));
                FAdsUtils.prepareEvent(eventParams, "ad_source_instance_id", readAdSourceInstanceId(adView));
                FAdsUtils.setMediationVersionV4(eventParams);
                FAdsWaterfall.setUpLatency(eventListener, adView.getResponseInfo(), FAdsWaterfall.getBannerLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(activity, true, null);
                FAdsUtils.writeLogs("banner loaded", eventParams);
                FAdsWaterfall.printWaterfallInfo(adView.getResponseInfo());
                if (eventListener != null) {
                    eventListener.FAdsEvent("ad_banner_cached", eventParams, EventLevel.DEFAULT.level());
                }

                // Recorded only for reported loads.
                loadedAtMillis = SystemClock.elapsedRealtime();
                onAdLoadedHook();
                if (firstLoad) {
                    firstLoad = false;
                    FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "1");
                }

                // The refresh delay is reset only after a successful reported load, not after a
                // failure.
                refreshTimer.resetDelay();
                FAdsWaterfall.setBannerTimeWaterfall();
                // Updates networkName only when a callback is registered, so
                // setAdapterNameCallback can return an older value until then.
                if (adapterNameCallback != null) {
                    networkName = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName);
                    adapterNameCallback.invoke(networkName);
                }
            }

            @Override
            public void onAdClicked() {
                // The click event adds placement and tag, sent as empty strings when unset.
                eventParams.clear();
                eventParams.put("id", requestId);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName));
                eventParams.put("adUnit", adUnitId);
                eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
                eventParams.put("tag", getTag() != null ? getTag() : "");
                FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
                FAdsUtils.setMediationVersionV4(eventParams);
                FAdsUtils.writeLogs("banner clicked", eventParams);
                // The background-time tracker records the click whether or not a listener is set.
                eventTracker.clickFromSDK("ad_banner_click", eventParams);
                if (eventListener != null) {
                    // The event goes through the immediate-send path and then through the regular
                    // FAdsEvent call, both at IMPORTANT level.
                    FAdsEventImmediatelyUseCase.Companion.sendEventImmediately(
                            eventListener,
                            featureProvider,
                            "ad_banner_click",
                            eventParams,
                            EventLevel.IMPORTANT.level()
                    );
                    eventListener.FAdsEvent("ad_banner_click", eventParams, EventLevel.IMPORTANT.level());
                }
            }

            // True when reporting is off and this request has already failed.
            private boolean hasFailedToLoad() {
                return loadFailed && !reportEvents;
            }

            // True when reporting is off and this request has already loaded.
            private boolean isLoadedSilently() {
                return loaded && !reportEvents;
            }
        });
    }

    private AdSize resolveAdSize() {
        return isAdaptiveEnabled() ? adaptiveAdSize() : defaultAdSize();
    }

    /**
     * Does nothing when no params are staged. After a run pendingParams is null, so a second call
     * is a no-op.
     */
    private void applyPendingParams() {
        if (pendingParams != null) {
            FAdsUtils.writeLogs("banner newFAdsParams: " + pendingParams.toString());
            currentParams = pendingParams;

            if (currentParams.getFAdsBannerSize() != null) {
                refreshConfig = currentParams.getFAdsBannerSize();
            }
            // A new timer replaces the old one, which drops any delay it had built up.
            refreshTimer = new FAdsRequestDelay(5000, currentParams.getBannerRequestDelay());
            setLoadAndShowMillis(
                    currentParams.getBannerDelayLoad(),
                    currentParams.getBannerShowTime()
            );
            pendingParams = null;
        }
    }

    /**
     * Adaptive size is used only when both the user flag and the config flag are enabled.
     */
    private void configureAdaptive() {
        final boolean isAdaptiveEnabledFromUser = featureProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        final boolean isAdaptiveEnabledFromConfig = featureProvider.isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        final boolean isActiveAdaptiveBanner = isAdaptiveEnabledFromUser && isAdaptiveEnabledFromConfig;
        adaptiveEnabled.set(isActiveAdaptiveBanner);
        FAdsUtils.writeLogs(isAdaptiveEnabled() ? "Enable adaptive banner" : "Enable default banner");
    }

    private AdSize defaultAdSize() {
        // Gives LEADERBOARD for a 90 dp height and BANNER for any other height or a null config.
        adSize = refreshConfig != null && refreshConfig.getBannerHeightDp() == 90 ? AdSize.LEADERBOARD : AdSize.BANNER;
        return adSize;
    }

    /**
     * The adaptive size is computed from the screen width in dp, using the portrait anchored
     * variant.
     */
    private AdSize adaptiveAdSize() {
        adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
                activity,
                FAdsUtils.getWidthScreenDp(activity)
        );
        return adSize;
    }

    /**
     * The revenue string returned by the listener helper is reused for the impression event and
     * the stored revenue.
     */
    private void onPaidEvent(AdValue adValue) {
        String revenue = FAdsUtils.sendImpressionDataAdMob(eventListener, adValue, adUnitId, adapterClassName);
        reportPaidImpression(revenue, adValue);
    }

    private void reportPaidImpression(String revenue, @Nullable AdValue adValue) {
        // Returns after destroy, when the view is null, so no event is sent.
        if (adView == null) {
            return;
        }
        eventParams.clear();
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName));
        // Revenue is added only when non-empty, so the event has no revenue key otherwise.
        if (!TextUtils.isEmpty(revenue)) {
            eventParams.put("revenue", revenue);
        }
        // When there is no AdValue, a fixed code is mapped and the currency is empty.
        String precision = FadsPrecisionTypeMapper.Companion.transform(adValue != null ? adValue.getPrecisionType() : 4);
        String currency = adValue != null ? adValue.getCurrencyCode() : "";
        eventParams.put("id", requestId);
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("size", adWidth + "x" + adHeight);
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.setMediationVersionV4(eventParams);
        // One impression data object feeds the reporter, the listener helper and the impression
        // use case.
        ImpressionDataAdmob impressionData = new ImpressionDataAdmob(adUnitId, adapterClassName, FormatAds.BANNER, revenue, precision, currency);
        if (reporter != null) {
            reporter.storeRevenue(revenue, FAdsImpressionManager.Companion.fetchMapFromImpressionData(impressionData));
        }
        if (eventListener != null) {
            eventListener.FAdsEvent("ad_banner_impression", eventParams, EventLevel.IMPORTANT.level());
        }

        impressionUseCase.invoke(
                impressionData,
                eventListener,
                featureProvider
        );

        if (adapterNameCallback != null) {
            networkName = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName);
            adapterNameCallback.invoke(networkName);
        }
    }

    /**
     * Replaces the initial "not load yet" value with a random UUID string.
     */
    private void regenerateRequestId() {
        requestId = UUID.randomUUID().toString();
    }

    /**
     * Each reader returns an empty string when the view or a response value is missing, so events
     * never get null from them.
     */
    private String readAdUnitId(AdView adView) {
        return adView != null && adView.getAdUnitId() != null ? adView.getAdUnitId() : "";
    }

    private String readMediationAdapterName(AdView adView) {
        return adView != null && adView.getResponseInfo() != null ? adView.getResponseInfo().getMediationAdapterClassName() : "";
    }

    private String readResponseId(AdView adView) {
        return adView != null && adView.getResponseInfo() != null && adView.getResponseInfo().getResponseId() != null ? adView.getResponseInfo().getResponseId() : "";
    }

    /**
     * Runs as the auction callback; priceBundle may be null when the auction yields nothing.
     */
    private void loadWithExtras(@Nullable Bundle priceBundle) {
        AdRequest.Builder builder = new AdRequest.Builder();
        FadsAdMobNetwork instance = FadsAdMobNetwork.INSTANCE;
        Bundle nonPersonalizedAdsBundle = instance.checkNpaBundle();
        Bundle rdpBundle = instance.checkRdpBundle(activity);

        if (priceBundle != null) {
            try {
                builder.addNetworkExtrasBundle(AmazonCustomEventAdapter.class, priceBundle);
            } catch (NoClassDefFoundError | Exception e) {
                FAdsUtils.writeLogs("Banner addCustomEventExtrasBundle error: " + e.getLocalizedMessage());
            }
        }
        if (nonPersonalizedAdsBundle != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedAdsBundle);
        }
        if (rdpBundle != null) {
            // The RDP bundle is copied before merging, so the bundle returned by checkRdpBundle is
            // not modified; the copy carries both the RDP and NPA keys.
            Bundle adMobExtras = new Bundle(rdpBundle);
            if (nonPersonalizedAdsBundle != null) {
                adMobExtras.putAll(nonPersonalizedAdsBundle);
            }
            builder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }

        // The bidding step decides when the request goes out; loadAdRequest runs with whatever
        // builder it hands back.
        bidding.loadAd(currentParams, builder, activity, result -> loadAdRequest(result.build()));
    }

    private void loadAdRequest(AdRequest adRequest) {
        // Resetting these flags makes the next callback count as the first result of this request.
        requested = false;
        loaded = false;
        loadFailed = false;

        // With reportEvents true, the id is renewed in the load callbacks instead, and no request
        // event is sent here.
        if (!reportEvents) {
            regenerateRequestId();
            eventParams.clear();
            eventParams.put("id", requestId);
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("adUnit", adView.getAdUnitId());
            FAdsUtils.setMediationVersionV4(eventParams);
            if (eventListener != null) {
                eventListener.FAdsEvent("ad_banner_request", eventParams, EventLevel.IMPORTANT.level());
            }
        }
        FAdsUtils.writeLogs("banner requested", eventParams);
        // Marks the request start time used by the waterfall timing when a result arrives.
        FAdsWaterfall.setBannerTimeWaterfall();
        adView.loadAd(adRequest);
    }

    private String readAdSourceName(@Nullable AdView adView) {
        return hasLoadedAdapterInfo(adView)
                ? adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName()
                : "";
    }

    private String readAdSourceId(@Nullable AdView adView) {
        return hasLoadedAdapterInfo(adView)
                ? adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId()
                : "";
    }

    private String readAdSourceInstanceName(@Nullable AdView adView) {
        return hasLoadedAdapterInfo(adView)
                ? adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName()
                : "";
    }

    private String readAdSourceInstanceId(@Nullable AdView adView) {
        return hasLoadedAdapterInfo(adView)
                ? adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId()
                : "";
    }

    /**
     * Guards the four ad-source readers, which return an empty string when no loaded adapter info
     * exists.
     */
    private boolean hasLoadedAdapterInfo(@Nullable AdView adView) {
        return adView != null
               && adView.getResponseInfo() != null
               && adView.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }
    // endregion
}
