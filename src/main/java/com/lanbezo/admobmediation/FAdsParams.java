/*
 * Stores the ad settings that config parsing writes and that the banner, interstitial and rewarded
 * flows read, as fields with plain getters and setters and almost no logic. A fresh instance
 * already holds usable defaults, so readers need not wait for config. Each setter then replaces
 * one value outright, without checks. setMappingNetworkNames and setNetworkNamesMapping also write
 * the AdapterNameMapper singleton, so their effect reaches beyond this instance. Maps, lists and
 * arrays pass in and out by reference, so a caller holding one shares it with this object.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.NonNull;

import app.banner.DynamicDelaysModel;
import c.AdapterNameMapper;
import com.lanbezo.admobmediation.banner.FAdsBannerManualDelaysModel;
import com.lanbezo.admobmediation.interstitial.FAdsAdMobPreloading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the ad configuration and runtime state shared by the banner, interstitial and rewarded
 * flows. Atomic fields make each single read or write visible across threads. Plain fields carry
 * no such guarantee, and check-then-set steps over several fields still need outside coordination.
 */
public class FAdsParams {

    /**
     * Created at construction and marked non-null, so it must never be assigned null.
     */
    @NonNull
    public AdPlacement bannerBidderCache = new AdPlacement();

    /**
     * Returns the same object as the public bannerBidderCache field, so a reassignment of that
     * field is seen here.
     */
    @NonNull
    private AdPlacement getBannerBidderCache() {
        return bannerBidderCache;
    }

    /**
     * Created at construction like bannerBidderCache. Its AdInstanceState starts with every format
     * flag and test mode false and sellerId null until filled. Being a public non-final field, it
     * can be replaced by callers.
     */
    @NonNull
    public AdInstanceState interstitialCache = new AdInstanceState();

    /**
     * 5 * 1000 gives 5000. The L suffix makes the arithmetic long. This is the starting
     * bannerDelayLoad.
     */
    public static final long DEFAULT_DELAY = 5 * 1000L;
    /**
     * 15 * 1000 gives 15000, the starting bannerShowTime.
     */
    protected static final long DEFAULT_SHOW_TIME = 15 * 1000L;

    /**
     * Seeds delayInterstitial. Rewarded has its own constant, currently also 1000, so the two can
     * be changed separately.
     */
    protected static final long DEFAULT_INTERSTITIAL_DELAY = 1000;
    /**
     * Seeds delayRewarded, which getDelayRewarded returns until setDelayRewarded runs.
     */
    protected static final long DEFAULT_REWARDED_DELAY = 1000;
    public static final long NO_DELAY = 0L;
    /**
     * 7 * 1000 is computed as an int and widened to long, giving 7000. This seeds requestTimeout.
     */
    protected static final long DEFAULT_REQUEST_TIMEOUT = 7 * 1000;
    public static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * Stays null until setUserId runs, so toString prints "null" before then.
     */
    String userId;
    /**
     * Ad unit ids start empty rather than null and are stored exactly as the setters pass them.
     */
    String adUnitBanner = "";
    String adUnitInterstitial = "";
    String adUnitRewarded = "";

    /**
     * Timing values start from the defaults above. Their setters accept any long, including zero
     * and negatives.
     */
    long delayInterstitial = DEFAULT_INTERSTITIAL_DELAY;
    long delayRewarded = DEFAULT_REWARDED_DELAY;
    long bannerDelayLoad = DEFAULT_DELAY;
    long bannerShowTime = DEFAULT_SHOW_TIME;
    /**
     * Written by two setters, setBannerShowTimeExt and setBannerShowTimeExtValue, which store it
     * the same way, and read by isBannerShowTimeExt. As a plain field, a write is not guaranteed
     * to be visible on other threads.
     */
    boolean bannerShowTimeExt = false;
    /**
     * The long-waterfall and long-request values start at 0.0 and are stored unchecked.
     */
    float bannerLongWaterfall = 0.0f;
    float interstitialLongWaterfall = 0.0f;
    float rewardedLongWaterfall = 0.0f;
    float bannerLongRequest = 0.0f;
    float interstitialLongRequest = 0.0f;
    float rewardedLongRequest = 0.0f;

    /**
     * Java's default leaves init false until setInit(true) runs. isInit and toString read it.
     */
    boolean init;

    /**
     * Both sizes stay null until set. They are read and written only through synchronized
     * accessors that share this instance's lock.
     */
    private @Nullable AdSize bannerSize;
    /**
     * Kept apart from bannerSize: setting one leaves the other unchanged, and toString prints only
     * bannerSize.
     */
    private @Nullable AdSize adaptiveBannerSize;

    /**
     * A no-argument AtomicBoolean starts false, so isTablet reports false until setTablet(true).
     */
    private final AtomicBoolean tabletMode = new AtomicBoolean();

    /**
     * Both CCPA flags start false and are plain fields, so a value set on one thread may not be
     * seen on another without outside synchronization.
     */
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;

    /**
     * The refresh-time arrays stay null until set. Getters return the stored array itself, so a
     * caller's edits show up here.
     */
    long[] bannerRefreshTimes = null;
    long[] interstitialRefreshTimes = null;
    long[] rewardedRefreshTimes = null;

    /**
     * Each map is keyed by bidder name, and each value maps that bidder's param names to string
     * values. HeaderBiddingParser clears and refills these maps in place through the getters.
     */
    HashMap<String, HashMap<String, String>> bannerBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> interstitialBidders = new HashMap<>();
    HashMap<String, HashMap<String, String>> rewardedBidders = new HashMap<>();

    /**
     * Null until setHeaderBidding stores a model. setHeaderBidding(null) returns it to null.
     */
    @Nullable
    private DynamicDelaysModel headerBidding;

    /**
     * Starts false, and only setHardwareAcceleration changes it.
     */
    boolean hardwareAcceleration = false;

    /**
     * The reporting thresholds and steps start at -1 until a setter runs. Nothing here checks
     * the values passed in.
     */
    private double ltvThreshold = -1;
    private double ltvStep = -1;
    private double ltv2Threshold = -1;

    private double ltv2Step = -1;
    private double adjustThreshold = -1;

    private double adjustStep = -1;

    /**
     * Starts true, unlike most flags here. It is a plain field read by isSingleBannerView.
     */
    private boolean singleBannerView = true;
    /**
     * Starts empty, but setPubmaticAppStoreUrl accepts null. After such a call,
     * getPubmaticAppStoreUrl returns null and toString prints null between the quotes.
     */
    private String pubmaticAppStoreUrl = "";
    /**
     * Starts false. toString prints it through isShouldRewardFallback.
     */
    private final AtomicBoolean shouldRewardFallback = new AtomicBoolean(false);

    private final AtomicBoolean shouldDisableConsentInitSdk = new AtomicBoolean(false);
    /**
     * These three flags use the no-argument constructor, so each starts false until its setter
     * passes true.
     */
    private final AtomicBoolean ltvReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean dataCollectionEnabled = new AtomicBoolean();
    private final AtomicBoolean bannerTrackingEnabled = new AtomicBoolean();
    /**
     * Unlike the flags above, adaptive banners and banner fallback default to on.
     */
    private final AtomicBoolean adaptiveBannerEnabled = new AtomicBoolean(true);
    private final AtomicBoolean bannerFallbackEnabled = new AtomicBoolean(true);
    /**
     * Starts at 0, the AtomicInteger default, so getBannerBackgroundColor returns 0 until
     * setBannerBackgroundColor runs.
     */
    private final AtomicInteger bannerBackgroundColor = new AtomicInteger();
    /**
     * The loaded and shown flags all start false. Their setters are final, so subclasses cannot
     * change how they are stored. Each set replaces the value rather than comparing and swapping.
     */
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean();
    private final AtomicBoolean rewardedLoaded = new AtomicBoolean();
    private final AtomicBoolean bannerLoaded = new AtomicBoolean();
    private final AtomicBoolean interstitialShown = new AtomicBoolean();

    /**
     * A plain field that starts false. toString prints it through isEventAssert.
     */
    private boolean eventAssert = false;
    /**
     * Starts empty. getAdUnitDebugName is marked nullable, and setAdUnitDebugName stores whatever
     * it gets, null included.
     */
    private String adUnitDebugName = "";
    /**
     * Starts false, unlike the two flags after it.
     */
    private final AtomicBoolean immediatelyEvents = new AtomicBoolean();
    /**
     * Immediate Adjust events and network-name mapping default to on.
     */
    private final AtomicBoolean immediatelyAdjustEnabled = new AtomicBoolean(true);
    /**
     * Construction sets only this local flag and leaves AdapterNameMapper as it is. The mapper
     * follows this value only after setMappingNetworkNames has run.
     */
    private final AtomicBoolean mappingNetworkNames = new AtomicBoolean(true);
    private final AtomicBoolean clickResumeTimeHandler = new AtomicBoolean();
    /**
     * Event-timeout-init starts out on, while click-resume-time-handler starts out off.
     */
    private final AtomicBoolean eventTimeoutInit = new AtomicBoolean(true);

    /**
     * Atomic, so a timeout changed on one thread is seen by readers on other threads.
     */
    private final AtomicLong requestTimeout = new AtomicLong(DEFAULT_REQUEST_TIMEOUT);
    /**
     * Starts at the same -1 as the LTV and Adjust thresholds and is likewise stored without
     * checks.
     */
    private double interstitialReportingThreshold = -1;
    /**
     * Starts true. isAdContentUrlEnabled reads it.
     */
    private final AtomicBoolean adContentUrlEnabled = new AtomicBoolean(true);

    /**
     * Stays null until setPlacementOrder runs. The list is stored as given, not copied.
     */
    private CopyOnWriteArrayList<String> placementOrder = null;
    /**
     * setContentUrl writes both of these together under the instance lock. neighboringContentUrls
     * is null whenever no extra URLs were given.
     */
    @Nullable private String contentUrl;
    @Nullable private List<String> neighboringContentUrls;

    /**
     * The four touch-block sizes start at 0 and are set one side at a time. A reader may therefore
     * see a new top size together with an old bottom size.
     */
    private final AtomicInteger blockBannerTouchesRightSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesLeftSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesTopSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesBottomSize = new AtomicInteger();
    /**
     * Both touch-block flags start false.
     */
    private final AtomicBoolean paintOverBlockedTouchBorders = new AtomicBoolean();
    private final AtomicBoolean blockBannerTouchesAllNetworks = new AtomicBoolean();
    /**
     * These stay null until set. There are no default ad configs.
     */
    @Nullable private CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> bannerAdUnits = null;
    @Nullable private ArrayList<String> bannerBidderNames;
    @Nullable private FAdsBannerManualDelaysModel bannerAd = null;
    @Nullable private FAdsAdMobPreloading interstitialAd = null;
    @Nullable private FAdsAdMobPreloading rewardedAd = null;
    /**
     * These timestamps stay null until recorded. Unboxing one without a null check throws
     * NullPointerException.
     */
    @Nullable private Long lastShowTime = null;
    @Nullable private Long lastLoadTime = null;
    /**
     * Starts false until setLandscapeMode(true).
     */
    private final AtomicBoolean landscapeMode = new AtomicBoolean();

    /**
     * Ads start enabled. sdkInitialized stays false until setSdkInitialized(true) runs.
     */
    private final AtomicBoolean adsEnabled = new AtomicBoolean(true);
    private final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    /**
     * A plain field, false until setLogEnabled runs. toString prints it as log.
     */
    boolean logEnabled;
    /**
     * Starts at 0, and getScreenWidthDp returns 0 until setScreenWidthDp stores a width.
     */
    private final AtomicInteger screenWidthDp = new AtomicInteger();

    public void setBannerShowTimeExt(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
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

    public final boolean isLandscapeMode() {
        return landscapeMode.get();
    }

    public boolean isEventAssert() {
        return eventAssert;
    }

    public boolean isAdaptiveBannerEnabled() {
        return adaptiveBannerEnabled.get();
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isInterstitialLoaded() {
        return interstitialLoaded.get();
    }

    public boolean isRewardedLoaded() {
        return rewardedLoaded.get();
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isBannerLoaded() {
        return bannerLoaded.get();
    }

    public boolean isInterstitialShown() {
        return interstitialShown.get();
    }

    public boolean isShouldDisableConsentInitSdk() {
        return shouldDisableConsentInitSdk.get();
    }

    public boolean isShouldRewardFallback() {
        return shouldRewardFallback.get();
    }

    public boolean isSingleBannerView() {
        return singleBannerView;
    }

    public boolean isTablet() {
        return tabletMode.get();
    }

    public boolean isClickResumeTimeHandler() {
        return clickResumeTimeHandler.get();
    }

    /**
     * Writes both the local flag and the AdapterNameMapper singleton, keeping the two in step. The
     * mapper is shared by every FAdsParams instance.
     */
    public void setMappingNetworkNames(boolean b) {
        // The local flag is set first, then the mapper, as two separate steps. Another thread can
        // briefly see the new local value next to the old mapper value. When several instances
        // call this, the mapper keeps the value from the last call.
        mappingNetworkNames.set(b);
        AdapterNameMapper.INSTANCE.setEnabled(b);
    }

    public boolean isEventTimeoutInit() {
        return eventTimeoutInit.get();
    }

    /**
     * Returns the live map, not a copy. Clearing it or adding to it changes this object's state.
     */
    public HashMap<String, HashMap<String, String>> getBannerBidders() {
        return bannerBidders;
    }

    public boolean isBannerFallbackEnabled() {
        return bannerFallbackEnabled.get();
    }

    public void setLtv2Threshold(double ltv2Threshold) {
        this.ltv2Threshold = ltv2Threshold;
    }

    public @Nullable Long getLastShowTime() {
        return lastShowTime;
    }

    public void setBannerTrackingEnabled(boolean b) {
        bannerTrackingEnabled.set(b);
    }

    public void setAdsEnabled(boolean b) {
        adsEnabled.set(b);
    }

    public final boolean isSdkInitialized() {
        return sdkInitialized.get();
    }

    /**
     * Accepts false as well as true, so a caller can mark the SDK uninitialized again.
     */
    public void setSdkInitialized(boolean b) {
        sdkInitialized.set(b);
    }

    public boolean isImmediatelyAdjustEnabled() {
        return immediatelyAdjustEnabled.get();
    }

    public void setScreenWidthDp(int screenWidthDp) {
        this.screenWidthDp.set(screenWidthDp);
    }

    public void setImmediatelyAdjustEnabled(boolean b) {
        immediatelyAdjustEnabled.set(b);
    }

    public boolean isImmediatelyEvents() {
        return immediatelyEvents.get();
    }

    public void setLandscapeMode(boolean b) {
        landscapeMode.set(b);
    }

    public void setImmediatelyEvents(boolean b) {
        immediatelyEvents.set(b);
    }

    /**
     * Passing null clears the recorded time, and getLastLoadTime then returns null.
     */
    public void setLastLoadTime(@Nullable Long lastLoadTime) {
        this.lastLoadTime = lastLoadTime;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled.get();
    }

    public void setEventAssert(boolean eventAssert) {
        this.eventAssert = eventAssert;
    }

    public boolean isLtvReportingEnabled() {
        return ltvReportingEnabled.get();
    }

    public boolean isMappingNetworkNames() {
        return mappingNetworkNames.get();
    }

    /**
     * As with setLastLoadTime, null clears the show time.
     */
    public void setLastShowTime(@Nullable Long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public double getInterstitialReportingThreshold() {
        return interstitialReportingThreshold;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Returns the stored array, or null before setInterstitialRefreshTimes runs.
     */
    public long[] getInterstitialRefreshTimes() {
        return interstitialRefreshTimes;
    }

    public HashMap<String, HashMap<String, String>> getInterstitialBidders() {
        return interstitialBidders;
    }

    public boolean isBlockBannerTouchesAllNetworks() {
        return blockBannerTouchesAllNetworks.get();
    }

    public boolean isPaintOverBlockedTouchBorders() {
        return paintOverBlockedTouchBorders.get();
    }

    /**
     * Null before setPlacementOrder runs. Afterwards it is the list the caller passed, still
     * shared with that caller.
     */
    public CopyOnWriteArrayList<String> getPlacementOrder() {
        return placementOrder;
    }

    public double getLtv2Step() {
        return ltv2Step;
    }

    public double getLtv2Threshold() {
        return ltv2Threshold;
    }

    public void setShouldDisableConsentInitSdk(boolean b) {
        shouldDisableConsentInitSdk.set(b);
    }

    public void setAdUnitInterstitial(String adUnitInterstitial) {
        this.adUnitInterstitial = adUnitInterstitial;
    }

    public double getLtvStep() {
        return ltvStep;
    }

    public double getLtvThreshold() {
        return ltvThreshold;
    }

    /**
     * Takes the instance lock, so it sees the last value written by setBannerSize.
     */
    public synchronized @Nullable AdSize getBannerSize() {
        return bannerSize;
    }

    public final void setRewardedLoaded(boolean b) {
        rewardedLoaded.set(b);
    }

    public float getInterstitialLongRequest() {
        return interstitialLongRequest;
    }

    public void setShouldRewardFallback(boolean b) {
        shouldRewardFallback.set(b);
    }

    /**
     * Locked like getBannerSize, pairing with setAdaptiveBannerSize.
     */
    public synchronized @Nullable AdSize getAdaptiveBannerSize() {
        return adaptiveBannerSize;
    }

    /**
     * Marked nullable, although the field starts as an empty string.
     */
    public @Nullable String getPubmaticAppStoreUrl() {
        return pubmaticAppStoreUrl;
    }

    public void setSingleBannerView(boolean singleBannerView) {
        this.singleBannerView = singleBannerView;
    }

    public HashMap<String, HashMap<String, String>> getRewardedBidders() {
        return rewardedBidders;
    }

    public void setTablet(boolean b) {
        tabletMode.set(b);
    }

    public int getBannerBackgroundColor() {
        return bannerBackgroundColor.get();
    }

    public final void setInterstitialShown(boolean b) {
        interstitialShown.set(b);
    }

    public void setBannerFallbackEnabled(boolean b) {
        bannerFallbackEnabled.set(b);
    }

    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public void setClickResumeTimeHandler(boolean b) {
        clickResumeTimeHandler.set(b);
    }

    public boolean isBannerTrackingEnabled() {
        return bannerTrackingEnabled.get();
    }

    public float getRewardedLongRequest() {
        return rewardedLongRequest;
    }

    public void setAdaptiveBannerEnabled(boolean b) {
        adaptiveBannerEnabled.set(b);
    }

    public double getAdjustThreshold() {
        return adjustThreshold;
    }

    public @Nullable Long getLastLoadTime() {
        return lastLoadTime;
    }

    public void setDataCollectionEnabled(boolean b) {
        dataCollectionEnabled.set(b);
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    public void setEventTimeoutInit(boolean b) {
        eventTimeoutInit.set(b);
    }

    public float getInterstitialLongWaterfall() {
        return interstitialLongWaterfall;
    }

    public void setLtv2Step(double ltv2Step) {
        this.ltv2Step = ltv2Step;
    }

    public float getRewardedLongWaterfall() {
        return rewardedLongWaterfall;
    }

    public long[] getRewardedRefreshTimes() {
        return rewardedRefreshTimes;
    }

    public @Nullable String getAdUnitDebugName() {
        return adUnitDebugName;
    }

    public final int getScreenWidthDp() {
        return screenWidthDp.get();
    }

    public void setLtvReportingEnabled(boolean b) {
        ltvReportingEnabled.set(b);
    }

    public @Nullable String getUserId() {
        return userId;
    }

    public @Nullable DynamicDelaysModel getHeaderBidding() {
        return headerBidding;
    }

    /**
     * True from construction. Only setAdsEnabled(false) turns ads off.
     */
    public boolean isAdsEnabled() {
        return adsEnabled.get();
    }

    /**
     * Prints only some fields. Bidders, timeouts, touch-block sizes and content URLs are left out.
     */
    @Override
    public @NonNull String toString() {
        // Each field is read separately while the string is built, so a write on another thread
        // can land between two appends. A null bannerSize or userId prints as null. With defaults
        // and no setters called, the output includes delayInterstitial=1000, bannerDelayLoad=5000,
        // bannerShowTime=15000 and isEnableAdaptiveBanner=true.
        return new StringBuffer("FAdsParams{")
                .append("adUnitBanner='").append(adUnitBanner).append('\'')
                .append(", adUnitInterstitial='").append(adUnitInterstitial).append('\'')
                .append(", adUnitRewarded='").append(adUnitRewarded).append('\'')
                .append(", delayInterstitial=").append(delayInterstitial)
                .append(", delayRewarded=").append(delayRewarded)
                .append(", bannerDelayLoad=").append(bannerDelayLoad)
                .append(", bannerShowTime=").append(bannerShowTime)
                .append(", bannerShowTimeExt=").append(bannerShowTimeExt)
                .append(", bannerLongWaterfall=").append(bannerLongWaterfall)
                .append(", isEnableAdaptiveBanner=").append(isAdaptiveBannerEnabled())
                .append(", interstitialLongWaterfall=").append(interstitialLongWaterfall)
                .append(", rewardedLongWaterfall=").append(rewardedLongWaterfall)
                .append(", bannerLongRequest=").append(bannerLongRequest)
                .append(", interstitialLongRequest=").append(interstitialLongRequest)
                .append(", rewardedLongRequest=").append(rewardedLongRequest)
                .append(", fAdsBannerSize=").append(bannerSize)
                .append(", init=").append(init)
                .append(", isTablet=").append(tabletMode.get())
                .append(", log=").append(logEnabled)
                .append(", ccpaOptOut=").append(ccpaOptOut)
                .append(", ccpaApply=").append(ccpaApply)
                .append(", userId='").append(userId).append('\'')
                .append(", hardwareAcceleration=").append(hardwareAcceleration)
                .append(", isShouldRewardFallback=").append(isShouldRewardFallback())
                .append(", isEventAssert=").append(isEventAssert())
                .append(", isShouldDisableConsentInitSDK=").append(isShouldDisableConsentInitSdk())
                .append(", isLtvReportingEnabled=").append(ltvReportingEnabled.get())
                .append(", isImmediatelyEvents=").append(immediatelyEvents.get())
                .append(", isMappingNetworkNames=").append(mappingNetworkNames.get())
                .append(", pubmaticAppStoreUrl='").append(pubmaticAppStoreUrl).append('\'')
                .append('}').toString();
    }

    public float getBannerLongWaterfall() {
        return bannerLongWaterfall;
    }

    public void setInterstitialLongWaterfall(float interstitialLongWaterfall) {
        this.interstitialLongWaterfall = interstitialLongWaterfall;
    }

    public long[] getBannerRefreshTimes() {
        return bannerRefreshTimes;
    }

    /**
     * Stores the list as given. Null is accepted and comes back unchanged from getBannerAdUnits.
     */
    public void setBannerAdUnits(CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> bannerAdUnits) {
        this.bannerAdUnits = bannerAdUnits;
    }

    /**
     * Stored as given, without copying.
     */
    public void setBannerBidderNames(ArrayList<String> bannerBidderNames) {
        this.bannerBidderNames = bannerBidderNames;
    }

    public void setHeaderBidding(@Nullable DynamicDelaysModel headerBidding) {
        this.headerBidding = headerBidding;
    }

    /**
     * Shares the instance lock with the size accessors and setContentUrl.
     */
    public synchronized void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    /**
     * The only getter for adUnitInterstitial. It returns the value exactly as
     * setAdUnitInterstitial stored it.
     */
    public String getAdUnitInterstitialValue() {
        return adUnitInterstitial;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public long getBannerDelayLoad() {
        return bannerDelayLoad;
    }

    public float getBannerLongRequest() {
        return bannerLongRequest;
    }

    public void setCcpaOptOut(boolean ccpaOptOut) {
        this.ccpaOptOut = ccpaOptOut;
    }

    public void setRewardedLongWaterfall(float rewardedLongWaterfall) {
        this.rewardedLongWaterfall = rewardedLongWaterfall;
    }

    public void setPubmaticAppStoreUrl(@Nullable String pubmaticAppStoreUrl) {
        this.pubmaticAppStoreUrl = pubmaticAppStoreUrl;
    }

    /**
     * Writes the same field as setBannerShowTimeExt, in the same way.
     */
    public void setBannerShowTimeExtValue(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
    }

    public final void setBannerLoaded(boolean b) {
        bannerLoaded.set(b);
    }

    @Nullable
    public ArrayList<String> getBannerBidderNames() {
        return bannerBidderNames;
    }

    public void setLtvStep(double ltvStep) {
        this.ltvStep = ltvStep;
    }

    /**
     * Null until setBannerAdUnits runs. Returns the stored list itself.
     */
    @Nullable
    public CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> getBannerAdUnits() {
        return bannerAdUnits;
    }

    @Nullable
    public FAdsBannerManualDelaysModel getBannerAd() {
        return bannerAd;
    }

    public void setAdjustThreshold(double adjustThreshold) {
        this.adjustThreshold = adjustThreshold;
    }

    public void setLtvThreshold(double ltvThreshold) {
        this.ltvThreshold = ltvThreshold;
    }

    public void setAdjustStep(double adjustStep) {
        this.adjustStep = adjustStep;
    }

    public int getBlockBannerTouchesBottomSize() {
        return blockBannerTouchesBottomSize.get();
    }

    public int getBlockBannerTouchesLeftSize() {
        return blockBannerTouchesLeftSize.get();
    }

    /**
     * Stores the array reference, so later edits to that array by the caller change what
     * getRewardedRefreshTimes returns.
     */
    public void setRewardedRefreshTimes(long[] rewardedRefreshTimes) {
        this.rewardedRefreshTimes = rewardedRefreshTimes;
    }

    public final void setInterstitialLoaded(boolean b) {
        interstitialLoaded.set(b);
    }

    @Nullable
    public FAdsAdMobPreloading getInterstitialAd() {
        return interstitialAd;
    }

    public int getBlockBannerTouchesRightSize() {
        return blockBannerTouchesRightSize.get();
    }

    public int getBlockBannerTouchesTopSize() {
        return blockBannerTouchesTopSize.get();
    }

    /**
     * Returns 7000 until setRequestTimeout runs.
     */
    public long getRequestTimeout() {
        return requestTimeout.get();
    }

    public String getAdUnitBanner() {
        return adUnitBanner;
    }

    public long getBannerShowTime() {
        return bannerShowTime;
    }

    @Nullable
    public FAdsAdMobPreloading getRewardedAd() {
        return rewardedAd;
    }

    public void setCcpaApply(boolean ccpaApply) {
        this.ccpaApply = ccpaApply;
    }

    public String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    /**
     * Stores the id as given, null included, replacing the empty default.
     */
    public void setAdUnitBanner(String adUnitBanner) {
        this.adUnitBanner = adUnitBanner;
    }

    public double getAdjustStep() {
        return adjustStep;
    }

    public synchronized void setBannerSize(@Nullable AdSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void setDelayInterstitial(long delayInterstitial) {
        this.delayInterstitial = delayInterstitial;
    }

    public void setAdUnitRewarded(String adUnitRewarded) {
        this.adUnitRewarded = adUnitRewarded;
    }

    public void setRewardedLongRequest(float rewardedLongRequest) {
        this.rewardedLongRequest = rewardedLongRequest;
    }

    public void setInterstitialRefreshTimes(long[] interstitialRefreshTimes) {
        this.interstitialRefreshTimes = interstitialRefreshTimes;
    }

    /**
     * Stores the reference, as setRewardedRefreshTimes does. Null is kept as null.
     */
    public void setBannerRefreshTimes(long[] bannerRefreshTimes) {
        this.bannerRefreshTimes = bannerRefreshTimes;
    }

    public void setInterstitialLongRequest(float interstitialLongRequest) {
        this.interstitialLongRequest = interstitialLongRequest;
    }

    public void setDelayRewarded(long delayRewarded) {
        this.delayRewarded = delayRewarded;
    }

    public void setAdUnitDebugName(String adUnitDebugName) {
        this.adUnitDebugName = adUnitDebugName;
    }

    public void setBannerShowTime(long bannerShowTime) {
        this.bannerShowTime = bannerShowTime;
    }

    public void setBannerDelayLoad(long bannerDelayLoad) {
        this.bannerDelayLoad = bannerDelayLoad;
    }

    /**
     * putAll merges the entries. An incoming bidder name replaces the existing entry with that
     * name, and all other entries stay. A null map throws NullPointerException.
     */
    public void addRewardedBidders(HashMap<String, HashMap<String, String>> map) {
        rewardedBidders.putAll(map);
    }

    /**
     * Any long is stored, including zero and negatives. There is no lower bound.
     */
    public void setRequestTimeout(long timeout) {
        requestTimeout.set(timeout);
    }

    public void setBannerLongWaterfall(float bannerLongWaterfall) {
        this.bannerLongWaterfall = bannerLongWaterfall;
    }

    public void setBannerLongRequest(float bannerLongRequest) {
        this.bannerLongRequest = bannerLongRequest;
    }

    @Nullable
    public List<String> getNeighboringContentUrls() {
        return neighboringContentUrls;
    }

    public void setBlockBannerTouchesTopSize(int size) {
        blockBannerTouchesTopSize.set(size);
    }

    /**
     * Merges like addRewardedBidders. With {A:{k:1}, B:{k:2}} stored, adding {A:{j:3}} leaves
     * {A:{j:3}, B:{k:2}}. Inner maps are replaced whole, not merged, and the added inner map is
     * stored by reference.
     */
    public void addInterstitialBidders(HashMap<String, HashMap<String, String>> map) {
        interstitialBidders.putAll(map);
    }

    /**
     * The same merge as addInterstitialBidders, on the banner map.
     */
    public void addBannerBidders(HashMap<String, HashMap<String, String>> map) {
        bannerBidders.putAll(map);
    }

    public void setAdContentUrlEnabled(boolean b) {
        adContentUrlEnabled.set(b);
    }

    /**
     * Passes the map straight to the shared mapper. Nothing is kept in this object, so no getter
     * or toString reflects it.
     */
    public void setNetworkNamesMapping(HashMap<String, String> map) {
        AdapterNameMapper.INSTANCE.setOverrideNameMap(map);
    }

    /**
     * Takes the same lock as getAdaptiveBannerSize, so the next get sees this value.
     */
    public synchronized void setAdaptiveBannerSize(@Nullable AdSize adaptiveBannerSize) {
        this.adaptiveBannerSize = adaptiveBannerSize;
    }

    /**
     * Each of these setters replaces the value outright. Nothing here increments a value.
     */
    public void setBannerBackgroundColor(int color) {
        bannerBackgroundColor.set(color);
    }

    public void setBlockBannerTouchesLeftSize(int size) {
        blockBannerTouchesLeftSize.set(size);
    }

    public void setBlockBannerTouchesRightSize(int size) {
        blockBannerTouchesRightSize.set(size);
    }

    public void setPlacementOrder(CopyOnWriteArrayList<String> placementOrder) {
        this.placementOrder = placementOrder;
    }

    public void setInterstitialReportingThreshold(double interstitialReportingThreshold) {
        this.interstitialReportingThreshold = interstitialReportingThreshold;
    }

    public boolean isAdContentUrlEnabled() {
        return adContentUrlEnabled.get();
    }

    @Nullable
    public String getContentUrl() {
        return contentUrl;
    }

    public void setBlockBannerTouchesBottomSize(int size) {
        blockBannerTouchesBottomSize.set(size);
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array. Adding to or removing
     * from it throws UnsupportedOperationException.
     */
    public synchronized void setContentUrl(@Nullable String contentUrl, @Nullable String... neighboringContentUrls) {
        // Both fields change under one lock. setContentUrl("u") passes an empty varargs array, so
        // neighboringContentUrls becomes null. setContentUrl("u", "a", "b") stores [a, b], and an
        // explicit null array also stores null. Passing null for contentUrl clears it.
        this.contentUrl = contentUrl;
        // An empty or missing list is stored as null
        this.neighboringContentUrls = neighboringContentUrls != null && neighboringContentUrls.length > 0 ? Arrays.asList(neighboringContentUrls) : null;
    }

    public void setPaintOverBlockedTouchBorders(boolean b) {
        paintOverBlockedTouchBorders.set(b);
    }

    /**
     * Null is accepted and clears the stored rewarded model.
     */
    public void setRewardedAd(@Nullable FAdsAdMobPreloading rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    public void setBlockBannerTouchesAllNetworks(boolean b) {
        blockBannerTouchesAllNetworks.set(b);
    }

    /**
     * Null is accepted and clears the stored banner model.
     */
    public void setBannerAd(@Nullable FAdsBannerManualDelaysModel bannerAd) {
        this.bannerAd = bannerAd;
    }

    /**
     * Null is accepted and clears the stored interstitial model.
     */
    public void setInterstitialAd(@Nullable FAdsAdMobPreloading interstitialAd) {
        this.interstitialAd = interstitialAd;
    }
}
