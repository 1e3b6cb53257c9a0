/*
 * Holds the mediation configuration and runtime flags as one mutable bag of values: ad unit ids,
 * delays, timeouts, bidder maps, banner sizing and many on/off switches. Most members are plain
 * getters and setters. The two network-name members also forward their values to the NetworkMapper
 * singleton. Flags kept in Atomic wrappers, along with bannerSize and the userId setter, are read
 * and written with thread-safety guarantees. The other primitive and String fields are plain and
 * unguarded. Several setters are package-private, so code outside this package can read those
 * flags but not change them.
 */
package com.almedex.admobmediation;

import androidx.annotation.NonNull;

import com.almedex.admobmediation.mappers.NetworkMapper;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class FAdsV4Params {

    /**
     * Defaults used by the fields below; going by the "7s" note on DEFAULT_TIMEOUT, these values
     * are in milliseconds, so 1_000L is one second.
     */
    protected static final long DEFAULT_DELAY_REWARDED = 1_000L;
    protected static final long DEFAULT_DELAY_INTERSTITIAL = 1_000L;
    protected static final long DEFAULT_BANNER_SHOW_TIME = 15_000L;
    protected static final long DEFAULT_BANNER_DELAY_LOAD = 5_000L;
    protected static final long DEFAULT_ZERO = 0L;
    /**
     * Seeds rewardedTimeoutMillis, so getRewardedTimeoutMillis returns 7000 until
     * setRewardedTimeoutMillis is called.
     */
    protected static final long DEFAULT_TIMEOUT = 7_000L; // 7s

    /**
     * Ad unit ids start as empty strings rather than null, but their setters accept null without
     * any check.
     */
    String adUnitBanner = "";
    String adUnitInterstitial = "";
    String adUnitRewarded = "";

    /**
     * Plain fields with no synchronization, starting at the defaults above: 1000 for both show
     * delays, 5000 for the banner load delay and 15000 for the banner show time.
     */
    long delayInterstitial = DEFAULT_DELAY_INTERSTITIAL;
    long delayRewarded = DEFAULT_DELAY_REWARDED;
    long bannerDelayLoad = DEFAULT_BANNER_DELAY_LOAD;
    long bannerShowTime = DEFAULT_BANNER_SHOW_TIME;

    boolean bannerShowTimeExt = false;

    /**
     * Created once with the object and never reassigned by any member of this class, so it is
     * non-null unless outside code assigns the public field.
     */
    @NonNull
    public FAdsV4NativeParams nativeParams = new FAdsV4NativeParams();

    /**
     * Waterfall and request floats all start at 0 and are stored by their setters without range
     * checks.
     */
    float bannerLongWaterfall = 0f;
    float interstitialLongWaterfall = 0f;
    float rewardedLongWaterfall = 0f;

    float bannerLongRequest = 0f;
    float interstitialLongRequest = 0f;
    float rewardedLongRequest = 0f;

    /**
     * Guarded by this object's monitor through the synchronized getBannerSize and setBannerSize;
     * it stays null until a size is set. toString reads it without the lock.
     */
    @Nullable
    private FAdsV4BannerSize bannerSize;
    /**
     * False until setTablet is called; toString and isTablet read it through the atomic.
     */
    private final AtomicBoolean tablet = new AtomicBoolean(); // false
    boolean logEnabled;
    boolean init;
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;
    /**
     * Written under the lock in setUserId but read in getUserId and toString without it.
     */
    @Nullable
    String userId;
    boolean hardwareAcceleration = false;

    /**
     * All six fetch and load timeouts start at -1 and change only through their setters, which
     * store any double, negative ones included.
     */
    private double bannerFetchTimeout = -1;
    private double interstitialFetchTimeout = -1;
    private double rewardedFetchTimeout = -1;
    private double bannerLoadTimeout = -1;
    private double interstitialLoadTimeout = -1;
    private double rewardedLoadTimeout = -1;
    private boolean adaptiveBannerOverride = false;
    /**
     * Defaults differ by flag: customAdImpressionEnabled, adaptiveBannerEnabled and showEnabled
     * start true, and the rest in this group start false.
     */
    private final AtomicBoolean shouldRewardFallback = new AtomicBoolean(false);
    private final AtomicBoolean shouldDisableConsentInitSdk = new AtomicBoolean(false);
    private final AtomicBoolean customAdImpressionEnabled = new AtomicBoolean(true);
    private final AtomicBoolean ltvReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean bannerEnabled = new AtomicBoolean();
    private final AtomicBoolean interstitialEnabled = new AtomicBoolean();
    private final AtomicBoolean adaptiveBannerEnabled = new AtomicBoolean(true);
    private final AtomicBoolean showEnabled = new AtomicBoolean(true);
    /**
     * Starts at 0 and is only overwritten through setCounter; no member increments it.
     */
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * Four independent pause flags; setting the global one leaves the per-format ones unchanged,
     * and the reverse is also true.
     */
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicBoolean interstitialPaused = new AtomicBoolean();
    private final AtomicBoolean rewardedPaused = new AtomicBoolean();
    private final AtomicBoolean bannerPaused = new AtomicBoolean();

    /**
     * eventAssert and customData are plain fields. customData starts as "" but can be set to null.
     */
    private boolean eventAssert = false;
    private String customData = "";
    private final AtomicBoolean immediatelyEvents = new AtomicBoolean();
    /**
     * Starts true here, but the NetworkMapper singleton is only told about this value when
     * setMappingNetworkNames runs.
     */
    private final AtomicBoolean mappingNetworkNames = new AtomicBoolean(true);
    private final AtomicBoolean loaded = new AtomicBoolean();
    /**
     * Unlike most flags in this class, eventsInitialized starts true.
     */
    private final AtomicBoolean eventsInitialized = new AtomicBoolean(true);
    private final AtomicLong rewardedTimeoutMillis = new AtomicLong(DEFAULT_TIMEOUT);

    /**
     * Starts at -1 like the per-format timeouts and is changed only by setFallbackTimeout.
     */
    private double fallbackTimeout = -1;

    /**
     * Timeout arrays are null until set, and the setters store the caller's array reference, so
     * later edits to that array show up here.
     */
    long[] bannerTimeouts = null;
    long[] interstitialTimeouts = null;
    long[] rewardedTimeouts = null;
    /**
     * Each map goes from a String key to an inner String-to-String map. They start empty, are
     * plain HashMaps and are returned by their getters as the live instances.
     */
    HashMap<String, HashMap<String, String>> bannerBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> interstitialBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> rewardedBidders = new HashMap<>();
    /**
     * Null until setBannerAdapters stores the caller's list reference.
     */
    @Nullable
    private CopyOnWriteArrayList<FAdsV4AdapterConfig> bannerAdapters = null;

    /**
     * Returns the same instance as the public nativeParams field.
     */
    @NonNull
    private FAdsV4NativeParams getNativeParams() {
        return nativeParams;
    }
    public float getRewardedLongWaterfall() {
        return rewardedLongWaterfall;
    }

    public boolean isImmediatelyEvents() { return immediatelyEvents.get(); }
    /**
     * May return null when setRewardedTimeouts was never called; the stored array itself is
     * returned.
     */
    public long[] getRewardedTimeouts() {
        return rewardedTimeouts;
    }

    /**
     * Package-private, so code outside this package can only read the flag through isShowEnabled.
     */
    void setShowEnabled(boolean showEnabled) {
        this.showEnabled.set(showEnabled);
    }

    /**
     * Returns the stored array or null; nothing here copies it.
     */
    public long[] getBannerTimeouts() {
        return bannerTimeouts;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the live map, so any change a caller makes alters this configuration directly.
     */
    public HashMap<String, HashMap<String, String>> getBannerBidders() {
        return bannerBidders;
    }

    public void setInterstitialFetchTimeout(double interstitialFetchTimeout) {
        this.interstitialFetchTimeout = interstitialFetchTimeout;
    }

    public void setRewardedLongWaterfall(float rewardedLongWaterfall) {
        this.rewardedLongWaterfall = rewardedLongWaterfall;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public long getBannerShowTime() {
        return bannerShowTime;
    }

    public void setBannerEnabled(boolean bannerEnabled) {
        this.bannerEnabled.set(bannerEnabled);
    }

    public long getRewardedTimeoutMillis() {
        return rewardedTimeoutMillis.get();
    }

    public void setLtvReportingEnabled(boolean ltvReportingEnabled) {
        this.ltvReportingEnabled.set(ltvReportingEnabled);
    }


    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isBannerEnabled() {
        return bannerEnabled.get();
    }

    public boolean isBannerShowTimeExt() {
        return bannerShowTimeExt;
    }

    public final void setBannerPaused(boolean bannerPaused) {
        this.bannerPaused.set(bannerPaused);
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled.get();
    }

    public String getAdUnitBanner() {
        return adUnitBanner;
    }

    /**
     * Replaces the value outright rather than adding to it; for example, setCounter(3) after a
     * count of 5 leaves 3.
     */
    void setCounter(int extCounter) {
        this.counter.set(extCounter);
    }

    public void setRewardedLoadTimeout(double rewardedLoadTimeout) {
        this.rewardedLoadTimeout = rewardedLoadTimeout;
    }

    public void setBannerLongRequest(float bannerLongRequest) {
        this.bannerLongRequest = bannerLongRequest;
    }

    public void setBannerDelayLoad(long delayLoad) {
        this.bannerDelayLoad = delayLoad;
    }

    /**
     * Synchronized together with getBannerSize so a reader on another thread sees the newest
     * reference; passing null clears the size.
     */
    public synchronized void setBannerSize(@Nullable FAdsV4BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public synchronized void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    /**
     * putAll replaces whole entries rather than merging inner maps: with {"a": {"x": "1"}} stored,
     * adding {"a": {"y": "2"}} leaves "a" mapped to {"y": "2"} only. A null argument throws
     * NullPointerException.
     */
    public void addBannerBidders(HashMap<String, HashMap<String, String>> bidders) {
        bannerBidders.putAll(bidders);
    }

    /**
     * Stores the given list reference as is; passing null returns the field to its unset state.
     */
    public void setBannerAdapters(CopyOnWriteArrayList<FAdsV4AdapterConfig> bannerAdapters) {
        this.bannerAdapters = bannerAdapters;
    }

    public void setBannerShowTimeExt(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
    }

    public void setBannerTimeouts(long[] bannerTimeouts) {
        this.bannerTimeouts = bannerTimeouts;
    }

    public boolean isCcpaApply() {
        return ccpaApply;
    }

    public long getBannerDelayLoad() {
        return bannerDelayLoad;
    }

    public void setBannerFetchTimeout(double bannerFetchTimeout) {
        this.bannerFetchTimeout = bannerFetchTimeout;
    }


    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    public boolean isCcpaOptOut() {
        return ccpaOptOut;
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    /**
     * Package-private, while isShouldDisableConsentInitSDK is public.
     */
    void setShouldDisableConsentInitSdk(boolean shouldDisableConsentInitSdk){ this.shouldDisableConsentInitSdk.set(shouldDisableConsentInitSdk);}

    public boolean isCustomAdImpressionEnabled() {
        return customAdImpressionEnabled.get();
    }


    public String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    public void setFallbackTimeout(double fallbackTimeout) {
        this.fallbackTimeout = fallbackTimeout;
    }


    public void setInterstitialLongRequest(float interstitialLongRequest) {
        this.interstitialLongRequest = interstitialLongRequest;
    }

    public void setDelayInterstitial(long delayInterstitial) {
        this.delayInterstitial = delayInterstitial;
    }

    public void setAdUnitInterstitial(String adUnitInterstitial) {
        this.adUnitInterstitial = adUnitInterstitial;
    }

    /**
     * Same replace-per-key behaviour as addBannerBidders, applied to the rewarded map.
     */
    public void addRewardedBidders(HashMap<String, HashMap<String, String>> addRewardedBidders) {
        rewardedBidders.putAll(addRewardedBidders);
    }

    public void setCcpaOptOut(boolean ccpaOptOut) {
        this.ccpaOptOut = ccpaOptOut;
    }

    public void setRewardedTimeouts(long[] rewardedTimeouts) {
        this.rewardedTimeouts = rewardedTimeouts;
    }

    public boolean isEventAssert() {
        return eventAssert;
    }

    public float getBannerLongRequest() {
        return bannerLongRequest;
    }

    public void setInterstitialEnabled(boolean interstitialEnabled) {
        this.interstitialEnabled.set(interstitialEnabled);
    }

    public boolean isAdaptiveBannerEnabled() {
        return adaptiveBannerEnabled.get();
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public String getAdUnitInterstitial() {
        return adUnitInterstitial;
    }

    public void setInterstitialLoadTimeout(double interstitialLoadTimeout) {
        this.interstitialLoadTimeout = interstitialLoadTimeout;
    }



    public void setBannerLongWaterfall(float bannerLongWaterfall) {
        this.bannerLongWaterfall = bannerLongWaterfall;
    }

    public void setBannerShowTime(long bannerShowTime) {
        this.bannerShowTime = bannerShowTime;
    }

    public void setAdUnitBanner(String adUnitBanner) {
        this.adUnitBanner = adUnitBanner;
    }

    /**
     * Same replace-per-key behaviour as addBannerBidders, applied to the interstitial map.
     */
    public void addInterstitialBidders(HashMap<String, HashMap<String, String>> addInterstitialBidders) {
        interstitialBidders.putAll(addInterstitialBidders);
    }

    public void setCcpaApply(boolean ccpaApply) {
        this.ccpaApply = ccpaApply;
    }

    public void setInterstitialTimeouts(long[] interstitialTimeouts) {
        this.interstitialTimeouts = interstitialTimeouts;
    }

    public double getBannerFetchTimeout() {
        return bannerFetchTimeout;
    }
    int getCounter() {
        return counter.get();
    }

    public void setLoaded(boolean loaded) {
        this.loaded.set(loaded);
    }

    public HashMap<String, HashMap<String, String>> getRewardedBidders() {
        return rewardedBidders;
    }

    public double getBannerLoadTimeout() {
        return bannerLoadTimeout;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isPaused() {
        return paused.get();
    }


    public boolean isInterstitialPaused() {
        return interstitialPaused.get();
    }


    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isRewardedPaused() {
        return rewardedPaused.get();
    }

    /**
     * Returns "" by default, and returns null only if setCustomData was given null.
     */
    @Nullable
    public String getCustomData() {
        return customData;
    }

    public void setEventsInitialized(boolean eventsInitialized) {
        this.eventsInitialized.set(eventsInitialized);
    }

    public double getRewardedLoadTimeout() {
        return rewardedLoadTimeout;
    }

    public void setBannerLoadTimeout(double bannerLoadTimeout) {
        this.bannerLoadTimeout = bannerLoadTimeout;
    }

    public void setInterstitialLongWaterfall(float interstitialLongWaterfall) {
        this.interstitialLongWaterfall = interstitialLongWaterfall;
    }


    public void setDelayRewarded(long delayRewarded) {
        this.delayRewarded = delayRewarded;
    }

    public void setAdUnitRewarded(String adUnitRewarded) {
        this.adUnitRewarded = adUnitRewarded;
    }

    /**
     * Passes the map straight to NetworkMapper and keeps nothing in this object, so toString and
     * the getters never show it.
     */
    public void putHeaderBiddingMap(HashMap<String, String> customMap) {
        NetworkMapper.INSTANCE.setOverrides(customMap);
    }

    void setEventAssert(boolean eventAssert) {
        this.eventAssert = eventAssert;
    }

    public boolean isBannerPaused() {
        return bannerPaused.get();
    }

    /**
     * The method name ends in "SDK" while the field and setter use "Sdk".
     */
    public boolean isShouldDisableConsentInitSDK() { return shouldDisableConsentInitSdk.get(); }

    public boolean isEventsInitialized() {
        return eventsInitialized.get();
    }

    public boolean isShowEnabled() {
        return showEnabled.get();
    }
    public double getRewardedFetchTimeout() {
        return rewardedFetchTimeout;
    }

    public HashMap<String, HashMap<String, String>> getInterstitialBidders() {
        return interstitialBidders;
    }

    public void setImmediatelyEvents(boolean immediatelyEvents) {
        this.immediatelyEvents.set(immediatelyEvents);
    }
    public boolean isShouldRewardFallback() {
        return shouldRewardFallback.get();
    }

    public boolean isAdaptiveBannerOverride() {
        return adaptiveBannerOverride;
    }

    public float getInterstitialLongRequest() {
        return interstitialLongRequest;
    }

    /**
     * Changes only the global pause flag; the interstitial, rewarded and banner pause flags keep
     * their own values.
     */
    public final void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    public boolean isTablet() {
        return tablet.get();
    }

    public float getInterstitialLongWaterfall() {
        return interstitialLongWaterfall;
    }

    public final void setInterstitialPaused(boolean interstitialPaused) {
        this.interstitialPaused.set(interstitialPaused);
    }

    public boolean isLtvReportingEnabled() {
        return ltvReportingEnabled.get();
    }

    @Nullable
    public CopyOnWriteArrayList<FAdsV4AdapterConfig> getBannerAdapters() {
        return bannerAdapters;
    }

    void setShouldRewardFallback(boolean shouldRewardFallback) {
        this.shouldRewardFallback.set(shouldRewardFallback);
    }
    public double getFallbackTimeout() {
        return fallbackTimeout;
    }

    /**
     * Updates the local flag and the NetworkMapper singleton, in that order, so
     * isMappingNetworkNames and the mapper agree after each call.
     */
    public void setMappingNetworkNames(boolean mappingNetworkNames) {
        this.mappingNetworkNames.set(mappingNetworkNames);
        NetworkMapper.INSTANCE.setRemapEnabled(mappingNetworkNames);
    }

    public float getRewardedLongRequest() {
        return rewardedLongRequest;
    }

    public float getBannerLongWaterfall() {
        return bannerLongWaterfall;
    }

    void setCustomAdImpressionEnabled(boolean customAdImpressionEnabled) {
        this.customAdImpressionEnabled.set(customAdImpressionEnabled);
    }

    /**
     * Synchronized with setBannerSize; may return null when no size was set.
     */
    @Nullable
    public synchronized FAdsV4BannerSize getBannerSize() {
        return bannerSize;
    }

    public void setAdaptiveBannerOverride(boolean adaptiveBannerOverride) {
        this.adaptiveBannerOverride = adaptiveBannerOverride;
    }

    public final void setRewardedPaused(boolean rewardedPaused) {
        this.rewardedPaused.set(rewardedPaused);
    }

    public long[] getInterstitialTimeouts() {
        return interstitialTimeouts;
    }

    @NonNull
    @Override
    public String toString() {
        // The output covers ad units, delays, banner and waterfall settings, init, tablet,
        // logging, consent, user id and most flags. It leaves out customData, counter, the pause
        // flags, the fetch, load and fallback timeouts, the timeout arrays, the bidder maps, the
        // banner adapters, nativeParams, showEnabled, loaded and eventsInitialized. The banner
        // size prints through its own toString.
        return "FAdsParams{" +
                "adUnitBanner='" + adUnitBanner + '\'' +
                ", adUnitInterstitial='" + adUnitInterstitial + '\'' +
                ", adUnitRewarded='" + adUnitRewarded + '\'' +
                ", delayInterstitial=" + delayInterstitial +
                ", delayRewarded=" + delayRewarded +
                ", bannerDelayLoad=" + bannerDelayLoad +
                ", bannerShowTime=" + bannerShowTime +
                ", bannerShowTimeExt=" + bannerShowTimeExt +
                ", bannerLongWaterfall=" + bannerLongWaterfall +
                ", isEnableAdaptiveBanner=" + isAdaptiveBannerEnabled() +
                ", interstitialLongWaterfall=" + interstitialLongWaterfall +
                ", rewardedLongWaterfall=" + rewardedLongWaterfall +
                ", bannerLongRequest=" + bannerLongRequest +
                ", interstitialLongRequest=" + interstitialLongRequest +
                ", rewardedLongRequest=" + rewardedLongRequest +
                ", fAdsBannerSize=" + bannerSize +
                ", init=" + init +
                ", isTablet=" + tablet.get() +
                ", log=" + logEnabled +
                ", ccpaOptOut=" + ccpaOptOut +
                ", ccpaApply=" + ccpaApply +
                ", userId='" + userId + '\'' +
                ", hardwareAcceleration=" + hardwareAcceleration +
                ", isShouldRewardFallback=" + isShouldRewardFallback() +
                ", isEventAssert=" + isEventAssert() +
                ", isCustomAdImpressionEnabled=" + isCustomAdImpressionEnabled() +
                ", isShouldDisableConsentInitSDK=" + isShouldDisableConsentInitSDK() +
                ", isLtvReportingEnabled=" + ltvReportingEnabled.get() +
                ", isImmediatelyEvents=" + immediatelyEvents.get() +
                ", isMappingNetworkNames=" + mappingNetworkNames.get() +
                '}';
    }

    public double getInterstitialFetchTimeout() {
        return interstitialFetchTimeout;
    }

    public double getInterstitialLoadTimeout() {
        return interstitialLoadTimeout;
    }

    public void setRewardedFetchTimeout(double rewardedFetchTimeout) {
        this.rewardedFetchTimeout = rewardedFetchTimeout;
    }

    public void setRewardedLongRequest(float rewardedLongRequest) {
        this.rewardedLongRequest = rewardedLongRequest;
    }

    public void setRewardedTimeoutMillis(long timeoutMillis) {
        this.rewardedTimeoutMillis.set(timeoutMillis);
    }

    /**
     * Accepts null, which getCustomData then returns instead of the "" default.
     */
    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Package-private; outside code can only read this flag through isAdaptiveBannerEnabled, which
     * defaults to true.
     */
    void setAdaptiveBannerEnabled(boolean adaptiveBannerEnabled) {
        this.adaptiveBannerEnabled.set(adaptiveBannerEnabled);
    }

    public boolean isMappingNetworkNames() {
        return mappingNetworkNames.get();
    }

    /**
     * The only writer of the tablet flag in this class.
     */
    public void setTablet(boolean isTablet) {
        this.tablet.set(isTablet);
    }
}
