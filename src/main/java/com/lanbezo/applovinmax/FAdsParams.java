/*
 * Holds the ad engine's mutable settings and live state in one object: ad unit ids, load and show
 * delays, prices and bids, per-format status flags for banner, interstitial and rewarded ads,
 * consent switches, network and placement lists, and config models. Nearly every member is a
 * getter or setter over a single field. Most flags and counters are atomics or volatile fields, so
 * a write on one thread is seen by readers on others, and a few accessor pairs, such as those for
 * the main ad unit ids and banner sizes, share the object's lock. A handful of methods do more:
 * the set*List methods record whether a list was given and pass it to the shared EventTracker,
 * setTrackingEnabled and putCoreParams reach the shared Core instance, and the put*Params methods
 * merge into maps kept here. The init*Events methods build default event names on their first
 * call, and trackEvent feeds isAutoShowEnabled, which looks at the last two tracked events to spot
 * a request that follows a failed show or play.
 */
package com.lanbezo.applovinmax;

import com.applovin.mediation.MaxAdListener;
import ads.AdSettings;
import ads.AdUnitInfo;
import config.AdTarget;
import config.AdsConfig;
import config.BannerConfig;
import b.FAdsBannerSize;
import config.NetworkConfig;
import sdk.ConsentState;
import core.Core;
import events.EventNames;
import tracking.EventTracker;

import app.banner.DynamicDelaysModel;
import banner.FAdsBannerCascadeFloorModel;
import cascade.FAdsRewardedCascadeModel;
import models.FAdsInterstitialECPMSegmentationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The lanbezo engine's params over the other V3 engine's: the config parsers that both versions
 * share fill the inherited fields, and this class adds what only this version reads.
 */
public class FAdsParams extends com.almedex.applovinmax.FAdsParams {
    /**
     * The reference fields from here down to networkVersion start as null and change only through
     * their setters or the init*Events methods, so any getter called before its writer has run
     * returns null.
     */
    private AdsConfig adsConfig;
    /**
     * Written only by initInterstitialEvents, whose first call creates the object; later calls
     * hand their argument to update on that same object rather than replacing it.
     */
    private EventNames interstitialEvents;
    /**
     * Written only by initRewardedEvents on the same pattern: null before the first call, then one
     * object kept for the life of this instance.
     */
    private EventNames rewardedEvents;
    private BannerConfig bannerConfig;
    /**
     * A plain List set by setPlacementList, separate from the CopyOnWriteArrayList placements
     * field further down; neither setter touches the other field.
     */
    private List placementList;
    private String userId;
    private List networkNames;
    private String mediationKey;
    private NetworkConfig networkConfig;
    /**
     * Filled only by setMediationKey, together with mediationKey and under the object's lock;
     * getMediationKeyParams reads it without taking that lock.
     */
    private List mediationKeyParams;
    private FAdsApplovinMaxListener listener;
    private MaxAdListener adListener;
    private String currentNetwork;
    private ArrayList eventLog;
    private List adList;
    private FAdsBannerSize fAdsBannerSize;
    private FAdsBannerSize secondaryBannerSize;
    /**
     * init, log and the delay, size, waterfall, request, tablet, CCPA, times and
     * hardwareAcceleration fields below have package access, so code in this package can read or
     * write them directly without going through the accessors.
     */
    boolean init;
    private String networkName;
    boolean log;
    private String networkVersion;
    /**
     * The six ad unit strings and the app store URL start as empty strings rather than null, so
     * calls like equals or isEmpty on a getter's result do not throw before any setter runs. The
     * three main units are read and written under this object's lock; the three extras and the URL
     * are not.
     */
    private String adUnitBanner = "";
    private String adUnitInterstitial = "";
    private String adUnitRewarded = "";
    private String adUnitInterstitialExtra = "";
    private String adUnitBannerExtra = "";
    private String adUnitRewardedExtra = "";
    private String pubmaticAppStoreUrl = "";
    /**
     * These defaults hold until setDelayInterstitial, setDelayRewarded, setBannerDelayLoad and
     * setBannerShowTime overwrite them, and those setters store any long as given, including zero
     * or a negative value. bannerDelayLoad, bannerShowTime and bannerShowTimeExt have setters but
     * no getter here, so they are read through package access.
     */
    long delayInterstitial = 1000L;
    long delayRewarded = 1000L;
    long bannerDelayLoad = 5000L;
    long bannerShowTime = 15000L;
    boolean bannerShowTimeExt = false;
    FAdsSize bannerSize = new FAdsSize();
    /**
     * The six waterfall and request floats start at 0.0 and each has its own getter and setter,
     * which stores the value exactly as passed.
     */
    float bannerLongWaterfall = 0.0F;
    float interstitialLongWaterfall = 0.0F;
    float rewardedLongWaterfall = 0.0F;
    float bannerLongRequest = 0.0F;
    float interstitialLongRequest = 0.0F;
    float rewardedLongRequest = 0.0F;
    /**
     * An AtomicBoolean rather than a plain boolean; toString prints it through
     * AtomicBoolean.toString, which yields "true" or "false" just as a boolean would.
     */
    AtomicBoolean isTablet = new AtomicBoolean();
    /**
     * ccpaOptOut and ccpaApply are independent plain flags, both false until setCcpaOptOut and
     * setCcpaApply run; nothing in this class combines them.
     */
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;
    /**
     * The three times arrays are null until set and are stored by reference. The caller and
     * getBannerTimes, getInterstitialTimes and getRewardedTimes therefore share one array, and a
     * write to an element through any of them shows up everywhere.
     */
    long[] bannerTimes = null;
    long[] interstitialTimes = null;
    long[] rewardedTimes = null;
    /**
     * Each map is created once here and never replaced, because no setter assigns these fields.
     * putBidParams, putExtraParams and putNetworkParams merge into them with putAll, and the
     * getters hand out the live map, so a caller's put or clear on the result changes the stored
     * params directly.
     */
    private HashMap bidParams = new HashMap<>();
    private HashMap extraParams = new HashMap<>();
    private HashMap networkParams = new HashMap<>();
    /**
     * Starts true, unlike most state flags here, which start false; only setReady changes it.
     */
    private final AtomicBoolean ready = new AtomicBoolean(true);
    boolean hardwareAcceleration = false;
    /**
     * Prices, bids and timeoutValue start at -1.0 and keep it until the matching setter runs, so a
     * stored zero is distinct from the untouched default.
     */
    private double bannerPrice = -1.0;
    private double interstitialPrice = -1.0;
    private double rewardedPrice = -1.0;
    private double bannerBid = -1.0;
    private double interstitialBid = -1.0;
    private double rewardedBid = -1.0;
    private double timeoutValue = -1.0;
    /**
     * isSingleViewBanner and bannerAutoShow start true, while forceReload, debugLog,
     * adsLoadingEnabled, headerBidding and nativeAds start false. All seven are plain fields with
     * one getter and one setter each.
     */
    private boolean isSingleViewBanner = true;
    private boolean bannerAutoShow = true;
    private boolean forceReload = false;
    private boolean debugLog = false;
    private boolean adsLoadingEnabled = false;
    /**
     * This plain field is read by isHeaderBidding and is separate from the atomic
     * headerBiddingEnabled read by isHeaderBiddingEnabled; each setter changes only its own field.
     */
    private boolean headerBidding = false;
    private boolean nativeAds = false;
    private String appVersion = "";
    /**
     * The two enable flags start true, while the per-format failure and pause flags and
     * mediationReady below start false and change only through their setters.
     */
    private final AtomicBoolean bannerEnabled = new AtomicBoolean(true);
    private final AtomicBoolean interstitialEnabled = new AtomicBoolean(true);
    private final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    private final AtomicBoolean bannerFailed = new AtomicBoolean(false);
    private final AtomicBoolean interstitialFailed = new AtomicBoolean(false);
    private final AtomicBoolean rewardedFailed = new AtomicBoolean(false);
    private final AtomicBoolean bannerPaused = new AtomicBoolean(false);
    private final AtomicBoolean interstitialPaused = new AtomicBoolean(false);
    private final AtomicBoolean rewardedPaused = new AtomicBoolean(false);
    private final AtomicBoolean mediationReady = new AtomicBoolean(false);
    /**
     * Boxed Long fields that stay null until setTimeoutStart or setTimeoutEnd runs; assigning
     * getTimeoutStart() to a primitive long unboxes it and throws NullPointerException while it is
     * still null.
     */
    private Long timeoutStart = null;
    private Long timeoutEnd = null;
    private final AtomicBoolean autoRefresh = new AtomicBoolean(true);
    private final AtomicBoolean autoReload = new AtomicBoolean(false);
    private final AtomicBoolean debugMode = new AtomicBoolean();
    private final AtomicBoolean testMode = new AtomicBoolean();
    private final AtomicBoolean verboseLogging = new AtomicBoolean();
    /**
     * The counters from here on expose only get and set, with no increment, so a caller that
     * counts must read the value and write back the new one.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * One tracker made with this object and never replaced. setBannerList, setInterstitialList and
     * setRewardedList pass their lists to it, and getEventTracker hands out this same instance.
     */
    private final EventTracker eventTracker = new EventTracker();
    /**
     * Each has-list flag only says whether the list passed in the latest matching set*List call
     * was non-null; it does not follow later changes to that list.
     */
    private final AtomicBoolean hasBannerList = new AtomicBoolean(false);
    private final AtomicBoolean hasInterstitialList = new AtomicBoolean(false);
    private final AtomicBoolean hasRewardedList = new AtomicBoolean(false);
    /**
     * Defaults to 20000 until setRequestTimeout runs; the getter widens the int to long, so
     * callers get 20000L.
     */
    private final AtomicInteger requestTimeout = new AtomicInteger(20000);
    /**
     * The three timestamps start at 0 and are written only through setLastRequestTime,
     * setLastLoadTime and setLastShowTime; no method here reads the clock itself.
     */
    private final AtomicLong lastRequestTime = new AtomicLong(0L);
    private final AtomicLong lastLoadTime = new AtomicLong(0L);
    private final AtomicLong lastShowTime = new AtomicLong(0L);
    private final AtomicBoolean bannerShowing = new AtomicBoolean();
    private final AtomicBoolean interstitialLoading = new AtomicBoolean();
    private final AtomicBoolean rewardedLoading = new AtomicBoolean();
    private final AtomicBoolean rewardedShowing = new AtomicBoolean();
    /**
     * Starts as an empty string, and setErrorLog replaces it whole; nothing here appends to it.
     */
    private String errorLog = "";
    private final AtomicBoolean bannerVisible = new AtomicBoolean();
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean();
    private final AtomicBoolean rewardedLoaded = new AtomicBoolean();
    private final AtomicBoolean consentGiven = new AtomicBoolean();
    private final AtomicBoolean cmpEnabled = new AtomicBoolean();
    private final AtomicInteger bannerErrors = new AtomicInteger();
    private final AtomicInteger interstitialErrors = new AtomicInteger();
    private final AtomicInteger rewardedErrors = new AtomicInteger();
    private final AtomicInteger requestCount = new AtomicInteger();
    private final AtomicBoolean nativeLoaded = new AtomicBoolean();
    private final AtomicBoolean bidFailed = new AtomicBoolean();
    private final AtomicBoolean waterfallLoaded = new AtomicBoolean();
    /**
     * Null until setPlacements stores the caller's list. Because it is a CopyOnWriteArrayList,
     * iteration works on a snapshot and does not throw ConcurrentModificationException if another
     * thread adds or removes entries.
     */
    private CopyOnWriteArrayList placements = null;
    private AdTarget adTarget = null;
    private final AtomicBoolean tcfEnabled = new AtomicBoolean();
    private final AtomicBoolean fullscreenAdsEnabled = new AtomicBoolean();
    private final AtomicBoolean bannerAutoRefresh = new AtomicBoolean(true);
    private final AtomicBoolean trackingEnabled = new AtomicBoolean(true);
    private final AtomicBoolean bannerRequested = new AtomicBoolean(false);
    private final AtomicBoolean impressionTracked = new AtomicBoolean();
    private final AtomicBoolean clickTracked = new AtomicBoolean();
    private final AtomicBoolean bannerClicked = new AtomicBoolean();
    private final AtomicBoolean interstitialClicked = new AtomicBoolean();
    private final AtomicBoolean rewardedClicked = new AtomicBoolean();
    /**
     * The network and bid lists are null until their setters run and are kept as the caller's own
     * objects, so later writes the caller makes to a list are seen through the getters.
     */
    private CopyOnWriteArrayList bannerNetworks = null;
    private CopyOnWriteArrayList interstitialNetworks = null;
    private CopyOnWriteArrayList rewardedNetworks = null;
    private CopyOnWriteArrayList bannerBids = null;
    private CopyOnWriteArrayList interstitialBids = null;
    private CopyOnWriteArrayList rewardedBids = null;
    private final AtomicBoolean bannerLost = new AtomicBoolean();
    private final AtomicBoolean interstitialLost = new AtomicBoolean();
    private final AtomicBoolean rewardedLost = new AtomicBoolean();
    /**
     * retryEnabled starts true, like trackingEnabled above, while the active, load-in-progress and
     * playing flags below start false.
     */
    private final AtomicBoolean retryEnabled = new AtomicBoolean(true);
    private final AtomicBoolean bannerActive = new AtomicBoolean();
    private final AtomicBoolean interstitialActive = new AtomicBoolean();
    private final AtomicBoolean rewardedActive = new AtomicBoolean();
    private final AtomicBoolean bannerLoadInProgress = new AtomicBoolean();
    private final AtomicBoolean interstitialLoadInProgress = new AtomicBoolean();
    private final AtomicBoolean rewardedLoadInProgress = new AtomicBoolean();
    private final AtomicBoolean rewardedPlaying = new AtomicBoolean();
    private AdUnitInfo bannerAdUnitInfo = null;
    /**
     * Starts as a new AdSettings, so getAdSettings returns an object before any setter runs;
     * setAdSettings replaces it, and setAdSettings(null) makes the getter return null.
     */
    private AdSettings adSettings = new AdSettings();
    private final AtomicBoolean interstitialPlaying = new AtomicBoolean();
    private final AtomicBoolean headerBiddingEnabled = new AtomicBoolean();
    /**
     * Starts at -1, which lies outside any zero-based index, until setSelectedIndex stores a
     * value; the setter accepts any int.
     */
    private final AtomicInteger selectedIndex = new AtomicInteger(-1);
    private final AtomicInteger sessionCount = new AtomicInteger();
    /**
     * Null until setConsentData runs. The consent flags consentGiven, cmpEnabled and tcfEnabled
     * are kept apart from it and do not change when it is set.
     */
    private ConsentState consentData = null;

    /**
     * The failed flag changes only here, and no load or success path in this class clears it, so a
     * caller must pass false to reset it.
     */
    public void setInterstitialFailed(boolean interstitialFailed) {
        this.interstitialFailed.set(interstitialFailed);
    }

    public boolean isBannerVisible() {
        return bannerVisible.get();
    }

    /**
     * Reads the atomic without a lock; a value stored by setSdkInitialized on another thread is
     * still seen here.
     */
    public boolean isSdkInitialized() {
        return sdkInitialized.get();
    }

    public void setInterstitialPaused(boolean interstitialPaused) {
        this.interstitialPaused.set(interstitialPaused);
    }

    public boolean isInterstitialLoaded() {
        return interstitialLoaded.get();
    }

    /**
     * Reads a plain field, not an atomic or volatile one, unlike most flags around it.
     */
    public boolean isForceReload() {
        return forceReload;
    }

    public void setSdkInitialized(boolean sdkInitialized) {
        this.sdkInitialized.set(sdkInitialized);
    }

    public boolean isRewardedLoaded() {
        return rewardedLoaded.get();
    }

    public boolean isSingleViewBanner() {
        return isSingleViewBanner;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * Declared final, as are several other flag accessors here, so a subclass cannot change what
     * they return.
     */
    public final boolean isInterstitialPlaying() {
        return interstitialPlaying.get();
    }

    public boolean isBannerLost() {
        return bannerLost.get();
    }

    public boolean isBannerAutoShow() {
        return bannerAutoShow;
    }

    public boolean hasBannerList() {
        return hasBannerList.get();
    }

    public boolean isInterstitialLost() {
        return interstitialLost.get();
    }

    public void setTablet(boolean isTablet) {
        this.isTablet.set(isTablet);
    }

    public boolean hasInterstitialList() {
        return hasInterstitialList.get();
    }

    public boolean isRewardedLost() {
        return rewardedLost.get();
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    public boolean hasRewardedList() {
        return hasRewardedList.get();
    }

    public boolean isTablet() {
        return isTablet.get();
    }

    /**
     * Returns 0 until setLastRequestTime has run at least once.
     */
    public long getLastRequestTime() {
        return lastRequestTime.get();
    }

    public boolean isMediationReady() {
        return mediationReady.get();
    }

    public long getLastLoadTime() {
        return lastLoadTime.get();
    }

    public boolean isBannerFailed() {
        return bannerFailed.get();
    }

    public long getLastShowTime() {
        return lastShowTime.get();
    }

    public boolean isInterstitialFailed() {
        return interstitialFailed.get();
    }

    /**
     * Loaded, loading, load-in-progress, active and playing are separate flags for each format,
     * and each is set on its own; setting one never changes another in this class.
     */
    public void setInterstitialLoaded(boolean interstitialLoaded) {
        this.interstitialLoaded.set(interstitialLoaded);
    }

    public boolean isInterstitialPaused() {
        return interstitialPaused.get();
    }

    public void setRewardedLoaded(boolean rewardedLoaded) {
        this.rewardedLoaded.set(rewardedLoaded);
    }

    /**
     * Returns the stored list itself, which is null until setAdList runs.
     */
    public List getAdList() {
        return adList;
    }

    public AdTarget getAdTarget() {
        return adTarget;
    }

    /**
     * Returns -1.0 until setBannerBid stores a bid.
     */
    public double getBannerBid() {
        return bannerBid;
    }

    public void setInterstitialLost(boolean interstitialLost) {
        this.interstitialLost.set(interstitialLost);
    }

    public double getRewardedPrice() {
        return rewardedPrice;
    }

    public MaxAdListener getAdListener() {
        return adListener;
    }

    public double getInterstitialPrice() {
        return interstitialPrice;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public double getBannerPrice() {
        return bannerPrice;
    }

    public FAdsApplovinMaxListener getListener() {
        return listener;
    }

    public long getRequestTimeout() {
        return requestTimeout.get();
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    /**
     * Synchronized like setSecondaryBannerSize, so a size written on one thread is seen when read
     * here on another.
     */
    public synchronized FAdsBannerSize getSecondaryBannerSize() {
        return secondaryBannerSize;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public ConsentState getConsentData() {
        return consentData;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public String getPubmaticAppStoreUrl() {
        return pubmaticAppStoreUrl;
    }

    public HashMap getExtraParams() {
        return extraParams;
    }

    public HashMap getNetworkParams() {
        return networkParams;
    }

    /**
     * Null until initInterstitialEvents has run once.
     */
    public EventNames getInterstitialEvents() {
        return interstitialEvents;
    }

    /**
     * Null until initRewardedEvents has run once.
     */
    public EventNames getRewardedEvents() {
        return rewardedEvents;
    }

    public float getInterstitialLongRequest() {
        return interstitialLongRequest;
    }

    public float getRewardedLongRequest() {
        return rewardedLongRequest;
    }

    public float getInterstitialLongWaterfall() {
        return interstitialLongWaterfall;
    }

    public float getRewardedLongWaterfall() {
        return rewardedLongWaterfall;
    }

    public void setRewardedLoadInProgress(boolean rewardedLoadInProgress) {
        this.rewardedLoadInProgress.set(rewardedLoadInProgress);
    }

    public List getNetworkNames() {
        return networkNames;
    }

    public void setClickTracked(boolean clickTracked) {
        this.clickTracked.set(clickTracked);
    }

    public long[] getRewardedTimes() {
        return rewardedTimes;
    }

    public void setAdListener(MaxAdListener adListener) {
        this.adListener = adListener;
    }

    public long[] getInterstitialTimes() {
        return interstitialTimes;
    }

    /**
     * A plain field set by setCurrentNetwork; nothing here ties it to networkName or networkNames.
     */
    public String getCurrentNetwork() {
        return currentNetwork;
    }

    public void setSelectedIndex(int index) {
        selectedIndex.set(index);
    }

    public void setBannerClicked(boolean bannerClicked) {
        this.bannerClicked.set(bannerClicked);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getSelectedIndex() {
        return selectedIndex.get();
    }

    public void setRewardedClicked(boolean rewardedClicked) {
        this.rewardedClicked.set(rewardedClicked);
    }

    public String getUserId() {
        return userId;
    }

    public void setRewardedFailed(boolean rewardedFailed) {
        this.rewardedFailed.set(rewardedFailed);
    }

    public void setAutoReload(boolean autoReload) {
        this.autoReload.set(autoReload);
    }

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public void setRewardedPrice(double rewardedPrice) {
        this.rewardedPrice = rewardedPrice;
    }

    public void setBannerAutoRefresh(boolean bannerAutoRefresh) {
        this.bannerAutoRefresh.set(bannerAutoRefresh);
    }

    public BannerConfig getBannerConfig() {
        return bannerConfig;
    }

    public void setInterstitialPrice(double interstitialPrice) {
        this.interstitialPrice = interstitialPrice;
    }

    public void setFullscreenAdsEnabled(boolean fullscreenAdsEnabled) {
        this.fullscreenAdsEnabled.set(fullscreenAdsEnabled);
    }

    /**
     * Shares the object lock with setFAdsBannerSize; toString reads the same field without that
     * lock.
     */
    public synchronized FAdsBannerSize getFAdsBannerSize() {
        return fAdsBannerSize;
    }

    public void setBannerPrice(double bannerPrice) {
        this.bannerPrice = bannerPrice;
    }

    public final void setBannerShowing(boolean bannerShowing) {
        this.bannerShowing.set(bannerShowing);
    }

    public AdUnitInfo getBannerAdUnitInfo() {
        return bannerAdUnitInfo;
    }

    public void setSessionCount(int count) {
        sessionCount.set(count);
    }

    public final void setInterstitialLoading(boolean interstitialLoading) {
        this.interstitialLoading.set(interstitialLoading);
    }

    public boolean isAutoRefresh() {
        return autoRefresh.get();
    }

    /**
     * Shares the object lock with setAdUnitRewarded and the other main ad unit accessors, so a
     * write on one thread is seen by a later read here on another.
     */
    public synchronized String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    // Also forwards the flag to the shared core instance
    public void setTrackingEnabled(boolean trackingEnabled) {
        // The local flag is written before Core.instance is told. isTrackingEnabled reads only the
        // local flag, so it can report the new value a moment before the core has it.
        this.trackingEnabled.set(trackingEnabled);
        Core.instance.setEnabled(trackingEnabled);
    }

    public boolean isCcpaApply() {
        return ccpaApply;
    }

    public void setBannerAutoShow(boolean bannerAutoShow) {
        this.bannerAutoShow = bannerAutoShow;
    }

    public void setTcfEnabled(boolean tcfEnabled) {
        this.tcfEnabled.set(tcfEnabled);
    }

    public boolean isCcpaOptOut() {
        return ccpaOptOut;
    }

    public void setNativeAds(boolean nativeAds) {
        this.nativeAds = nativeAds;
    }

    public final void setRewardedLoading(boolean rewardedLoading) {
        this.rewardedLoading.set(rewardedLoading);
    }

    /**
     * Reads the atomic flag set by setHeaderBiddingEnabled, not the plain headerBidding field.
     */
    public final boolean isHeaderBiddingEnabled() {
        return headerBiddingEnabled.get();
    }

    /**
     * Synchronized like the ad unit setters, while getAppVersion reads the field without the lock.
     */
    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public final void setRewardedShowing(boolean rewardedShowing) {
        this.rewardedShowing.set(rewardedShowing);
    }

    public boolean isNativeAds() {
        return nativeAds;
    }

    public void setAdsLoadingEnabled(boolean adsLoadingEnabled) {
        this.adsLoadingEnabled = adsLoadingEnabled;
    }

    public boolean isInterstitialClicked() {
        return interstitialClicked.get();
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    /**
     * Writes only the plain headerBidding field; the atomic headerBiddingEnabled keeps its value.
     */
    public void setHeaderBidding(boolean headerBidding) {
        this.headerBidding = headerBidding;
    }

    public boolean isBannerClicked() {
        return bannerClicked.get();
    }

    public boolean isAdsLoadingEnabled() {
        return adsLoadingEnabled;
    }

    public void setBannerEnabled(boolean bannerEnabled) {
        this.bannerEnabled.set(bannerEnabled);
    }

    public boolean isRewardedClicked() {
        return rewardedClicked.get();
    }

    public boolean isHeaderBidding() {
        return headerBidding;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled.get();
    }

    public boolean isBannerEnabled() {
        return bannerEnabled.get();
    }

    /**
     * init also has package access, so code in this package may change it without this setter.
     */
    public void setInit(boolean init) {
        this.init = init;
    }

    public final boolean isAutoReload() {
        return autoReload.get();
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging.set(verboseLogging);
    }

    public boolean isBannerAutoRefresh() {
        return bannerAutoRefresh.get();
    }

    public boolean isInit() {
        return init;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh.set(autoRefresh);
    }

    public boolean isFullscreenAdsEnabled() {
        return fullscreenAdsEnabled.get();
    }

    public boolean isBannerShowing() {
        return bannerShowing.get();
    }

    public void setHeaderBiddingEnabled(boolean headerBiddingEnabled) {
        this.headerBiddingEnabled.set(headerBiddingEnabled);
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled.get();
    }

    public boolean isInterstitialLoading() {
        return interstitialLoading.get();
    }

    @Override
    public String toString() {
        // Builds the text with one StringBuffer chain over a fixed subset of fields: the three
        // main ad units plus adUnitInterstitialExtra, the delays, banner timing, waterfall and
        // request floats, the main banner size, flags such as init, log, CCPA and hardware
        // acceleration, and userId. A null reference prints as "null", so with no user id the
        // output holds userId='null'.
        return new StringBuffer("FAdsParams{").append("adUnitBanner='").append(adUnitBanner).append('\'')
                .append(", adUnitInterstitial='").append(adUnitInterstitial).append('\'').append(", adUnitRewarded='").append(adUnitRewarded)
                .append('\'').append(", pubmaticAppStoreUrl='").append(pubmaticAppStoreUrl).append('\'').append(", delayInterstitial=")
                .append(delayInterstitial).append(", delayRewarded=").append(delayRewarded).append(", bannerDelayLoad=").append(bannerDelayLoad)
                .append(", bannerShowTime=").append(bannerShowTime).append(", bannerShowTimeExt=").append(bannerShowTimeExt)
                .append(", bannerLongWaterfall=").append(bannerLongWaterfall).append(", interstitialLongWaterfall=").append(interstitialLongWaterfall)
                .append(", rewardedLongWaterfall=").append(rewardedLongWaterfall).append(", bannerLongRequest=").append(bannerLongRequest)
                .append(", interstitialLongRequest=").append(interstitialLongRequest).append(", rewardedLongRequest=").append(rewardedLongRequest)
                .append(", fAdsBannerSize=").append(fAdsBannerSize).append(", init=").append(init).append(", isTablet=").append(isTablet)
                .append(", log=").append(log).append(", ccpaOptOut=").append(ccpaOptOut).append(", ccpaApply=").append(ccpaApply)
                .append(", userId='").append(userId).append('\'').append(", hardwareAcceleration=").append(hardwareAcceleration)
                .append(", isSingleViewBanner=").append(isSingleViewBanner).append(", adUnitInterstitialExtra=").append(adUnitInterstitialExtra).append('}')
                .toString();
    }

    public void setTestMode(boolean testMode) {
        this.testMode.set(testMode);
    }

    public boolean isTcfEnabled() {
        return tcfEnabled.get();
    }

    public boolean isLog() {
        return log;
    }

    /**
     * May return null; see the Long fields above.
     */
    public Long getTimeoutStart() {
        return timeoutStart;
    }

    public final boolean isBidFailed() {
        return bidFailed.get();
    }

    public boolean isRewardedLoading() {
        return rewardedLoading.get();
    }

    public float getBannerLongRequest() {
        return bannerLongRequest;
    }

    public boolean isConsentGiven() {
        return consentGiven.get();
    }

    public boolean isRewardedShowing() {
        return rewardedShowing.get();
    }

    public void setMediationReady(boolean mediationReady) {
        this.mediationReady.set(mediationReady);
    }

    public boolean isCmpEnabled() {
        return cmpEnabled.get();
    }

    public boolean isBannerPaused() {
        return bannerPaused.get();
    }

    public long[] getBannerTimes() {
        return bannerTimes;
    }

    public final boolean isNativeLoaded() {
        return nativeLoaded.get();
    }

    public boolean isRewardedFailed() {
        return rewardedFailed.get();
    }

    public Long getTimeoutEnd() {
        return timeoutEnd;
    }

    public final boolean isBannerActive() {
        return bannerActive.get();
    }

    public boolean isRewardedPaused() {
        return rewardedPaused.get();
    }

    /**
     * Returns 0 until setRequestCount runs.
     */
    public int getRequestCount() {
        return requestCount.get();
    }

    public int getInterstitialErrors() {
        return interstitialErrors.get();
    }

    public int getBannerErrors() {
        return bannerErrors.get();
    }

    public int getRewardedErrors() {
        return rewardedErrors.get();
    }

    public void setSingleViewBanner(boolean isSingleViewBanner) {
        this.isSingleViewBanner = isSingleViewBanner;
    }

    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public void setBannerRequested(boolean bannerRequested) {
        this.bannerRequested.set(bannerRequested);
    }

    public void setConsentGiven(boolean consentGiven) {
        this.consentGiven.set(consentGiven);
    }

    public void setCmpEnabled(boolean cmpEnabled) {
        this.cmpEnabled.set(cmpEnabled);
    }

    public void setBannerVisible(boolean bannerVisible) {
        this.bannerVisible.set(bannerVisible);
    }

    public ArrayList getEventLog() {
        return eventLog;
    }

    public CopyOnWriteArrayList getPlacements() {
        return placements;
    }

    /**
     * Each lost flag changes only through its setter and stays set until a caller passes false.
     */
    public void setBannerLost(boolean bannerLost) {
        this.bannerLost.set(bannerLost);
    }

    public AdsConfig getAdsConfig() {
        return adsConfig;
    }

    public void setRewardedLost(boolean rewardedLost) {
        this.rewardedLost.set(rewardedLost);
    }

    public void setBannerActive(boolean bannerActive) {
        this.bannerActive.set(bannerActive);
    }

    public void setInterstitialLoadInProgress(boolean interstitialLoadInProgress) {
        this.interstitialLoadInProgress.set(interstitialLoadInProgress);
    }

    public void setRewardedPlaying(boolean rewardedPlaying) {
        this.rewardedPlaying.set(rewardedPlaying);
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled.set(retryEnabled);
    }

    public void setInterstitialActive(boolean interstitialActive) {
        this.interstitialActive.set(interstitialActive);
    }

    public void setBannerLoadInProgress(boolean bannerLoadInProgress) {
        this.bannerLoadInProgress.set(bannerLoadInProgress);
    }

    public void setRewardedActive(boolean rewardedActive) {
        this.rewardedActive.set(rewardedActive);
    }

    public void setWaterfallLoaded(boolean waterfallLoaded) {
        this.waterfallLoaded.set(waterfallLoaded);
    }

    public void setImpressionTracked(boolean impressionTracked) {
        this.impressionTracked.set(impressionTracked);
    }

    public List getPlacementList() {
        return placementList;
    }

    public double getTimeoutValue() {
        return timeoutValue;
    }

    public void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    public void setInterstitialClicked(boolean interstitialClicked) {
        this.interstitialClicked.set(interstitialClicked);
    }

    /**
     * Passing null sets hasInterstitialList to false and still hands null to the tracker, so one
     * call gives the flag and the tracker matching values.
     */
    public void setInterstitialList(CopyOnWriteArrayList list) {
        hasInterstitialList.set(list != null);
        eventTracker.setInterstitial(list);
    }

    public final boolean isInterstitialLoadInProgress() {
        return interstitialLoadInProgress.get();
    }

    public void setRewardedList(CopyOnWriteArrayList list) {
        hasRewardedList.set(list != null);
        eventTracker.setRewarded(list);
    }

    public final boolean isRewardedPlaying() {
        return rewardedPlaying.get();
    }

    public void setBannerBid(double bannerBid) {
        this.bannerBid = bannerBid;
    }

    public boolean isRetryEnabled() {
        return retryEnabled.get();
    }

    public synchronized String getAdUnitBanner() {
        return adUnitBanner;
    }

    public final boolean isInterstitialActive() {
        return interstitialActive.get();
    }

    public void setReady(boolean ready) {
        this.ready.set(ready);
    }

    public final boolean isBannerLoadInProgress() {
        return bannerLoadInProgress.get();
    }

    public void setBannerShowTimeExt(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
    }

    public final boolean isRewardedActive() {
        return rewardedActive.get();
    }

    public void setCcpaApply(boolean ccpaApply) {
        this.ccpaApply = ccpaApply;
    }

    public final boolean isWaterfallLoaded() {
        return waterfallLoaded.get();
    }

    public void setCcpaOptOut(boolean ccpaOptOut) {
        this.ccpaOptOut = ccpaOptOut;
    }

    public String getAdUnitRewardedExtra() {
        return adUnitRewardedExtra;
    }

    public boolean isBannerRequested() {
        return bannerRequested.get();
    }

    public double getRewardedBid() {
        return rewardedBid;
    }

    public final boolean isRewardedLoadInProgress() {
        return rewardedLoadInProgress.get();
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public boolean isClickTracked() {
        return clickTracked.get();
    }

    public void setAdUnitInterstitialExtra(String adUnitInterstitialExtra) {
        this.adUnitInterstitialExtra = adUnitInterstitialExtra;
    }

    public void setAdUnitBannerExtra(String adUnitBannerExtra) {
        this.adUnitBannerExtra = adUnitBannerExtra;
    }

    public void setAdUnitRewardedExtra(String adUnitRewardedExtra) {
        this.adUnitRewardedExtra = adUnitRewardedExtra;
    }

    public CopyOnWriteArrayList getBannerBids() {
        return bannerBids;
    }

    public CopyOnWriteArrayList getInterstitialBids() {
        return interstitialBids;
    }

    public CopyOnWriteArrayList getRewardedBids() {
        return rewardedBids;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkVersion() {
        return networkVersion;
    }

    public HashMap getBidParams() {
        return bidParams;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode.set(debugMode);
    }

    public void setInterstitialPlaying(boolean interstitialPlaying) {
        this.interstitialPlaying.set(interstitialPlaying);
    }

    public float getBannerLongWaterfall() {
        return bannerLongWaterfall;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public void setBannerFailed(boolean bannerFailed) {
        this.bannerFailed.set(bannerFailed);
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    public List getMediationKeyParams() {
        return mediationKeyParams;
    }

    public synchronized void setAdUnitInterstitial(String adUnitInterstitial) {
        this.adUnitInterstitial = adUnitInterstitial;
    }

    public synchronized String getAdUnitInterstitial() {
        return adUnitInterstitial;
    }

    /**
     * The caller supplies the time value; this method stores it as given.
     */
    public void setLastShowTime(long time) {
        lastShowTime.set(time);
    }

    public String getAdUnitBannerExtra() {
        return adUnitBannerExtra;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    public boolean isImpressionTracked() {
        return impressionTracked.get();
    }

    /**
     * Unlike the set*List methods, this stores the list here, sets no has-list flag and passes
     * nothing to the tracker.
     */
    public void setPlacements(CopyOnWriteArrayList list) {
        placements = list;
    }

    public void setCurrentNetwork(String currentNetwork) {
        this.currentNetwork = currentNetwork;
    }

    public double getInterstitialBid() {
        return interstitialBid;
    }

    public CopyOnWriteArrayList getBannerNetworks() {
        return bannerNetworks;
    }

    public CopyOnWriteArrayList getInterstitialNetworks() {
        return interstitialNetworks;
    }

    public CopyOnWriteArrayList getRewardedNetworks() {
        return rewardedNetworks;
    }

    /**
     * Follows the same pattern as setInterstitialList. For example, a non-null empty list sets
     * hasBannerList to true, because only null counts as no list.
     */
    public void setBannerList(CopyOnWriteArrayList list) {
        hasBannerList.set(list != null);
        eventTracker.setBanner(list);
    }

    public void setTimeoutEnd(Long timeoutEnd) {
        this.timeoutEnd = timeoutEnd;
    }

    public void setRewardedTimes(long[] times) {
        rewardedTimes = times;
    }

    public synchronized void setAdUnitBanner(String adUnitBanner) {
        this.adUnitBanner = adUnitBanner;
    }

    public void setRewardedLongRequest(float rewardedLongRequest) {
        this.rewardedLongRequest = rewardedLongRequest;
    }

    public synchronized void setAdUnitRewarded(String adUnitRewarded) {
        this.adUnitRewarded = adUnitRewarded;
    }

    public void setRequestTimeout(int timeout) {
        requestTimeout.set(timeout);
    }

    public void setInterstitialBids(CopyOnWriteArrayList interstitialBids) {
        this.interstitialBids = interstitialBids;
    }

    public void setRewardedBids(CopyOnWriteArrayList rewardedBids) {
        this.rewardedBids = rewardedBids;
    }

    public void setPubmaticAppStoreUrl(String pubmaticAppStoreUrl) {
        this.pubmaticAppStoreUrl = pubmaticAppStoreUrl;
    }

    public void setInterstitialBid(double interstitialBid) {
        this.interstitialBid = interstitialBid;
    }

    public void setDelayInterstitial(long delayInterstitial) {
        this.delayInterstitial = delayInterstitial;
    }

    public void setDelayRewarded(long delay) {
        delayRewarded = delay;
    }

    public void setLastRequestTime(long time) {
        lastRequestTime.set(time);
    }

    public void setRewardedLongWaterfall(float rewardedLongWaterfall) {
        this.rewardedLongWaterfall = rewardedLongWaterfall;
    }

    public String getAdUnitInterstitialExtra() {
        return adUnitInterstitialExtra;
    }

    public void setNetworkVersion(String networkVersion) {
        this.networkVersion = networkVersion;
    }

    public void setConsentData(ConsentState consentData) {
        this.consentData = consentData;
    }

    public synchronized void setSecondaryBannerSize(FAdsBannerSize size) {
        secondaryBannerSize = size;
    }

    public void setInterstitialLongRequest(float interstitialLongRequest) {
        this.interstitialLongRequest = interstitialLongRequest;
    }

    public void setInterstitialLongWaterfall(float waterfall) {
        interstitialLongWaterfall = waterfall;
    }

    public void setRewardedPaused(boolean rewardedPaused) {
        this.rewardedPaused.set(rewardedPaused);
    }

    public void setLastLoadTime(long time) {
        lastLoadTime.set(time);
    }

    public void setBannerBids(CopyOnWriteArrayList bannerBids) {
        this.bannerBids = bannerBids;
    }

    public void setTimeoutStart(Long timeoutStart) {
        this.timeoutStart = timeoutStart;
    }

    public boolean isReady() {
        return ready.get();
    }

    /**
     * putAll copies every entry of map into networkParams, so existing keys are overwritten and
     * the rest are kept. For example, {a=1} followed by {a=2, b=3} leaves {a=2, b=3}. A null map
     * makes HashMap.putAll throw NullPointerException.
     */
    public void putNetworkParams(HashMap map) {
        networkParams.putAll(map);
    }

    public void setInterstitialErrors(int count) {
        interstitialErrors.set(count);
    }

    public void setBannerErrors(int count) {
        bannerErrors.set(count);
    }

    public void setRewardedErrors(int count) {
        rewardedErrors.set(count);
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setRewardedBid(double rewardedBid) {
        this.rewardedBid = rewardedBid;
    }

    public void setInterstitialTimes(long[] times) {
        interstitialTimes = times;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Nothing is stored here; the map goes straight to Core.instance, so getNetworkParams,
     * getExtraParams and getBidParams do not see these entries.
     */
    public void putCoreParams(HashMap map) {
        Core.instance.putParams(map);
    }

    public void setInterstitialNetworks(CopyOnWriteArrayList interstitialNetworks) {
        this.interstitialNetworks = interstitialNetworks;
    }

    public void setRewardedNetworks(CopyOnWriteArrayList rewardedNetworks) {
        this.rewardedNetworks = rewardedNetworks;
    }

    public synchronized void setFAdsBannerSize(FAdsBannerSize size) {
        fAdsBannerSize = size;
    }

    public void setBannerShowTime(long bannerShowTime) {
        this.bannerShowTime = bannerShowTime;
    }

    public void setBannerPaused(boolean bannerPaused) {
        this.bannerPaused.set(bannerPaused);
    }

    public void setBannerNetworks(CopyOnWriteArrayList bannerNetworks) {
        this.bannerNetworks = bannerNetworks;
    }

    public String getMediationKey() {
        return mediationKey;
    }

    public void setBannerLongWaterfall(float bannerLongWaterfall) {
        this.bannerLongWaterfall = bannerLongWaterfall;
    }

    public void setRequestCount(int count) {
        requestCount.set(count);
    }

    // An empty or missing parameter list is stored as null
    public synchronized void setMediationKey(String mediationKey, String... keyParams) {
        this.mediationKey = mediationKey;
        // Arrays.asList returns a fixed-size view over the varargs array, so add or remove on the
        // stored list throws UnsupportedOperationException. If the caller passed its own String
        // array, later writes to that array show up in this list. With no extra arguments keyParams
        // is a zero-length array, so the stored value is null, not an empty list.
        mediationKeyParams = keyParams != null && keyParams.length > 0 ? Arrays.asList(keyParams) : null;
    }

    /**
     * Merges into extraParams in the same way putNetworkParams merges into networkParams.
     */
    public void putExtraParams(HashMap map) {
        extraParams.putAll(map);
    }

    public void setTimeoutValue(double timeoutValue) {
        this.timeoutValue = timeoutValue;
    }

    public void setNativeLoaded(boolean nativeLoaded) {
        this.nativeLoaded.set(nativeLoaded);
    }

    /**
     * Stores the caller's list by reference, so later changes the caller makes to it show through
     * getNetworkNames.
     */
    public void setNetworkNames(List list) {
        networkNames = list;
    }

    // The first call creates the default event names, later calls pass the value on
    public void initRewardedEvents(String format) {
        // On the first call format is never used. Only the four fixed default names are created,
        // and format reaches update only from the second call on. A caller that needs format
        // applied must call this at least twice.
        EventNames events = rewardedEvents;
        if (events == null) {
            // The four default names end in _request, _impression, _failtoplay and _failtoshow;
            // isAutoShowEnabled tests the _request, _failtoplay and _failtoshow suffixes when such
            // names are passed to trackEvent.
            rewardedEvents = new EventNames("ad_rewarded_request", "ad_rewarded_impression", "ad_rewarded_failtoplay",
                    "ad_rewarded_failtoshow");
        } else {
            events.update(format);
        }
    }

    public void setBannerTimes(long[] times) {
        bannerTimes = times;
    }

    public void setAdList(List adList) {
        this.adList = adList;
    }

    public void setPlacementList(List list) {
        placementList = list;
    }

    public void setBannerDelayLoad(long bannerDelayLoad) {
        this.bannerDelayLoad = bannerDelayLoad;
    }

    public void setBannerLongRequest(float bannerLongRequest) {
        this.bannerLongRequest = bannerLongRequest;
    }

    /**
     * Merges into bidParams in the same way putNetworkParams merges into networkParams.
     */
    public void putBidParams(HashMap map) {
        bidParams.putAll(map);
    }

    public void setRetryCount(int count) {
        retryCount.set(count);
    }

    public void setBidFailed(boolean bidFailed) {
        this.bidFailed.set(bidFailed);
    }

    public void setAdTarget(AdTarget adTarget) {
        this.adTarget = adTarget;
    }

    public void setBannerAdUnitInfo(AdUnitInfo bannerAdUnitInfo) {
        this.bannerAdUnitInfo = bannerAdUnitInfo;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    public void setAdsConfig(AdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    // The first call creates the default event names, later calls pass the value on
    public void initInterstitialEvents(String format) {
        // This follows the same rule as initRewardedEvents. The first call ignores format and only
        // creates the defaults, and later calls hand format to update on the existing object.
        EventNames events = interstitialEvents;
        if (events == null) {
            interstitialEvents = new EventNames("ad_interstitial_request", "ad_interstitial_impression", "ad_interstitial_failtoplay",
                    "ad_interstitial_failtoshow");
        } else {
            events.update(format);
        }
    }

    public void setEventLog(ArrayList list) {
        eventLog = list;
    }

    public void setBannerConfig(BannerConfig bannerConfig) {
        this.bannerConfig = bannerConfig;
    }

    /**
     * Starts at -1 until setAdImpressionDays runs. It and every field from here on is volatile, so
     * a write on one thread is seen by the next read on any other.
     */
    private volatile int adImpressionDays = -1;
    private volatile boolean anrDetector = false;
    private volatile boolean anrDetectorWatcherDisabled = false;
    private volatile boolean bannerViewClickEnabled = false;
    private volatile boolean eventAdLoadFailureInfo = false;
    private volatile boolean remoteToggle = false;
    private volatile boolean remoteSwitch = false;
    /**
     * Starts true, while the other flags in this group start false.
     */
    private volatile boolean adContentUrlEnabled = true;
    private volatile boolean landscape = false;
    /**
     * contentUrl and neighbouringContentUrls are null until set and are kept exactly as given.
     */
    private volatile String contentUrl = null;
    private volatile List neighbouringContentUrls = null;
    /**
     * The models below are null until their setters run; the interstitial cascade uses the same
     * FAdsRewardedCascadeModel type as the rewarded one.
     */
    private volatile FAdsInterstitialECPMSegmentationModel interstitialEcpmSegmentation = null;
    private volatile FAdsRewardedCascadeModel interstitialCascade = null;
    private volatile FAdsRewardedCascadeModel rewardedCascade = null;
    private volatile FAdsBannerCascadeFloorModel bannerCascadeFloorModel = null;
    /** The banner's dynamic show time ("dynamicDelays" in "manualDelays"); null when absent. */
    private volatile DynamicDelaysModel dynamicDelays = null;
    /**
     * Both show-retry placement lists are null until set and are stored by reference.
     */
    private volatile List interstitialShowRetryPlacements = null;
    private volatile List rewardedShowRetryPlacements = null;
    /**
     * Auto-show on fail: why a repeat show is wanted (also the load type of the reload that
     * follows the failure) and the last two full-screen events tracked.
     */
    private volatile String autoShowReason = null;
    private volatile String lastAutoShowEvent = null;
    private volatile String previousAutoShowEvent = null;

    /**
     * Returns autoShowReason, the value last written by logRepeatEvent. It is kept apart from the
     * event pair, so isAutoShowEnabled does not consult it.
     */
    public String getAutoShowPlacement() {
        return autoShowReason;
    }

    /**
     * Each call overwrites the reason, null included. The field is volatile and this method is not
     * synchronized, so the reason can change between a trackEvent and an isAutoShowEnabled on
     * another thread.
     */
    public void logRepeatEvent(String reason) {
        autoShowReason = reason;
    }

    /**
     * Shifts the two latest events under the object lock, the same lock isAutoShowEnabled takes,
     * so a check never sees the new last event paired with a stale previous one.
     */
    public synchronized void trackEvent(String event) {
        previousAutoShowEvent = lastAutoShowEvent;
        lastAutoShowEvent = event;
    }

    /**
     * True while the latest event is a request that follows a failed show or play, so the ad it
     * loads is shown at once.
     */
    public synchronized boolean isAutoShowEnabled() {
        // For example, trackEvent("ad_rewarded_failtoshow") then trackEvent("ad_rewarded_request")
        // gives true, and one more trackEvent("ad_rewarded_impression") gives false because the
        // last event no longer ends with _request. The suffix test ignores the format prefix, so
        // an interstitial failure followed by a rewarded request also yields true. With fewer than
        // two events tracked, the result is false.
        return lastAutoShowEvent != null && lastAutoShowEvent.endsWith("_request") && previousAutoShowEvent != null
                && (previousAutoShowEvent.endsWith("_failtoplay") || previousAutoShowEvent.endsWith("_failtoshow"));
    }

    public int getAdImpressionDays() {
        return adImpressionDays;
    }

    public void setAdImpressionDays(int adImpressionDays) {
        this.adImpressionDays = adImpressionDays;
    }

    public boolean isAnrDetector() {
        return anrDetector;
    }

    public void setAnrDetector(boolean anrDetector) {
        this.anrDetector = anrDetector;
    }

    public boolean isAnrDetectorWatcherDisabled() {
        return anrDetectorWatcherDisabled;
    }

    public void setAnrDetectorWatcherDisabled(boolean anrDetectorWatcherDisabled) {
        this.anrDetectorWatcherDisabled = anrDetectorWatcherDisabled;
    }

    public boolean isBannerViewClickEnabled() {
        return bannerViewClickEnabled;
    }

    public void setBannerViewClickEnabled(boolean bannerViewClickEnabled) {
        this.bannerViewClickEnabled = bannerViewClickEnabled;
    }

    public boolean isEventAdLoadFailureInfo() {
        return eventAdLoadFailureInfo;
    }

    public void setEventAdLoadFailureInfo(boolean eventAdLoadFailureInfo) {
        this.eventAdLoadFailureInfo = eventAdLoadFailureInfo;
    }

    public boolean isRemoteToggle() {
        return remoteToggle;
    }

    public void setRemoteToggle(boolean remoteToggle) {
        this.remoteToggle = remoteToggle;
    }

    public boolean isRemoteSwitch() {
        return remoteSwitch;
    }

    public void setRemoteSwitch(boolean remoteSwitch) {
        this.remoteSwitch = remoteSwitch;
    }

    public boolean isAdContentUrlEnabled() {
        return adContentUrlEnabled;
    }

    public void setAdContentUrlEnabled(boolean adContentUrlEnabled) {
        this.adContentUrlEnabled = adContentUrlEnabled;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List getNeighbouringContentUrls() {
        return neighbouringContentUrls;
    }

    public void setNeighbouringContentUrls(List neighbouringContentUrls) {
        this.neighbouringContentUrls = neighbouringContentUrls;
    }

    public FAdsInterstitialECPMSegmentationModel getInterstitialEcpmSegmentation() {
        return interstitialEcpmSegmentation;
    }

    public void setInterstitialEcpmSegmentation(FAdsInterstitialECPMSegmentationModel interstitialEcpmSegmentation) {
        this.interstitialEcpmSegmentation = interstitialEcpmSegmentation;
    }

    /**
     * Returns the interstitial cascade, which is held in the rewarded model type.
     */
    public FAdsRewardedCascadeModel getInterstitialCascade() {
        return interstitialCascade;
    }

    public void setInterstitialCascade(FAdsRewardedCascadeModel interstitialCascade) {
        this.interstitialCascade = interstitialCascade;
    }

    public FAdsRewardedCascadeModel getRewardedCascade() {
        return rewardedCascade;
    }

    public void setRewardedCascade(FAdsRewardedCascadeModel rewardedCascade) {
        this.rewardedCascade = rewardedCascade;
    }

    public FAdsBannerCascadeFloorModel getBannerCascadeFloorModel() {
        return bannerCascadeFloorModel;
    }

    public void setBannerCascadeFloorModel(FAdsBannerCascadeFloorModel bannerCascadeFloorModel) {
        this.bannerCascadeFloorModel = bannerCascadeFloorModel;
    }

    public DynamicDelaysModel getDynamicDelays() {
        return dynamicDelays;
    }

    public void setDynamicDelays(DynamicDelaysModel dynamicDelays) {
        this.dynamicDelays = dynamicDelays;
    }

    public List getInterstitialShowRetryPlacements() {
        return interstitialShowRetryPlacements;
    }

    public void setInterstitialShowRetryPlacements(List interstitialShowRetryPlacements) {
        this.interstitialShowRetryPlacements = interstitialShowRetryPlacements;
    }

    public List getRewardedShowRetryPlacements() {
        return rewardedShowRetryPlacements;
    }

    public void setRewardedShowRetryPlacements(List rewardedShowRetryPlacements) {
        this.rewardedShowRetryPlacements = rewardedShowRetryPlacements;
    }

    /**
     * Boxed Longs that stay null until set; unboxing a null from getCachedEventDays or
     * getRequestEventDays throws NullPointerException.
     */
    private volatile Long cachedEventDays = null;
    private volatile Long requestEventDays = null;

    public Long getCachedEventDays() {
        return cachedEventDays;
    }

    public void setCachedEventDays(Long cachedEventDays) {
        this.cachedEventDays = cachedEventDays;
    }

    public Long getRequestEventDays() {
        return requestEventDays;
    }

    public void setRequestEventDays(Long requestEventDays) {
        this.requestEventDays = requestEventDays;
    }

    /**
     * Null until set and kept by reference, so the caller and getEdgeToEdgePackages share one
     * list.
     */
    private volatile List<String> edgeToEdgePackages = null;

    public List<String> getEdgeToEdgePackages() {
        return edgeToEdgePackages;
    }

    public void setEdgeToEdgePackages(List<String> edgeToEdgePackages) {
        this.edgeToEdgePackages = edgeToEdgePackages;
    }

    /**
     * Starts at 0 and is written here only through setScreenWidth.
     */
    private volatile int screenWidth;

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}
