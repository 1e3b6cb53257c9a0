/*
 * Holds the mediation configuration in one mutable object: ad unit ids for banner, interstitial
 * and rewarded ads, load and show timings, per-format bidder maps, reporting thresholds, consent
 * and test flags, and the nested Amazon and BidMachine parameter objects. Callers fill it through
 * setters and read it back through getters, with no validation or required order; every field
 * keeps its declared default until its setter runs. Storage differs by field: some are plain
 * fields, many are atomics, and the user id and banner size go through methods synchronized on
 * this object. Two setters also reach outside the object and change the process-wide
 * NetworkParamValueMapper singleton.
 */
package com.almedex.admobmediation;

import androidx.annotation.NonNull;

import com.almedex.admobmediation.mappers.NetworkParamValueMapper;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class FAdsParams {

    /**
     * Declared long but also used to seed the float fields below, so those start at 0.0f through
     * widening conversion.
     */
    protected static final long DEFAULT_VALUE_ZERO = 0L;
    /**
     * These constants only seed the instance fields when the object is built; setters change the
     * instance fields, never these constants.
     */
    protected static final long INTERSTITIAL_DElAY_DEFAULT = 1000L;
    protected static final long REWARDED_DElAY_DEFAULT = 1000L;
    protected static final long BANNER_DELAY_LOAD_DEFAULT = 5000L;
    protected static final long BANNER_SHOW_TIME_DEFAULT = 15000L;
    /**
     * Seeds customTimeoutInitTime at construction; setUpCustomTimeoutInitTime replaces the stored
     * value later.
     */
    protected static final long CUSTOM_TIMEOUT_INIT_TIME = 7000L;
    /**
     * Ad unit ids start as empty strings rather than null, so the getters return "" until a setter
     * runs; the setters accept null, though.
     */
    String adUnitBanner = "";
    String adUnitInterstitial = "";
    String adUnitRewarded = "";
    long delayInterstitial = INTERSTITIAL_DElAY_DEFAULT;
    long delayRewarded = REWARDED_DElAY_DEFAULT;
    long bannerDelayLoad = BANNER_DELAY_LOAD_DEFAULT;
    long bannerShowTime = BANNER_SHOW_TIME_DEFAULT;
    /**
     * Defaults to false; read back through isBannerShowTimeExt.
     */
    boolean bannerShowTimeExt = false;

    /**
     * Created eagerly so callers can configure the Amazon settings without a null check; the field
     * is public and can be reassigned directly.
     */
    @NonNull
    public FadsAmazonParams fadsAmazonParams = new FadsAmazonParams();
    @NonNull
    public FadsBidMachineParams fadsBidMachineParams = new FadsBidMachineParams();

    /**
     * Plain boolean with no synchronization; written only through setInit and read through isInit.
     */
    boolean init;

    /**
     * Per-format float settings that start at 0.0f and have no range check in their setters.
     */
    float bannerLongWaterfall = DEFAULT_VALUE_ZERO;
    float interstitialLongWaterfall = DEFAULT_VALUE_ZERO;
    float rewardedLongWaterfall = DEFAULT_VALUE_ZERO;

    float bannerLongRequest = DEFAULT_VALUE_ZERO;
    float interstitialLongRequest = DEFAULT_VALUE_ZERO;
    float rewardedLongRequest = DEFAULT_VALUE_ZERO;

    /**
     * Defaults to false, since AtomicBoolean() starts false.
     */
    private final AtomicBoolean isTablet = new AtomicBoolean();
    boolean log;
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;

    /**
     * The per-format request delay arrays stay null until set, so their getters can return null;
     * if passed to FAdsRequestDelay, a null or empty array makes getDelay fall back to its default
     * delay.
     */
    long[] bannerRequestDelay = null;
    long[] interstitialRequestDelay = null;
    long[] rewardedRequestDelay = null;

    /**
     * Outer key maps to a map of string pairs; the add methods merge with putAll, so an incoming
     * outer key replaces the whole inner map for that key instead of merging entries. For example,
     * existing {"a": {x=1}} plus incoming {"a": {y=2}} leaves {"a": {y=2}}.
     */
    HashMap<String, HashMap<String, String>> bannerBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> interstitialBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> rewardedBidders = new HashMap<>();

    /**
     * Nullable; written through the synchronized fadsSetUserId and read back through getUserId.
     */
    @Nullable
    String userId;
    boolean hardwareAcceleration = false;

    /**
     * Thresholds and steps for the LTV, LTV2 and Adjust values all start at -1 and remain -1 until
     * their setters run.
     */
    private double ltvThreshold = -1;
    private double ltvStep = -1;
    private double ltv2Threshold = -1;
    private double ltv2Step = -1;
    private double adjustThreshold = -1;
    private double adjustStep = -1;

    /**
     * Read and written only through methods synchronized on this instance; stays null until
     * setFAdsBannerSize is called.
     */
    @Nullable
    private FAdsBannerSize fAdsBannerSize;
    private boolean isSingleViewBanner = false;
    /**
     * Starts as an empty string, but setUpPubmaticAppStoreUrl accepts null, which is why its
     * getter is marked nullable.
     */
    private String pubmaticAppStoreUrl = "";
    /**
     * Atomic flags: the custom impression, both adaptive banner, immediate Adjust events, network
     * name mapping and init timeout flags start true; every other one starts false.
     */
    private final AtomicBoolean isShouldRewardFallback = new AtomicBoolean(false);
    private final AtomicBoolean isShouldDisableConsentInitSDK = new AtomicBoolean(false);
    private final AtomicBoolean isCustomAdImpressionEnabled = new AtomicBoolean(true);
    private final AtomicBoolean isLtvReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean isLtv2ReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean isAdjustReportingEnabled = new AtomicBoolean();
    /**
     * Two separate adaptive banner flags: this one is set by setFAdsEnableAdaptiveBanner, the next
     * by setIsFAdsEnableAdaptiveBannerFromClient; nothing in this class combines them.
     */
    private final AtomicBoolean isFAdsEnableAdaptiveBanner = new AtomicBoolean(true);
    private final AtomicBoolean isFAdsEnableAdaptiveBannerByClient = new AtomicBoolean(true);
    /**
     * Holds the banner background color as an int, 0 until fadsApplyBannerBackground stores a
     * value.
     */
    private final AtomicInteger backgroundColorForBanner = new AtomicInteger();
    private final AtomicBoolean isInterstitialTestOptionFailToPlayEnabled = new AtomicBoolean();
    private final AtomicBoolean isInterstitialTestOptionFailToShowEnabled = new AtomicBoolean();
    private final AtomicBoolean isRewardedTestOptionFailToPlayEnabled = new AtomicBoolean();
    private final AtomicBoolean isRewardedTestOptionFailToShowEnabled = new AtomicBoolean();
    private boolean isEventAssert = false;
    private String hashConfig = "";
    private final AtomicBoolean isImmediatelyEvents = new AtomicBoolean();
    private final AtomicBoolean isImmediatelyAdjustEvents = new AtomicBoolean(true);
    /**
     * Kept in step with NetworkParamValueMapper by setUpIsMappingNetworkNames, which writes both.
     */
    private final AtomicBoolean isMappingNetworkNames = new AtomicBoolean(true);
    private final AtomicBoolean isClickResumeTimeHandler = new AtomicBoolean();
    private final AtomicBoolean isEventTimeoutInit = new AtomicBoolean(true);
    /**
     * Atomic so the timeout can be set and read from different threads without extra locking.
     */
    private final AtomicLong customTimeoutInitTime = new AtomicLong(CUSTOM_TIMEOUT_INIT_TIME);

    /**
     * Starts at -1, like the LTV and Adjust thresholds.
     */
    private double interstitialReportingThreshold = -1;

    /**
     * Null until setUpListTestDevicesIDs stores the caller's list by reference.
     */
    private CopyOnWriteArrayList<String> listTestDevicesIDs = null;
    /**
     * Null until a list is stored; the getter returns the same list instance, so callers must
     * handle null.
     */
    @Nullable
    private CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> fAdsBannerBlockedZonesHolders = null;

    /**
     * Private accessor; outside code reaches the same object through the public field.
     */
    @NonNull
    private FadsAmazonParams getFadsAmazonParams() {
        return fadsAmazonParams;
    }

    /**
     * Merges into the existing map without clearing it, so repeated calls accumulate keys; a null
     * argument makes HashMap.putAll throw NullPointerException.
     */
    public void addBannerBidders(HashMap<String, HashMap<String, String>> incomingBannerBidders) {
        bannerBidders.putAll(incomingBannerBidders);
    }

    public void addInterstitialBidders(HashMap<String, HashMap<String, String>> incomingInterstitialBidders) {
        interstitialBidders.putAll(incomingInterstitialBidders);
    }

    public void addRewardedBidders(HashMap<String, HashMap<String, String>> incomingRewardedBidders) {
        rewardedBidders.putAll(incomingRewardedBidders);
    }

    /**
     * Stores the color atomically; getFadsApplyBannerBackground returns it.
     */
    void fadsApplyBannerBackground(int incomingColor) {
        backgroundColorForBanner.set(incomingColor);
    }

    /**
     * Synchronized on this instance, the same lock used for the banner size accessors.
     */
    public synchronized void fadsSetUserId(@Nullable String incomingUserId) {
        userId = incomingUserId;
    }

    public String getAdUnitBanner() {
        return adUnitBanner;
    }

    public String getAdUnitInterstitial() {
        return adUnitInterstitial;
    }

    public String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    public double getAdjustStep() {
        return adjustStep;
    }

    public double getAdjustThreshold() {
        return adjustThreshold;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller change this configuration.
     */
    public HashMap<String, HashMap<String, String>> getBannerBidders() {
        return bannerBidders;
    }

    public long getBannerDelayLoad() {
        return bannerDelayLoad;
    }

    public float getBannerLongRequest() {
        return bannerLongRequest;
    }

    public float getBannerLongWaterfall() {
        return bannerLongWaterfall;
    }

    /**
     * Returns the stored array reference, which may be null if no delays were set.
     */
    public long[] getBannerRequestDelay() {
        return bannerRequestDelay;
    }

    public long getBannerShowTime() {
        return bannerShowTime;
    }

    /**
     * Returns CUSTOM_TIMEOUT_INIT_TIME unless setUpCustomTimeoutInitTime has replaced it.
     */
    public long getCustomTimeoutInitTime() {
        return customTimeoutInitTime.get();
    }

    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    @Nullable
    public CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> getFAdsBannerBlockedZonesHolders() {
        return fAdsBannerBlockedZonesHolders;
    }

    @Nullable
    public synchronized FAdsBannerSize getFAdsBannerSize() {
        return fAdsBannerSize;
    }

    /**
     * Package-private; returns 0 until a color has been applied.
     */
    int getFadsApplyBannerBackground() {
        return backgroundColorForBanner.get();
    }

    /**
     * Starts as "", but setHashConfig accepts null, so the value can be null.
     */
    @Nullable
    public String getHashConfig() {
        return hashConfig;
    }

    /**
     * Live map, as with the banner bidders.
     */
    public HashMap<String, HashMap<String, String>> getInterstitialBidders() {
        return interstitialBidders;
    }

    public float getInterstitialLongRequest() {
        return interstitialLongRequest;
    }

    public float getInterstitialLongWaterfall() {
        return interstitialLongWaterfall;
    }

    /**
     * Returns -1 until setInterstitialReportingThreshold runs.
     */
    public double getInterstitialReportingThreshold() {
        return interstitialReportingThreshold;
    }

    public long[] getInterstitialRequestDelay() {
        return interstitialRequestDelay;
    }

    public boolean getIsAdjustReportingEnabled() {
        return isAdjustReportingEnabled.get();
    }

    public boolean getIsClickResumeTimeHandler() {
        return isClickResumeTimeHandler.get();
    }

    public boolean getIsCustomAdImpressionEnabled() {
        return isCustomAdImpressionEnabled.get();
    }

    public boolean getIsEventTimeoutInit() {
        return isEventTimeoutInit.get();
    }

    /**
     * Reports the flag set through setIsFAdsEnableAdaptiveBannerFromClient, not the one read by
     * isFAdsEnableAdaptiveBanner.
     */
    public boolean getIsFAdsEnableAdaptiveBannerByClient() {
        return isFAdsEnableAdaptiveBannerByClient.get();
    }

    public boolean getIsImmediatelyAdjustEvents() {
        return isImmediatelyAdjustEvents.get();
    }

    public boolean getIsImmediatelyEvents() {
        return isImmediatelyEvents.get();
    }

    public boolean getIsLtv2ReportingEnabled() {
        return isLtv2ReportingEnabled.get();
    }

    public boolean getIsLtvReportingEnabled() {
        return isLtvReportingEnabled.get();
    }

    public boolean getIsMappingNetworkNames() {
        return isMappingNetworkNames.get();
    }

    /**
     * May return null; returns the same list instance that was passed in.
     */
    public CopyOnWriteArrayList<String> getListTestDevicesIDs() {
        return listTestDevicesIDs;
    }

    public double getLtv2Step() {
        return ltv2Step;
    }

    public double getLtv2Threshold() {
        return ltv2Threshold;
    }

    public double getLtvStep() {
        return ltvStep;
    }

    /**
     * Returns -1 until setLtvThreshold runs.
     */
    public double getLtvThreshold() {
        return ltvThreshold;
    }

    @Nullable
    public String getPubmaticAppStoreUrl() {
        return pubmaticAppStoreUrl;
    }

    /**
     * Live map, as with the banner bidders.
     */
    public HashMap<String, HashMap<String, String>> getRewardedBidders() {
        return rewardedBidders;
    }

    public float getRewardedLongRequest() {
        return rewardedLongRequest;
    }

    public float getRewardedLongWaterfall() {
        return rewardedLongWaterfall;
    }

    public long[] getRewardedRequestDelay() {
        return rewardedRequestDelay;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public boolean isBannerShowTimeExt() {
        return bannerShowTimeExt;
    }

    public boolean isCcpaApply() {
        return ccpaApply;
    }

    public boolean isCcpaOptOut() {
        return ccpaOptOut;
    }

    public boolean isEventAssert() {
        return isEventAssert;
    }

    /**
     * Reports the flag written by setFAdsEnableAdaptiveBanner, which starts true.
     */
    public boolean isFAdsEnableAdaptiveBanner() {
        return isFAdsEnableAdaptiveBanner.get();
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isInterstitialTestOptionFailToPlayEnabled() {
        return isInterstitialTestOptionFailToPlayEnabled.get();
    }

    public boolean isInterstitialTestOptionFailToShowEnabled() {
        return isInterstitialTestOptionFailToShowEnabled.get();
    }

    public boolean isLog() {
        return log;
    }

    public boolean isRewardedTestOptionFailToPlayEnabled() {
        return isRewardedTestOptionFailToPlayEnabled.get();
    }

    public boolean isRewardedTestOptionFailToShowEnabled() {
        return isRewardedTestOptionFailToShowEnabled.get();
    }

    public boolean isShouldDisableConsentInitSDK() {
        return isShouldDisableConsentInitSDK.get();
    }

    public boolean isShouldRewardFallback() {
        return isShouldRewardFallback.get();
    }

    public boolean isSingleViewBanner() {
        return isSingleViewBanner;
    }

    public boolean isTablet() {
        return isTablet.get();
    }

    public void setAdUnitBanner(String incomingAdUnitBanner) {
        adUnitBanner = incomingAdUnitBanner;
    }

    public void setAdUnitInterstitial(String incomingAdUnitInterstitial) {
        adUnitInterstitial = incomingAdUnitInterstitial;
    }

    public void setAdUnitRewarded(String incomingAdUnitRewarded) {
        adUnitRewarded = incomingAdUnitRewarded;
    }

    public void setAdjustStep(double incomingAdjustStep) {
        adjustStep = incomingAdjustStep;
    }

    public void setAdjustThreshold(double incomingAdjustThreshold) {
        adjustThreshold = incomingAdjustThreshold;
    }

    public void setBannerDelayLoad(long incomingBannerDelayLoad) {
        bannerDelayLoad = incomingBannerDelayLoad;
    }

    public void setBannerLongRequest(float incomingBannerLongRequest) {
        bannerLongRequest = incomingBannerLongRequest;
    }

    public void setBannerLongWaterfall(float incomingBannerLongWaterfall) {
        bannerLongWaterfall = incomingBannerLongWaterfall;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through the getter.
     */
    public void setBannerRequestDelay(long[] incomingBannerRequestDelay) {
        bannerRequestDelay = incomingBannerRequestDelay;
    }

    public void setBannerShowTime(long incomingBannerShowTime) {
        bannerShowTime = incomingBannerShowTime;
    }

    public void setBannerShowTimeExt(boolean incomingBannerShowTimeExt) {
        bannerShowTimeExt = incomingBannerShowTimeExt;
    }

    public void setCcpaApply(boolean incomingCcpaApply) {
        ccpaApply = incomingCcpaApply;
    }

    public void setCcpaOptOut(boolean incomingCcpaOptOut) {
        ccpaOptOut = incomingCcpaOptOut;
    }

    public void setDelayInterstitial(long incomingDelayInterstitial) {
        delayInterstitial = incomingDelayInterstitial;
    }

    public void setDelayRewarded(long incomingDelayRewarded) {
        delayRewarded = incomingDelayRewarded;
    }

    void setEventAssert(boolean incomingEventAssert) {
        isEventAssert = incomingEventAssert;
    }

    /**
     * Synchronized on this instance so that banner size reads and writes do not interleave with
     * each other.
     */
    public synchronized void setFAdsBannerSize(@Nullable FAdsBannerSize incomingFAdsBannerSize) {
        fAdsBannerSize = incomingFAdsBannerSize;
    }

    /**
     * Package-private; only code in this package can switch adaptive banners off.
     */
    void setFAdsEnableAdaptiveBanner(boolean incomingValue) {
        isFAdsEnableAdaptiveBanner.set(incomingValue);
    }

    public void setHardwareAcceleration(boolean incomingHardwareAcceleration) {
        hardwareAcceleration = incomingHardwareAcceleration;
    }

    /**
     * No null or empty check; the value is stored as given.
     */
    public void setHashConfig(String incomingHashConfig) {
        hashConfig = incomingHashConfig;
    }

    public void setInit(boolean incomingInit) {
        init = incomingInit;
    }

    public void setInterstitialLongRequest(float incomingInterstitialLongRequest) {
        interstitialLongRequest = incomingInterstitialLongRequest;
    }

    public void setInterstitialLongWaterfall(float incomingInterstitialLongWaterfall) {
        interstitialLongWaterfall = incomingInterstitialLongWaterfall;
    }

    public void setInterstitialReportingThreshold(double incomingInterstitialReportingThreshold) {
        interstitialReportingThreshold = incomingInterstitialReportingThreshold;
    }

    /**
     * Stores the array reference directly, as for banner delays.
     */
    public void setInterstitialRequestDelay(long[] incomingInterstitialRequestDelay) {
        interstitialRequestDelay = incomingInterstitialRequestDelay;
    }

    public void setIsAdjustReportingEnabled(boolean incomingValue) {
        isAdjustReportingEnabled.set(incomingValue);
    }

    void setIsCustomAdImpressionEnabled(boolean incomingValue) {
        isCustomAdImpressionEnabled.set(incomingValue);
    }

    void setIsFAdsEnableAdaptiveBannerFromClient(boolean incomingValue) {
        isFAdsEnableAdaptiveBannerByClient.set(incomingValue);
    }

    public void setIsLtv2ReportingEnabled(boolean incomingValue) {
        isLtv2ReportingEnabled.set(incomingValue);
    }

    public void setIsLtvReportingEnabled(boolean incomingValue) {
        isLtvReportingEnabled.set(incomingValue);
    }

    public void setLog(boolean incomingLog) {
        log = incomingLog;
    }

    public void setLtv2Step(double incomingLtv2Step) {
        ltv2Step = incomingLtv2Step;
    }

    public void setLtv2Threshold(double incomingLtv2Threshold) {
        ltv2Threshold = incomingLtv2Threshold;
    }

    public void setLtvStep(double incomingLtvStep) {
        ltvStep = incomingLtvStep;
    }

    public void setLtvThreshold(double incomingLtvThreshold) {
        ltvThreshold = incomingLtvThreshold;
    }

    /**
     * Stores nothing in this object; it hands the map to the NetworkParamValueMapper singleton, so
     * the mapping applies process-wide.
     */
    public void setMapNetworkNames(HashMap<String, String> incomingMapNetworkNames) {
        NetworkParamValueMapper.INSTANCE.setupExternalConfig(incomingMapNetworkNames);
    }

    public void setRewardedLongRequest(float incomingRewardedLongRequest) {
        rewardedLongRequest = incomingRewardedLongRequest;
    }

    public void setRewardedLongWaterfall(float incomingRewardedLongWaterfall) {
        rewardedLongWaterfall = incomingRewardedLongWaterfall;
    }

    /**
     * Stores the array reference directly, as for banner delays.
     */
    public void setRewardedRequestDelay(long[] incomingRewardedRequestDelay) {
        rewardedRequestDelay = incomingRewardedRequestDelay;
    }

    void setShouldDisableConsentInitSDK(boolean incomingValue) {
        isShouldDisableConsentInitSDK.set(incomingValue);
    }

    void setShouldRewardFallback(boolean incomingValue) {
        isShouldRewardFallback.set(incomingValue);
    }

    public void setSingleViewBanner(boolean incomingSingleViewBanner) {
        isSingleViewBanner = incomingSingleViewBanner;
    }

    public void setTablet(boolean incomingTableValue) {
        isTablet.set(incomingTableValue);
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setUpCustomTimeoutInitTime(long incomingCustomTimeoutInitTime) {
        customTimeoutInitTime.set(incomingCustomTimeoutInitTime);
    }

    public void setUpIsClickResumeTimeHandler(boolean incomingValue) {
        isClickResumeTimeHandler.set(incomingValue);
    }

    public void setUpIsEventTimeoutInit(boolean incomingValue) {
        isEventTimeoutInit.set(incomingValue);
    }

    public void setUpIsImmediatelyAdjustEvents(boolean incomingValue) {
        isImmediatelyAdjustEvents.set(incomingValue);
    }

    public void setUpIsImmediatelyEvents(boolean incomingValue) {
        isImmediatelyEvents.set(incomingValue);
    }

    public final void setUpIsInterstitialTestOptionFailToPlayEnabled(boolean incomingValue) {
        isInterstitialTestOptionFailToPlayEnabled.set(incomingValue);
    }

    public final void setUpIsInterstitialTestOptionFailToShowEnabled(boolean incomingValue) {
        isInterstitialTestOptionFailToShowEnabled.set(incomingValue);
    }

    /**
     * Updates the local flag first and the mapper's flag second; the two writes are separate, so a
     * reader in between can see them differ.
     */
    public void setUpIsMappingNetworkNames(boolean incomingValue) {
        isMappingNetworkNames.set(incomingValue);
        NetworkParamValueMapper.INSTANCE.setIsFeatureEnabled(incomingValue);
    }

    public final void setUpIsRewardedTestOptionFailToPlayEnabled(boolean incomingValue) {
        isRewardedTestOptionFailToPlayEnabled.set(incomingValue);
    }

    public final void setUpIsRewardedTestOptionFailToShowEnabled(boolean incomingValue) {
        isRewardedTestOptionFailToShowEnabled.set(incomingValue);
    }

    /**
     * Stores the caller's list by reference; passing null clears it.
     */
    public void setUpListOfBlockedRectangleCoordinatesForBanner(CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> incomingFAdsBannerBlockedZonesHolders) {
        fAdsBannerBlockedZonesHolders = incomingFAdsBannerBlockedZonesHolders;
    }

    public void setUpListTestDevicesIDs(CopyOnWriteArrayList<String> incomingListTestDevicesIDs) {
        listTestDevicesIDs = incomingListTestDevicesIDs;
    }

    public void setUpPubmaticAppStoreUrl(@Nullable String incomingPubmaticAppStoreUrl) {
        pubmaticAppStoreUrl = incomingPubmaticAppStoreUrl;
    }

    /**
     * Prints a subset of the fields; bidder maps, request delay arrays, LTV and Adjust values, the
     * hash config, test device ids, banner color and the init timeout are left out.
     */
    @NonNull
    @Override
    public String toString() {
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
                ", isEnableAdaptiveBanner=" + isFAdsEnableAdaptiveBanner() +
                ", interstitialLongWaterfall=" + interstitialLongWaterfall +
                ", rewardedLongWaterfall=" + rewardedLongWaterfall +
                ", bannerLongRequest=" + bannerLongRequest +
                ", interstitialLongRequest=" + interstitialLongRequest +
                ", rewardedLongRequest=" + rewardedLongRequest +
                ", fAdsBannerSize=" + fAdsBannerSize +
                ", init=" + init +
                ", isTablet=" + isTablet.get() +
                ", log=" + log +
                ", ccpaOptOut=" + ccpaOptOut +
                ", ccpaApply=" + ccpaApply +
                ", userId='" + userId + '\'' +
                ", hardwareAcceleration=" + hardwareAcceleration +
                ", isShouldRewardFallback=" + isShouldRewardFallback() +
                ", isEventAssert=" + isEventAssert() +
                ", isCustomAdImpressionEnabled=" + getIsCustomAdImpressionEnabled() +
                ", isShouldDisableConsentInitSDK=" + isShouldDisableConsentInitSDK() +
                ", isLtvReportingEnabled=" + isLtvReportingEnabled.get() +
                ", isImmediatelyEvents=" + isImmediatelyEvents.get() +
                ", isMappingNetworkNames=" + isMappingNetworkNames.get() +
                ", pubmaticAppStoreUrl='" + pubmaticAppStoreUrl + '\'' +
                '}';
    }
}
