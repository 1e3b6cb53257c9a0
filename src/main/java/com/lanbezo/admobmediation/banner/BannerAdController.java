/*
 * Drives one AdMob AdView through request, load, show and impression, and reports each step as an
 * analytics event through the listener. requestAd applies queued params unless setPendingParams
 * held them back. loadAdRequest then builds the AdRequest with extras and content URL, sends any
 * pending skip event and hands off to loadAd, which resets per-request state, captures the
 * requested size and, in adaptive mode, may swap in a new AdView through applyBannerSize. The
 * AdListener from setupAdListener records response data and sends the cached, failed and click
 * events, while the paid-event callback sends the impression event and feeds revenue reporting.
 * setVisibility keeps a banner hidden when it was requested wider than the current configured
 * width. All events share the one eventParams map, and each new AdView needs setupAdListener
 * again.
 */
package com.lanbezo.admobmediation.banner;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbezo.admobmediation.AdFormatType;
import com.lanbezo.admobmediation.FAdsParams;
import com.lanbezo.admobmediation.FAdsUtils;
import com.lanbezo.admobmediation.LogLevel;
import com.lanbezo.admobmediation.FAdsAdmobMediationListener;
import com.lanbezo.admobmediation.FAdsConnectivity;
import com.lanbezo.admobmediation.FAdsWaterfall;
import com.lanbezo.admobmediation.ImpressionDataAdmob;
import com.lanbezo.admobmediation.ImpressionDataMapper;
import com.lanbezo.admobmediation.PrecisionTypeMapper;
import com.lanbezo.admobmediation.FAdsRetryDelays;
import com.lanbezo.admobmediation.ValueAction;
import com.lanbezo.admobmediation.featureprovider.AdsFeature;
import com.lanbezo.admobmediation.featureprovider.FeatureChecker;
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import c.AdapterNameMapper;
import d.AdMobHelper;
import f.FlagsParams;
import f.FAdsAdjustEvents;
import f.BackgroundTimeTracker;
import f.EventParamsProvider;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls a single AdMob banner {@link AdView}.
 */
class BannerAdController {

    /**
     * Base delay for the retry controller, which is rebuilt with it whenever pending params are
     * applied; getTimeoutMillis also returns it when no controller exists.
     */
    private static final long DEFAULT_BANNER_TIMEOUT_MS = 5000L;

    private final FeatureChecker featureProvider;
    private final EventParamsProvider flagProvider;
    private final FAdsRevenueReporting reporter;

    /**
     * Active configuration, replaced by updateParams or applyPendingParams; loadAd,
     * resolveAdSource and updateVisibilityForSize read it directly, so it must be non-null before
     * a load or show.
     */
    private FAdsParams params;
    /**
     * Only read and written through its accessors and compared in equals and hashCode in this
     * class.
     */
    private boolean fillRequested;
    private boolean paused;
    private boolean viewAttached;
    /**
     * True from a successful onAdLoaded until the next loadAd clears it; while true, another
     * onAdLoaded returns early once skipInitialLoad is off.
     */
    private boolean loaded;
    /**
     * Set by requestAd and cleared by either load callback, so it stays true for the whole round
     * trip of a request.
     */
    private boolean loading;
    /**
     * Set only through setDestroyed; destroy() itself leaves this flag unchanged.
     */
    private boolean destroyed;
    /**
     * Set by onAdFailedToLoad and cleared by the next loadAd; while set (and skipInitialLoad is
     * off), onAdLoaded returns before marking the banner loaded.
     */
    private boolean failed;
    /**
     * Set while the loaded ad is wider than its current container.
     */
    private boolean hidden = false;
    /**
     * Params waiting to be swapped in by applyPendingParams; null means nothing is queued.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * This package's size description, taken from the params' banner size or from the adaptive
     * size in applyBannerSize; resolveFixedAdSize reads its height.
     */
    @Nullable
    private com.lanbezo.admobmediation.AdSize currentAdSource;
    /**
     * Rebuilt from the params' refresh times each time pending params are applied, and reset after
     * each successful load.
     */
    private FAdsRetryDelays timeoutController;
    /**
     * Cleared by the first load callback of either kind; here it is only compared in equals and
     * hashCode.
     */
    private boolean firstLoad = true;
    private long lastRefreshTime = 0L;

    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Response id of the last loaded ad, or empty when the response has none; sent as creative_id
     * only when non-empty.
     */
    @Nullable
    private String creativeId = "";
    /**
     * Starts from the params' banner unit and is overwritten with the AdView's unit id on each
     * successful load.
     */
    @Nullable
    private String adUnitId = "";
    /**
     * Mediation adapter class of the last response; mapped by AdapterNameMapper to the network
     * name used in events and callbacks.
     */
    @Nullable
    private String adapterClassName = "";
    @Nullable
    private String networkName = "";
    /**
     * Network name of the last load or impression; handed to the network callback and returned by
     * setNetworkCallback.
     */
    @Nullable
    private String waterfallNetwork = "";

    /**
     * Width and height of the AdView's size at the last onAdLoaded, 0 when it had no size; zeroed
     * again by destroy.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Last positive banner height, kept across reloads so getMaxHeight does not drop while a new
     * request is in flight: a 50 dp banner that reloads keeps minHeight 50 even if the next
     * response reports height 0.
     */
    private int minHeight = 0;
    /**
     * Last SDK size picked by the resolve methods or reported by a loaded AdView.
     */
    private AdSize adSize;

    protected Activity activity;
    private AdView adView;
    /**
     * Previous AdView kept after a size change; destroyed later.
     */
    @Nullable
    private AdView pendingAdView = null;
    /**
     * Id attached to every event; holds placeholder text until regenerateUid first replaces it
     * with a random UUID, and is never null.
     */
    protected String uid = "not load yet";
    private FAdsAdmobMediationListener listener;
    /**
     * Whether the last mapped network name equals "AdMob" ignoring case; returned by
     * setVisibilityCallback.
     */
    private boolean adMobMatched;
    /**
     * Shared by the request, cached, failed, click and impression events: each clears and refills
     * it, so the map handed to the listener is the same instance the next event rewrites.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Receives click events through trackEvent, separately from the listener.
     */
    private BackgroundTimeTracker eventSender;
    /**
     * Set by setPendingParams and cleared by either load callback; while set, requestAd leaves
     * pendingParams queued instead of applying them.
     */
    private boolean pendingViewSet = false;
    /**
     * elapsedRealtime of the last successful load, not wall-clock time.
     */
    protected long lastLoadTime;
    /**
     * Cleared at each loadAd; here it is otherwise only compared in equals and hashCode.
     */
    protected boolean newRequest;
    /**
     * While set, no request event is sent and load callbacks regenerate the uid.
     */
    private boolean skipInitialLoad = true;
    /**
     * Receives the mapped network name after each load and impression.
     */
    @Nullable
    private ValueAction<String> adUnitCallback;
    @Nullable
    private ValueAction<Boolean> visibilityCallback;
    /**
     * Atomic flag read by isAdaptive; set once by configureAdaptiveBanner and forced on by
     * applyBannerSize.
     */
    private final AtomicBoolean adaptiveEnabled = new AtomicBoolean(false);

    /** Container width captured at request time. */
    private int loadedWidth = -1;
    /**
     * Paired with loadedWidth; -1 in either one means the request size is unknown and
     * updateVisibilityForSize skips its width comparison.
     */
    private int loadedHeight = -1;
    /**
     * Set from outside and copied into events as waterfallsStates; empty by default and omitted
     * from the skip event while empty.
     */
    private String waterfallStates = "";
    /**
     * Snapshot at request time of whether the params carried a content URL or neighboring URLs;
     * reported as a flag.
     */
    private boolean usesNewApi;
    /**
     * Landscape mode captured at request time; the impression flags pair it with the landscape
     * mode at show time.
     */
    @Nullable
    private Boolean requestLandscape;

    /** Set when a show was blocked while hidden; reported as {@code ad_banner_skip}. */
    private boolean impressionSkipPending = false;

    /**
     * Set on load, cleared once the impression has been handled.
     */
    private boolean impressionPending = false;

    /**
     * Order matters: the AdView must exist before setupAdListener registers on it, and adaptive
     * mode must be decided before resolveAdSize branches on it.
     */
    public BannerAdController(Activity activity, FAdsParams params,
                              FAdsRevenueReporting reporter,
                              EventParamsProvider flagProvider,
                              FeatureChecker featureProvider,
                              BackgroundTimeTracker eventSender) {
        this.activity = activity;
        this.adView = new AdView(activity);
        this.params = params;
        this.reporter = reporter;
        this.flagProvider = flagProvider;
        this.eventSender = eventSender;
        this.featureProvider = featureProvider;

        // Retry delays start at 5000 ms base and use the params' refresh times.
        timeoutController = new FAdsRetryDelays(DEFAULT_BANNER_TIMEOUT_MS, params.getBannerRefreshTimes());
        currentAdSource = params.getBannerSize();
        setupAdListener();
        // A fresh controller counts as attached until told otherwise.
        setViewAttached(true);
        configureAdaptiveBanner();
        adView.setAdSize(resolveAdSize());
        adUnitId = params.getAdUnitBanner();
        adView.setAdUnitId(adUnitId);
        // With the flag off, the AdView keeps its default layer type.
        setUpBannerLayerType(params.isHardwareAcceleration());
    }

    public boolean isViewAttached() {
        return viewAttached;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFillRequested() {
        return fillRequested;
    }

    public void setFillRequested(boolean fill) {
        this.fillRequested = fill;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setViewAttached(boolean attached) {
        this.viewAttached = attached;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Equality covers the flags, timestamps, uid, listener, params, pending params, size source,
     * retry controller, placement, tag and AdView; most of these change during loading, so the
     * result and hash shift with state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            BannerAdController other = (BannerAdController) o;
            if (lastLoadTime != other.lastLoadTime) return false;
            if (newRequest != other.newRequest) return false;
            if (fillRequested != other.fillRequested) return false;
            if (paused != other.paused) return false;
            if (viewAttached != other.viewAttached) return false;
            if (loaded != other.loaded) return false;
            if (loading != other.loading) return false;
            if (destroyed != other.destroyed) return false;
            if (failed != other.failed) return false;
            if (firstLoad != other.firstLoad) return false;
            if (lastRefreshTime != other.lastRefreshTime) return false;
            // uid cannot be null, since it starts as placeholder text and only ever receives UUID
            // strings.
            if (!uid.equals(other.uid)) return false;
            if (!Objects.equals(listener, other.listener)) return false;
            if (!Objects.equals(params, other.params)) return false;
            if (!Objects.equals(pendingParams, other.pendingParams)) return false;
            if (!Objects.equals(currentAdSource, other.currentAdSource)) return false;
            if (!Objects.equals(timeoutController, other.timeoutController)) return false;
            if (!Objects.equals(placement, other.placement)) return false;
            if (!Objects.equals(tag, other.tag)) return false;
            if (!Objects.equals(adView, other.adView)) return false;
            return Objects.equals(adView, other.adView);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold; each long is collapsed by XOR-ing its high and low halves,
        // e.g. 0x1_0000_0002 gives 2 ^ 1 = 3.
        int result = uid.hashCode();
        result = 31 * result + (int) (lastLoadTime ^ (lastLoadTime >>> 32));
        result = 31 * result + (newRequest ? 1 : 0);
        result = 31 * result + (fillRequested ? 1 : 0);
        result = 31 * result + (paused ? 1 : 0);
        result = 31 * result + (viewAttached ? 1 : 0);
        result = 31 * result + (loaded ? 1 : 0);
        result = 31 * result + (loading ? 1 : 0);
        result = 31 * result + (destroyed ? 1 : 0);
        result = 31 * result + (failed ? 1 : 0);
        result = 31 * result + (listener != null ? listener.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (pendingParams != null ? pendingParams.hashCode() : 0);
        result = 31 * result + (currentAdSource != null ? currentAdSource.hashCode() : 0);
        result = 31 * result + (timeoutController != null ? timeoutController.hashCode() : 0);
        result = 31 * result + (firstLoad ? 1 : 0);
        result = 31 * result + (int) (lastRefreshTime ^ (lastRefreshTime >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (adView != null ? adView.hashCode() : 0);
        return result;
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Queues params for the next load; {@link #requestAd()} then leaves them pending.
     */
    public void setPendingParams(@NonNull FAdsParams params) {
        // Holding pendingViewSet makes requestAd skip applyPendingParams, so these params wait
        // until prepareReload runs or a load callback clears the flag and a later requestAd
        // applies them.
        pendingViewSet = true;
        this.pendingParams = params;
    }

    /**
     * Queue params for the next load cycle.
     */
    public void setNextParams(@NonNull FAdsParams params) {
        // Leaves pendingViewSet alone, so the next requestAd applies these params unless an
        // earlier setPendingParams still holds the flag.
        this.pendingParams = params;
    }

    /**
     * Replaces the current params right away.
     */
    public void updateParams(@NonNull FAdsParams params) {
        // Unlike applyPendingParams, the retry controller is not rebuilt and any queued
        // pendingParams stay queued.
        this.params = params;
        FAdsUtils.logIfDebug("banner newFAdsParams: " + params);
        // A null banner size keeps the previous size source instead of clearing it.
        if (this.params.getBannerSize() != null) {
            currentAdSource = this.params.getBannerSize();
        }
    }

    /**
     * Swap {@link #pendingParams} into {@link #params} now.
     */
    public void prepareReload() {
        applyPendingParams();
    }

    private void applyPendingParams() {
        // No-op when nothing is queued, so repeated calls are harmless.
        if (pendingParams != null) {
            FAdsUtils.logIfDebug("banner newFAdsParams: " + pendingParams.toString());
            params = pendingParams;
            if (params.getBannerSize() != null) {
                currentAdSource = params.getBannerSize();
            }
            // New retry controller so the refresh delays follow the new params from the start.
            timeoutController = new FAdsRetryDelays(DEFAULT_BANNER_TIMEOUT_MS, params.getBannerRefreshTimes());
            // Cleared after use so a later call does not reapply the same params.
            pendingParams = null;
        }
    }

    /**
     * Called at the end of onAdFailedToLoad after every event is sent; its body is empty in this
     * class.
     */
    public void onLoadFailed() {
    }

    /**
     * Called from onAdLoaded after the cached event and lastLoadTime; its body is empty in this
     * class.
     */
    public void onLoaded() {
    }

    public void pauseAdView() {
        // adView is null after destroy, so pausing then does nothing.
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAdView() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Sets the paused flag to true.
     * <p>
     * <strong>Note:</strong> This method <em>only</em> sets the state flag. It does
     * <strong>not</strong> pause the AdView.
     */
    public void markPaused() {
        this.paused = true;
    }

    public final void destroy() {
        // The replaced view goes first, then the current one; both fields are nulled so pause,
        // resume and child-count calls become no-ops afterwards.
        destroyAdView(pendingAdView, "destroy pending AdView in destroy()");
        pendingAdView = null;
        destroyAdView(adView, "destroy current AdView in destroy()");
        adView = null;
        // Zeroed so getMaxHeight returns 0 after destruction.
        adHeight = 0;
        adWidth = 0;
        minHeight = 0;
        // Dropping the callbacks stops later events from reaching registered receivers.
        visibilityCallback = null;
        adUnitCallback = null;
    }

    /**
     * Destroys the previous AdView once it is no longer attached to a parent.
     */
    public void destroyPendingBannerViewIfDetached() {
        View pending = this.pendingAdView;
        if (pending == null) return;
        // A view still in a parent is left alone so it is not destroyed on screen; the caller must
        // call again after removing it.
        if (pending.getParent() != null) return;

        FAdsParams params = this.params;
        if (params != null && params.isLogEnabled()) {
            AdSize size = this.pendingAdView.getAdSize();
            FAdsUtils.logIfDebug("Banner_portrait_landscape, destroyPendingBannerViewIfDetached uid=" + uid
                    + " size=" + (size != null ? size.getWidth() + "x" + size.getHeight() : "null"));
        }
        // The finally block clears the field even when destroy throws, so a failing view is not
        // retried.
        try {
            this.pendingAdView.destroy();
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("Banner_portrait_landscape, destroy pending AdView error: " + e.getLocalizedMessage());
        } finally {
            this.pendingAdView = null;
        }
    }

    // ------------------------------------------------------------------
    // Read methods
    // ------------------------------------------------------------------

    private boolean canShowBannerNow() {
        // True only when the last load failed and skipInitialLoad is off; onAdLoaded then returns
        // right after its visibility update.
        return failed && !skipInitialLoad;
    }

    private boolean isReadyForImpression() {
        // True only for an already loaded banner with skipInitialLoad off; onAdLoaded then returns
        // early, so a second load without an intervening loadAd sends no cached event.
        return loaded && !skipInitialLoad;
    }

    private String getUid() {
        return uid;
    }

    @Nullable
    public FAdsParams getParams() {
        return params;
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public int getMaxHeight() {
        // Larger of the current and remembered height: adHeight 0 with minHeight 50 gives 50.
        return Math.max(adHeight, minHeight);
    }

    public boolean isAdaptive() {
        return adaptiveEnabled.get();
    }

    @Nullable
    public AdView getAdView() {
        return adView;
    }

    public int getChildCount() {
        // Zero once the view has been destroyed.
        return adView == null ? 0 : adView.getChildCount();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Nullable
    public ViewParent getAdViewParent() {
        return adView == null ? null : adView.getParent();
    }

    public boolean isAdUnitChanged(String adUnitId) {
        // Exact, case-sensitive comparison with the current view's unit; false after destroy
        // because there is no view.
        return adView != null && !adView.getAdUnitId().equals(adUnitId);
    }

    public void requestAd() {
        // Flags are set before params are applied and the request is built, so loading is already
        // true when the request event fires.
        loading = true;
        paused = false;
        setViewAttached(true);
        if (!pendingViewSet) {
            // Applied before loadAdRequest so the new unit-independent settings (size, content
            // URL, landscape) shape this request.
            applyPendingParams();
        }
        loadAdRequest();
    }

    @Nullable
    public ViewGroup.LayoutParams getLayoutParams() {
        // Returns the current view's params; after replaceBannerView this is the new AdView.
        return adView.getLayoutParams();
    }

    // ------------------------------------------------------------------
    // Setters
    // ------------------------------------------------------------------

    /**
     * @param tag label reported with click events.
     */
    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    public void setListener(@Nullable FAdsAdmobMediationListener listener) {
        // Null is allowed; every event send checks for it and drops the event.
        this.listener = listener;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    // ------------------------------------------------------------------
    // Ad size resolution
    // ------------------------------------------------------------------

    private void configureAdaptiveBanner() {
        // Adaptive mode is on only when featureProvider.isBlocked returns true for both the user
        // and the config feature; any false leaves the fixed sizes in use.
        adaptiveEnabled.set(featureProvider.isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                && featureProvider.isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG));
        FAdsUtils.logIfDebug(isAdaptive() ? "Enable adaptive banner" : "Enable default banner");
    }

    private AdSize resolveAdSize() {
        // The result is also stored in adSize by both branches.
        if (isAdaptive()) {
            return resolveNewAdSize();
        }
        return resolveFixedAdSize();
    }

    private AdSize resolveNewAdSize() {
        com.lanbezo.admobmediation.AdSize source = resolveAdSource();
        // Width comes from the adaptive size if set, then the banner size, and falls back to the
        // screen width in dp when neither is configured.
        int width = source != null ? source.getWidth() : FAdsUtils.getScreenWidthDp(activity);
        adSize = AdMobHelper.INSTANCE.getAdaptiveBannerSize(activity, width);
        return adSize;
    }

    private AdSize resolveFixedAdSize() {
        // Height 90 selects LEADERBOARD: 728x90 gives LEADERBOARD, while 320x50, 300x250 or no
        // source at all give BANNER.
        if (currentAdSource != null && currentAdSource.getHeight() == 90) {
            adSize = AdSize.LEADERBOARD;
        } else {
            adSize = AdSize.BANNER;
        }
        return adSize;
    }

    // ------------------------------------------------------------------
    // Ad loading
    // ------------------------------------------------------------------

    private void loadAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        AdMobHelper helper = AdMobHelper.INSTANCE;
        // Either extras bundle may be absent; each present one is registered for the AdMob adapter
        // class.
        Bundle npaBundle = helper.getNpaExtras();
        Bundle rdpBundle = helper.createRdpExtras(activity);
        if (npaBundle != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
        }
        if (rdpBundle != null) {
            // When both exist, a copy of the rdp bundle is merged with the npa bundle (npa keys
            // win on collisions) and registered too.
            Bundle adMobExtras = new Bundle(rdpBundle);
            if (npaBundle != null) {
                adMobExtras.putAll(npaBundle);
            }
            builder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }

        AdMobHelper.INSTANCE.applyContentUrlToRequestBuilder(featureProvider, params, builder);

        // Runs before loadAd because loadAd regenerates uid; the skip event must carry the uid,
        // creative id and adapter of the load that was blocked.
        sendSkipEventIfNeeded();

        loadAd(builder.build());
    }

    /**
     * Check {@code hidden && impressionPending && impressionSkipPending} before sending events.
     */
    private void sendSkipEventIfNeeded() {
        // The skip event is only sent when isBlocked returns true for the skip feature; otherwise
        // the method returns before logging.
        if (!featureProvider.isBlocked(AdsFeature.BANNER_IMPRESSION_EVENT_SKIP)) return;

        // All three must hold: the banner is hidden for width, its load has not had an impression,
        // and a show was blocked meanwhile.
        if (hidden && impressionPending && impressionSkipPending) {
            // Cleared before sending so one blocked show yields one skip event; impressionPending
            // stays set.
            impressionSkipPending = false;

            HashMap<String, String> skipParams = new HashMap<>();
            String uid = this.uid;
            if (uid != null) skipParams.put("id", uid);
            String adUnitId = this.adUnitId;
            if (adUnitId != null) skipParams.put("adUnit", adUnitId);
            String adapterClass = this.adapterClassName;
            if (adapterClass != null) {
                skipParams.put("network", AdapterNameMapper.INSTANCE.getNetworkName(adapterClass));
            }
            String connection = FAdsConnectivity.getConnectionName(activity, false);
            if (connection != null) skipParams.put("connection", connection);
            FAdsUtils.putMediation(skipParams);
            // Skipped when no creative id was returned.
            if (!TextUtils.isEmpty(creativeId)) skipParams.put("creative_id", creativeId);
            FlagsParams.FlagsBuilder builder = new FlagsParams.FlagsBuilder()
                    .setAdType("banner")
                    .setIsContentUrlParams(usesNewApi)
                    .setRequestIsLandscape(requestLandscape);
            skipParams.put("flags", flagProvider.encodeFlags(builder.build()));
            if (!TextUtils.isEmpty(waterfallStates)) skipParams.put("waterfallsStates", waterfallStates);
            skipParams.put("event", "ad_banner_skip");

            if (listener != null) {
                // Without a listener the event is built and then dropped.
                listener.FAdsEvent("ad_sdk_data", skipParams, LogLevel.DEFAULT.getLevel());
            }
        } else {
            FAdsUtils.logIfDebug("Banner: checkAndSendBannerSkipIfNeeded:" + hidden + ", " + impressionPending + ", " + impressionSkipPending);
        }
    }

    /**
     * Whether the banner and its container are visible while an impression is pending.
     */
    private boolean checkNeedShowImpression() {
        boolean needReportImpression = false;
        try {
            // A parent that is not a FrameLayout throws a ClassCastException, which the catch
            // turns into false.
            FrameLayout parent = (FrameLayout) getAdViewParent();

            // getVisibilityState reports VISIBLE while hidden, so the parent's visibility and
            // impressionPending decide the result then.
            if (getVisibilityState() == View.VISIBLE
                    && parent != null
                    && parent.getVisibility() == View.VISIBLE) {

                if (impressionPending) {
                    needReportImpression = true;
                }
            }
            return needReportImpression;
        } catch (Exception e) {
            FAdsUtils.logIfDebug("checkNeedShowImpression error:  " + e.getLocalizedMessage());
            return false;
        }
    }

    private void loadAd(AdRequest adRequest) {
        // Keeps the previous height as a floor before sizes are reset, so layout keeps its space
        // during the reload.
        if (adHeight > 0) {
            minHeight = adHeight;
        }

        newRequest = false;
        loaded = false;
        failed = false;
        // Sizes are reset to unknown and recaptured from the params; with no configured size they
        // stay -1 and the width check is skipped.
        loadedWidth = -1;
        loadedHeight = -1;
        updateLoadedSize();

        // Snapshot for the flags of this request's cached, skip and impression events.
        usesNewApi = FAdsUtils.hasAnyValue(params.getContentUrl(), (params.getNeighboringContentUrls()));
        requestLandscape = params.isLandscapeMode();

        // While skipInitialLoad is set, neither a new uid nor a request event is made here; the
        // load callbacks regenerate the uid instead.
        if (!skipInitialLoad) {
            regenerateUid();
            eventParams.clear();
            // With skipInitialLoad off, this uid is kept by the callbacks, so request, cached and
            // impression events share it.
            eventParams.put("id", uid);
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            // Read from the view, not the adUnitId field, which is only refreshed on load.
            eventParams.put("adUnit", adView.getAdUnitId());
            eventParams.put("waterfallsStates", waterfallStates);
            FAdsUtils.putMediation(eventParams);
            if (listener != null) {
                listener.FAdsEvent("ad_banner_request", eventParams, flagProvider.getBannerRequestLevel());
            }
        }

        logCaptureAtRequest();
        FAdsUtils.logWithParams("banner requested", eventParams);
        FAdsWaterfall.setBannerTimeWaterfall();
        // applyBannerSize may replace adView, so the loadAd below runs on the new view.
        if (adaptiveEnabled.get()) {
            applyBannerSize();
        }
        adView.loadAd(adRequest);
    }

    private void logCaptureAtRequest() {
        // Nothing is logged when no request size was captured.
        if (loadedWidth < 1) return;
        FAdsUtils.logIfDebug("Banner_portrait_landscape, captureAtRequest uid=" + getUid()
                + " loadedW=" + loadedWidth
                + " requestLandscape=" + requestLandscape);
    }

    // ------------------------------------------------------------------
    // Visibility
    // ------------------------------------------------------------------

    public int getVisibilityState() {
        // While hidden this reports VISIBLE even though the AdView itself was set to GONE; after
        // destroy it reports GONE.
        if (hidden) return View.VISIBLE;
        return adView == null ? View.GONE : adView.getVisibility();
    }

    /**
     * Call before AdView visible. Force hide if container narrower than ad.
     * Container might not be resized when onAdLoaded fires → must re-check before show.
     */
    public void updateVisibilityForSize() {
        // The adaptive size wins over the banner size, the same order as resolveAdSource.
        com.lanbezo.admobmediation.AdSize adaptive = params.getAdaptiveBannerSize();
        boolean usesNew = (adaptive != null);

        com.lanbezo.admobmediation.AdSize size = (adaptive != null) ? adaptive : params.getBannerSize();
        // With no configured size, the hidden flag and the view are left unchanged.
        if (size == null) return;

        int currentW = size.getWidth();
        int loadW = loadedWidth;
        int loadH = loadedHeight;

        // Size captured at request unknown → nothing to compare.
        if (loadW < 1 || loadH < 1) {
            logVisibilityAction("SKIP", currentW, usesNew);
            return;
        }

        // Example: requested at 728 wide and now configured at 360 gives 728 > 360, so the banner
        // is hidden; requested at 320 against 360 fits and is shown.
        boolean hide = !fitsWidth(loadW, currentW);
        if (hide) {
            hidden = true;
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            logVisibilityAction("GONE", currentW, usesNew);
        } else {
            // unhide does nothing unless the banner was hidden.
            unhide();
            logVisibilityAction("SHOW", currentW, usesNew);
        }
    }

    private boolean fitsWidth(int loadedW, int currentW) {
        // Equal widths count as fitting.
        return loadedW <= currentW;
    }

    public void unhide() {
        if (!hidden) return;
        // The flag is cleared even when the view is not made visible below.
        hidden = false;

        if (adView != null) {
            try {
                FrameLayout parent = (FrameLayout) getAdViewParent();
                // VISIBLE is restored only if the view was GONE and its FrameLayout parent is
                // visible; any other parent type throws and is logged.
                if (adView.getVisibility() == View.GONE
                        && parent != null
                        && parent.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                    FAdsUtils.logIfDebug("Banner_portrait_landscape, unhide uid=" + uid);
                }
            } catch (Throwable e) {
                FAdsUtils.logIfDebug("Banner_portrait_landscape, unhide error uid=" + uid);
            }
        }
    }

    /**
     * Applies the visibility to the AdView unless it is hidden for not fitting its container.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            // Container may have changed width after onAdLoaded — re-check before show.
            FAdsUtils.logIfDebug("Banner_portrait_landscape, setVisibility recheckBeforeShow uid="
                    + getUid() + " (container may change after onAdLoaded; hide if loadedW > currentW)");

            // May set hidden, which the check below then honours.
            updateVisibilityForSize();
        }

        // While hidden, every requested visibility is dropped and the blocked show is remembered
        // for the next request's skip event.
        if (hidden) {
            impressionSkipPending = true;
            FAdsUtils.logIfDebug("Banner_portrait_landscape, setVisibility blocked uid=" + getUid());
            return;
        }

        if (adView != null) {
            adView.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                try {
                    adView.requestLayout();
                } catch (Exception e) {
                    FAdsUtils.logIfDebug("Catch requestLayout: " + e.getLocalizedMessage());
                }
            }
            FAdsUtils.logIfDebug("banner, setVisibility before onImpression");
            // Runs after any applied visibility; for GONE or INVISIBLE the check returns false.
            handleImpressionCheck();
        }
    }

    /**
     * The tag parameter shadows the field and carries the action label (SKIP, GONE or SHOW).
     */
    private void logVisibilityAction(String tag, int currentW, boolean usesNew) {
        FAdsUtils.logIfDebug("Banner_portrait_landscape, hide uid=" + getUid()
                + " action=" + tag
                + " loadedW=" + loadedWidth
                + " currentW=" + currentW
                + " usesNew=" + usesNew);
    }

    private void handleImpressionCheck() {
        // On success this only clears impressionPending and logs; the impression event itself is
        // sent from the paid-event callback.
        if (checkNeedShowImpression()) {
            impressionPending = false;
            FAdsUtils.logIfDebug("banner, fake checkNeedShowImpression(), custom event dispatch location.");
        } else {
            FAdsUtils.logIfDebug("banner, checkNeedShowImpression() error ");
        }
    }

    // ------------------------------------------------------------------
    // Size update
    // ------------------------------------------------------------------

    private void applyBannerSize() {
        // No configured size or no view leaves the current size and layout untouched.
        com.lanbezo.admobmediation.AdSize sizeConfig = resolveAdSource();
        if (sizeConfig == null || adView == null) return;

        com.lanbezo.admobmediation.AdSize adaptive = params.getAdaptiveBannerSize();
        boolean usesNew = (adaptive != null);

        // Forces adaptive mode on and records the size used for this request.
        adaptiveEnabled.set(true);
        currentAdSource = sizeConfig;

        // Max width and height drive the layout params below.
        int maxWidth = sizeConfig.getMaxWidth();
        int maxHeight = sizeConfig.getMaxHeight();

        AdSize newSize = AdMobHelper.INSTANCE.getAdaptiveBannerSize(activity, sizeConfig.getWidth());
        // May swap adView for a new view, so adView is read again afterwards.
        ensureAdSize(newSize, maxWidth, maxHeight);
        AdView currentAdView = adView;
        if (currentAdView == null) return;

        ViewGroup.LayoutParams currentLayout = currentAdView.getLayoutParams();
        // Example: layout 320x50 against a configured max of 360x60 is a change and gets centered
        // 360x60 params; a matching layout is kept.
        boolean changed = (currentLayout == null || currentLayout.width != maxWidth || currentLayout.height != maxHeight);

        if (changed) {
            FrameLayout.LayoutParams newLayout = createCenteredParams(currentLayout, maxWidth, maxHeight);
            adView.setLayoutParams(newLayout);
        }

        FAdsUtils.logIfDebug("Banner_portrait_landscape, applyAdViewSize"
                + " uid=" + getUid()
                + " w=" + sizeConfig.getWidth()
                + " h=" + sizeConfig.getHeight()
                + " usesNew=" + usesNew
                + " changed=" + changed);
    }

    private void ensureAdSize(@NonNull AdSize targetSize, int maxWidth, int maxHeight) {
        // With no size yet the size is set in place; an equal width and height keeps the view;
        // anything else builds a new AdView.
        AdSize currentSize = adView.getAdSize();

        if (currentSize == null) {
            adView.setAdSize(targetSize);
            return;
        }

        if (isSameSize(currentSize, targetSize)) return;

        replaceBannerView(targetSize);
    }

    private void replaceBannerView(@NonNull AdSize targetSize) {
        AdView oldAdView = adView;
        // Without a view or an activity nothing is replaced.
        if (oldAdView == null || activity == null) return;

        AdSize oldSize = oldAdView.getAdSize();
        String oldUnitId = oldAdView.getAdUnitId();
        ViewGroup.LayoutParams oldLayout = oldAdView.getLayoutParams();
        int oldVisibility = oldAdView.getVisibility();

        // The old view is kept and destroyed later.
        pendingAdView = oldAdView;

        AdView newAdView = new AdView(activity);
        // The new view is not added to any parent here; callers obtain it through getAdView and
        // attach it.
        adView = newAdView;
        // The AdListener and paid listener are registered on the adView field, so they must be set
        // up again for the new view.
        setupAdListener();

        // The old view's unit id is preferred, then the adUnitId field; with both empty the new
        // view has no unit.
        if (!TextUtils.isEmpty(oldUnitId)) {
            newAdView.setAdUnitId(oldUnitId);
        } else if (!TextUtils.isEmpty(adUnitId)) {
            newAdView.setAdUnitId(adUnitId);
        }

        newAdView.setAdSize(targetSize);
        setUpBannerLayerType(params != null && params.isHardwareAcceleration());

        // Layout is copied from the old view; applyBannerSize may replace it right after with
        // centered params.
        if (oldLayout != null) {
            try {
                newAdView.setLayoutParams(oldLayout);
            } catch (Throwable e) {
                FAdsUtils.logIfDebug("Banner_portrait_landscape, setLayoutParams after replace error: " + e.getLocalizedMessage());
            }
        }

        if (params != null && params.isLogEnabled()) {
            FAdsUtils.logIfDebug("Banner_portrait_landscape, replaceBannerView uid=" + getUid()
                    + " oldAdSize=" + (oldSize == null ? "null" : oldSize.getWidth() + "x" + oldSize.getHeight())
                    + " newAdSize=" + targetSize.getWidth() + "x" + targetSize.getHeight()
                    + " oldVisibility=" + oldVisibility);
        }
    }

    private boolean isSameSize(@NonNull AdSize first, @NonNull AdSize second) {
        // Only width and height are compared.
        return first.getWidth() == second.getWidth() && first.getHeight() == second.getHeight();
    }

    private FrameLayout.LayoutParams createCenteredParams(@Nullable ViewGroup.LayoutParams current, int width, int height) {
        // Fresh centered params of the given size; margins or gravity from any previous params are
        // not carried over.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    private void destroyAdView(@Nullable AdView target, @NonNull String reason) {
        // Errors during destroy are logged and swallowed; callers null their field themselves.
        if (target == null) return;
        try {
            if (params != null && params.isLogEnabled()) {
                AdSize size = target.getAdSize();
                FAdsUtils.logIfDebug("Banner_portrait_landscape, " + reason
                        + " uid=" + getUid()
                        + " size=" + (size == null ? "null" : size.getWidth() + "x" + size.getHeight())
                        + " hasParent=" + (target.getParent() != null));
            }
            target.destroy();
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("Banner_portrait_landscape, " + reason + " error: " + e.getLocalizedMessage());
        }
    }

    // ------------------------------------------------------------------
    // Paid event / impression
    // ------------------------------------------------------------------

    private void onPaidEvent(AdValue adValue) {
        // The revenue string returned here travels on with the impression event and to the revenue
        // reporter.
        String revenue = FAdsUtils.sendImpressionData(listener, adValue, adUnitId, adapterClassName);
        sendImpressionEvent(revenue, adValue);
    }

    /**
     * Reports the impression together with its revenue.
     *
     * @param revenue revenue value, may be empty
     */
    private void sendImpressionEvent(@Nullable String revenue, @Nullable AdValue adValue) {
        // After destroy no impression is reported.
        if (adView == null) return;

        // Clearing this means the pending skip event can no longer fire for this load.
        impressionPending = false;
        eventParams.clear();

        AdapterNameMapper mapper = AdapterNameMapper.INSTANCE;
        eventParams.put("network", mapper.getNetworkName(adapterClassName));
        if (!TextUtils.isEmpty(revenue)) {
            eventParams.put("revenue", revenue);
        }

        // Without an AdValue, precision falls back to 4 and the currency is empty.
        int precisionType = (adValue != null) ? adValue.getPrecisionType() : 4;
        String precisionLabel = PrecisionTypeMapper.Companion.toName(precisionType);
        String currencyCode = (adValue != null) ? adValue.getCurrencyCode() : "";

        eventParams.put("id", uid);
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        // Size from the last load, e.g. "320x50".
        eventParams.put("size", adWidth + "x" + adHeight);
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        eventParams.put("waterfallsStates", waterfallStates);
        FlagsParams.FlagsBuilder flagsBuilder = new FlagsParams.FlagsBuilder()
                .setAdType("banner")
                .setIsContentUrlParams(usesNewApi)
                .setRequestIsLandscape(requestLandscape)
                .setShowIsLandscape(params.isLandscapeMode());
        eventParams.put("flags", flagProvider.encodeFlags(flagsBuilder.build()));
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);

        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_name", readAdSourceName(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_id", readAdSourceId(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_name", readAdSourceInstanceName(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_id", readAdSourceInstanceId(adView));
        FAdsUtils.putMediation(eventParams);

        ImpressionDataAdmob impressionData = new ImpressionDataAdmob(
                adUnitId,
                adapterClassName,
                AdFormatType.BANNER,
                revenue,
                precisionLabel,
                currencyCode
        );
        // The reporter gets the revenue string and a map built from the impression data.
        if (reporter != null) {
            reporter.onReport(revenue, ImpressionDataMapper.Companion.toMap(impressionData));
        }

        if (listener != null) {
            listener.FAdsEvent("ad_banner_impression", eventParams,
                    LogLevel.IMPORTANT.getLevel());
        }

        logPortraitLandscapeImpressionLayout();

        // Stored so setNetworkCallback returns it to later registrants.
        waterfallNetwork = mapper.getNetworkName(adapterClassName);

        if (adUnitCallback != null) {
            adUnitCallback.invoke(waterfallNetwork);
        }
        if (visibilityCallback != null) {
            adMobMatched = isAdMobName(waterfallNetwork);
            visibilityCallback.invoke(adMobMatched);
        }
    }

    private void logPortraitLandscapeImpressionLayout() {
        try {
            FAdsParams params = this.params;
            if (params != null && params.isLogEnabled()) {
                View view = this.adView;
                if (view != null) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    ViewParent parent = getAdViewParent();
                    // -1 marks a parent that is not a View or no parent.
                    int parentWidth = parent instanceof View ? ((View) parent).getWidth() : -1;
                    int parentHeight = parent instanceof View ? ((View) parent).getHeight() : -1;
                    resolveAdSource();
                    FAdsUtils.logIfDebug("Banner_portrait_landscape, impressionLayout uid=" + getUid()
                            + " ad=" + adWidth + "x" + adHeight
                            + " lp=" + (layoutParams != null ? layoutParams.width : -1)
                            + "x" + (layoutParams != null ? layoutParams.height : -1)
                            + " view=" + this.adView.getWidth() + "x" + this.adView.getHeight()
                            + " parent=" + parentWidth + "x" + parentHeight
                            + " loaded=" + loadedWidth + "x" + loadedHeight);
                }
            }
        } catch (Throwable e) {
            // Any error is logged so layout logging cannot break impression reporting.
            FAdsUtils.logIfDebug("Banner_portrait_landscape, error logPortraitLandscapeImpressionLayout: "
                    + e.getLocalizedMessage());
        }
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private void setupAdListener() {
        // Both listeners attach to whatever adView holds now, hence the call after every view
        // replacement.
        adView.setOnPaidEventListener(this::onPaidEvent);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Cleared so the next requestAd applies any queued params.
                pendingViewSet = false;
                creativeId = readResponseId(adView);
                adapterClassName = readAdapterClassName(adView);
                adUnitId = readAdUnitId(adView);
                // Sizes come from the view's AdSize, 0 when it has none.
                adHeight = adView != null && adView.getAdSize() != null
                        ? adView.getAdSize().getHeight() : 0;
                adWidth = adView != null && adView.getAdSize() != null
                        ? adView.getAdSize().getWidth() : 0;
                int actualHeight = adHeight;
                if (actualHeight > 0) {
                    minHeight = actualHeight;
                }

                if (adView != null && adView.getAdSize() != null) {
                    adSize = adView.getAdSize();
                }

                // Update visibility first; it may hide a banner wider than its container.
                updateVisibilityForSize();

                // Response data and sizes are already updated above, but these exits skip the
                // loaded state and the cached event.
                if (canShowBannerNow()) return;
                if (isReadyForImpression()) return;

                // loadAd did not make a uid while skipping, so this load gets its own uid here.
                if (skipInitialLoad) {
                    regenerateUid();
                }

                // Marks an impression as pending until the paid event or the visibility check
                // clears it.
                impressionPending = true;
                loaded = true;
                loading = false;
                AdapterNameMapper mapper = AdapterNameMapper.INSTANCE;
                networkName = mapper.getNetworkName(adapterClassName);
                eventParams.clear();
                eventParams.put("network", mapper.getNetworkName(adapterClassName));
                eventParams.put("id", uid);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("adUnit", adUnitId);
                eventParams.put("waterfallsStates", waterfallStates);
                FlagsParams.FlagsBuilder flagsBuilder = new FlagsParams.FlagsBuilder()
                        .setAdType("banner")
                        .setIsContentUrlParams(usesNewApi)
                        .setRequestIsLandscape(requestLandscape);
                eventParams.put("flags", flagProvider.encodeFlags(flagsBuilder.build()));
                FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);

                FAdsUtils.putIfNotEmpty(eventParams, "ad_source_name", readAdSourceName(adView));
                FAdsUtils.putIfNotEmpty(eventParams, "ad_source_id", readAdSourceId(adView));
                FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_name", readAdSourceInstanceName(adView));
                FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_id", readAdSourceInstanceId(adView));
                FAdsUtils.putMediation(eventParams);

                // Latency data goes in with the same params map before the cached event is sent.
                FAdsWaterfall.setUpLatency(
                        listener, adView.getResponseInfo(), FAdsWaterfall.getBannerLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(BannerAdController.this.activity, true, null);
                FAdsUtils.logWithParams("banner loaded", eventParams);
                FAdsWaterfall.printWaterfallInfo(adView.getResponseInfo());

                if (listener != null) {
                    // Log level for the cached event comes from the flag provider rather than a
                    // fixed level.
                    listener.FAdsEvent("ad_banner_cached", eventParams, flagProvider.getBannerCachedLevel());
                }
                // Monotonic time, unaffected by clock changes.
                lastLoadTime = SystemClock.elapsedRealtime();
                BannerAdController.this.onLoaded();

                if (firstLoad) {
                    firstLoad = false;
                }
                // Retry delays restart after a success.
                timeoutController.reset();
                FAdsWaterfall.setBannerTimeWaterfall();

                waterfallNetwork = mapper.getNetworkName(adapterClassName);
                ValueAction<String> callback = adUnitCallback;
                if (callback != null) {
                    callback.invoke(waterfallNetwork);
                }

                if (visibilityCallback != null) {
                    adMobMatched = isAdMobName(waterfallNetwork);
                    visibilityCallback.invoke(adMobMatched);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                pendingViewSet = false;
                // Until the next loadAd clears it, a late onAdLoaded returns early.
                failed = true;
                // A failed load leaves nothing to report as shown or skipped.
                impressionPending = false;
                // Same uid rule as onAdLoaded: only regenerated here while skipInitialLoad holds.
                if (skipInitialLoad) {
                    regenerateUid();
                }

                loading = false;

                eventParams.clear();
                eventParams.put("id", uid);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                // The message is truncated before sending; the code goes as its decimal string.
                eventParams.put("error", FAdsUtils.truncate(adError.getMessage()));
                eventParams.put("error_code", String.valueOf(adError.getCode()));
                eventParams.put("adUnit", adUnitId);
                eventParams.put("waterfallsStates", waterfallStates);
                FAdsUtils.putMediation(eventParams);

                FAdsWaterfall.setUpLatency(listener, null, FAdsWaterfall.getBannerLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(BannerAdController.this.activity, false, adError.getMessage());
                FAdsUtils.logWithParams("banner failed to load.", eventParams);
                FAdsWaterfall.printWaterfallInfo(adError.getResponseInfo());

                if (listener != null) {
                    listener.FAdsEvent("ad_banner_failed", eventParams, LogLevel.DEFAULT.getLevel());
                }

                if (firstLoad) {
                    firstLoad = false;
                }

                FAdsWaterfall.setBannerTimeWaterfall();
                BannerAdController.this.onLoadFailed();
            }

            @Override
            public void onAdClicked() {
                eventParams.clear();
                eventParams.put("id", uid);
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("network", AdapterNameMapper.INSTANCE.getNetworkName(adapterClassName));
                eventParams.put("adUnit", adUnitId);
                eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
                eventParams.put("tag", getTag() != null ? getTag() : "");
                FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
                FAdsUtils.putMediation(eventParams);
                // The tracker is called before EVENT_ID, USER_ID and waterfallsStates are added to
                // the map.
                eventSender.trackEvent("ad_banner_click", eventParams);
                // A new random EVENT_ID per click.
                eventParams.put("EVENT_ID", UUID.randomUUID().toString());
                eventParams.put("USER_ID", params.getUserId());
                eventParams.put("waterfallsStates", waterfallStates);
                FAdsUtils.logWithParams("banner clicked", eventParams);

                if (listener != null) {
                    // Both sends are immediate; the second looks up a token for the click event
                    // name.
                    listener.FAdsEventImmediately("ad_banner_click", eventParams, LogLevel.IMPORTANT.getLevel());
                    listener.FAdsEventImmediatelyAdjust(FAdsAdjustEvents.AdjustEvents.getAdjustToken("ad_banner_click"), eventParams, LogLevel.IMPORTANT.getLevel());
                }
            }
        });
    }

    private boolean isAdMobName(@Nullable String adapterClassName) {
        // Null is false; the match is exact ignoring case, so "admob" matches but "AdMob Network"
        // does not.
        if (adapterClassName == null) return false;
        return adapterClassName.equalsIgnoreCase("AdMob");
    }

    private String readAdSourceId(@Nullable AdView ad) {
        // Empty string when the view, its response or the loaded adapter info is missing.
        if (hasAdapterResponse(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId();
        }
        return "";
    }

    private String readAdSourceInstanceId(@Nullable AdView ad) {
        if (hasAdapterResponse(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId();
        }
        return "";
    }

    private boolean hasAdapterResponse(@Nullable AdView ad) {
        // Checks the whole chain so the readers can dereference it without null errors.
        return ad != null
                && ad.getResponseInfo() != null
                && ad.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }

    private String readAdapterClassName(AdView adView) {
        // Empty string when there is no view or response info.
        if (adView == null || adView.getResponseInfo() == null) return "";
        return adView.getResponseInfo().getMediationAdapterClassName();
    }

    private String readAdUnitId(AdView adView) {
        // Empty string when there is no view or no unit id.
        if (adView == null || adView.getAdUnitId() == null) {
            return "";
        }
        return adView.getAdUnitId();
    }

    private String readAdSourceName(@Nullable AdView ad) {
        // Empty string when no loaded adapter info is available.
        if (hasAdapterResponse(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        }
        return "";
    }

    private String readAdSourceInstanceName(@Nullable AdView ad) {
        // Empty string when no loaded adapter info is available.
        if (hasAdapterResponse(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName();
        }
        return "";
    }

    private String readResponseId(@Nullable AdView ad) {
        // Empty string when the view, response or response id is missing.
        if (ad != null && ad.getResponseInfo() != null && ad.getResponseInfo().getResponseId() != null) {
            return ad.getResponseInfo().getResponseId();
        }
        return "";
    }

    private void regenerateUid() {
        // A fresh random UUID each call, so ids never repeat across loads.
        uid = UUID.randomUUID().toString();
    }

    private void setUpBannerLayerType(boolean hardwareAcceleration) {
        // With the flag off, the layer type is left as it is.
        if (hardwareAcceleration) {
            try {
                if (adView != null) {
                    adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (Exception e) {
                FAdsUtils.logIfDebug("setUpBannerLayerType error: " + e.getLocalizedMessage());
            }
        }
    }

    private void updateLoadedSize() {
        com.lanbezo.admobmediation.AdSize source = resolveAdSource();
        // With no configured size, the -1 values set by loadAd remain.
        if (source != null) {
            loadedWidth = source.getWidth();
            loadedHeight = source.getHeight();
        }
    }

    @Nullable
    private com.lanbezo.admobmediation.AdSize resolveAdSource() {
        com.lanbezo.admobmediation.AdSize adaptive = params.getAdaptiveBannerSize();
        // Adaptive size wins; otherwise the banner size, which may also be null.
        if (adaptive != null) return adaptive;
        return params.getBannerSize();
    }

    public void setWaterfallStates(String waterfallStates) {
        // Copied into later request, cached, failed, click, skip and impression events.
        this.waterfallStates = waterfallStates;
    }

    public void setSkipInitialLoad(boolean skipInitialLoad) {
        // Starts true; while true, loadAd sends no request event and the load callbacks make the
        // uid instead.
        this.skipInitialLoad = skipInitialLoad;
    }

    @Nullable
    public String getNetworkName() {
        return networkName;
    }

    /**
     * Register callback to receive waterfallNetwork after load/impression.
     * Returns the current value.
     */
    public String setNetworkCallback(@Nullable final ValueAction<String> callback) {
        adUnitCallback = callback;
        // Empty string until a load or impression sets the network name.
        return waterfallNetwork;
    }

    /**
     * Register callback told whether the serving network is AdMob.
     * Returns the current value.
     */
    public boolean setVisibilityCallback(@Nullable final ValueAction<Boolean> callback) {
        visibilityCallback = callback;
        // False until a load or impression with a registered callback computes it.
        return adMobMatched;
    }

    /**
     * Sends an {@code ad_sdk_data} event tagged with the serving network.
     */
    public void sendCustomEvent(@NonNull String event, @NonNull String key, @NonNull String value) {
        String network = AdapterNameMapper.INSTANCE.getNetworkName(adapterClassName);
        // The event is dropped when no listener is set or the mapped network name is empty.
        if (listener == null || TextUtils.isEmpty(network)) return;

        HashMap<String, String> map = new HashMap<>();
        map.put("event", event);
        map.put(key, value);
        map.put("network", network);
        FAdsUtils.putMediation(map);
        listener.FAdsEventImmediately("ad_sdk_data", map, LogLevel.DEFAULT.getLevel());
    }

    /**
     * Get the next timeout delay for the retry controller.
     */
    public long getTimeoutMillis() {
        // Falls back to the 5000 ms default when no retry controller exists.
        return timeoutController != null ? timeoutController.nextDelay() : DEFAULT_BANNER_TIMEOUT_MS;
    }
}
