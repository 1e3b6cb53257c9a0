/*
 * Holds the runtime configuration for an ad-mediation layer that serves banner, interstitial and
 * rewarded ads. The configuration covers ad unit ids, delays, waterfall and request timing values,
 * reporting thresholds and steps, per-network bidder maps, expiry lists, touch-blocking sizes and
 * many feature flags. Configuration code writes values through the setter-style methods and ad
 * code reads them through the getters. Most methods store or return one field; the exceptions are
 * the bidder merge methods, the three segmentation setters (which also raise an enabled flag) and
 * the two methods that forward to the shared NetworkParamValueMapper. State is held three ways:
 * through the instance monitor (the main ad unit ids and the banner size), in atomics (most flags
 * and sizes), and in plain fields (the rest). Collections and arrays are stored and returned by
 * reference, so a caller that mutates one changes this object's state.
 */
package com.almedex.applovinmax;

import androidx.annotation.NonNull;

import com.almedex.applovinmax.mibefen.data.FAdsMibeFenDataModel;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerSize;
import com.almedex.applovinmax.banner.data.FAdsClickTreatmentModel;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder;
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialFloorOptimizationModel;
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialPlacementsDelaysModel;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.networks.bidmachine.DalvaVelConfig;
import com.almedex.applovinmax.segmentation.byadunit.FadsWaterfallSegmentationByAdUnit;
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams;
import com.almedex.applovinmax.usecases.expired.NetworkExpired;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Every field starts with a usable value or null, so a getter called before configuration returns
 * that default rather than failing. The nullable lists, models and arrays stay null until their
 * setter runs.
 */
public class FAdsParams {

    /**
     * Package-visible defaults used by the field initializers below; subclasses and same-package
     * code can read them directly.
     */
    protected static final long DEFAULT_VALUE_ZERO = 0;
    /**
     * Seeds bannerDelayLoad with 5000, and the next constant seeds bannerShowTime with 15000.
     * Setters overwrite both with no bounds check, so zero or negative values pass through
     * unchanged.
     */
    protected static final long BANNER_DELAY_LOAD_DEFAULT = 5000;
    protected static final long BANNER_SHOW_TIME_DEFAULT = 15000;
    /**
     * Both the rewarded delay and the interstitial delay start at 1000, through delayRewarded and
     * delayInterstitial.
     */
    protected static final long REWARDED_DElAY_DEFAULT = 1000;
    protected static final long INTERSTITIAL_DElAY_DEFAULT = 1000;
    /**
     * Value 0; besides its name, it is the initial value of backgroundColorForBanner, so
     * getFadsApplyBannerBackground returns 0 until fadsApplyBannerBackground is called.
     */
    public static final int DISABLED_CLICK_BANNER_SIZE = 0;

    /**
     * The three primary ad unit ids start as empty strings rather than null, so their getters
     * return null only if a setter stored null. They are read and written only through
     * synchronized accessors.
     */
    private String adUnitBanner = "";
    private String adUnitInterstitial = "";
    private String adUnitRewarded = "";
    /**
     * The secondary unit ids are annotated nullable but also start empty. Their getters and
     * setters do not take the instance monitor, unlike those of the three ids above.
     */
    @Nullable
    private String adUnitInterstitialExtra = "";

    @Nullable
    private String adUnitInterstitialFast = "";

    @Nullable
    private String adUnitRewardedExtra = "";


    /**
     * Starts empty; setUpPubmaticAppStoreUrl accepts null, and getPubmaticAppStoreUrl then returns
     * it.
     */
    private String pubmaticAppStoreUrl = "";

    /**
     * These fields are package-private, so code in the same package can read or write them without
     * the accessors. The setters store any long, including zero or negative.
     */
    long delayInterstitial = INTERSTITIAL_DElAY_DEFAULT;
    long delayRewarded = REWARDED_DElAY_DEFAULT;
    long bannerDelayLoad = BANNER_DELAY_LOAD_DEFAULT;
    long bannerShowTime = BANNER_SHOW_TIME_DEFAULT;
    /**
     * Plain boolean, false until setBannerShowTimeExt; it is independent of bannerShowTime.
     */
    boolean bannerShowTimeExt = false;

    /**
     * Created eagerly and not reassigned by any method of this class, so getFadsAmazonParams
     * returns this same non-null instance and callers configure it in place.
     */
    @NonNull
    FadsAmazonParams fadsAmazonParams = new FadsAmazonParams();
    /**
     * Waterfall timing values per format, 0 until their setters run; this class only stores and
     * returns them.
     */
    float bannerLongWaterfall = 0.f;
    float interstitialLongWaterfall = 0.f;
    float rewardedLongWaterfall = 0.f;

    /**
     * Request timing values per format, also 0 until set and passed through unchanged.
     */
    float bannerLongRequest = 0.f;
    float interstitialLongRequest = 0.f;
    float rewardedLongRequest = 0.f;

    /**
     * Accessed only through the synchronized getfAdsBannerSize and setFAdsBannerSize; null until a
     * size is set.
     */
    @Nullable
    private FAdsBannerSize fAdsBannerSize;
    /**
     * init is a plain flag written by setInit; isTablet is an AtomicBoolean that starts false, is
     * written by setTablet and is printed by toString as true or false.
     */
    boolean init;
    AtomicBoolean isTablet = new AtomicBoolean();

    boolean log;

    /**
     * Two independent CCPA flags, both false until set; nothing here links one to the other.
     */
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;

    /**
     * Null until their setters run. Each getter returns the very array that was passed in, so
     * callers must check for null before indexing, and any edit to its elements shows up here.
     */
    long[] bannerRequestDelay = null;
    long[] interstitialRequestDelay = null;
    long[] rewardedRequestDelay = null;

    /**
     * Each outer key maps to an inner map of string pairs. The add methods merge in new outer
     * keys, and a repeated outer key replaces the whole inner map rather than merging its entries.
     */
    private HashMap<String, HashMap<String, String>> bannerBidders = new HashMap<>();
    private HashMap<String, HashMap<String, String>> interstitialBidders = new HashMap<>();
    private HashMap<String, HashMap<String, String>> rewardedBidders = new HashMap<>();

    /**
     * Null until fadsSetUserId stores a value; toString prints it.
     */
    @Nullable
    private String userId;
    boolean hardwareAcceleration = false;

    /**
     * Each threshold and step is -1 until its setter runs, so a getter that returns -1 means the
     * value was never configured or was explicitly set to -1.
     */
    private double ltvThreshold = -1;
    private double ltvStep = -1;
    private double ltv2Threshold = -1;
    private double ltv2Step = -1;

    /**
     * Adjust and interstitial reporting values follow the same -1 starting rule as the LTV values
     * above.
     */
    private double adjustThreshold = -1;
    private double adjustStep = -1;
    private double interstitialReportingThreshold = -1;
    /**
     * Null until setUpTestDeviceAdvertisingId runs.
     */
    @Nullable
    private String testDeviceAdvertisingId;
    /**
     * Single-view banner and creative debugger both default to true; the mediation debugger flag
     * below defaults to false.
     */
    private boolean isSingleViewBanner = true;
    private boolean isCreativeDebuggerEnabled = true;

    private boolean isShowMediationDebugger = false;

    /**
     * Plain per-format revenue-paid event flags and the assert flag, all false until their setters
     * run.
     */
    private boolean isEventRevenuePaidBanner = false;
    private boolean isEventRevenuePaidInterstitial = false;
    private boolean isEventRevenuePaidRewarded = false;
    private boolean isEventAssert = false;

    /**
     * Starts empty. It is written under the monitor by setUpTestModeNetworkIs and read by
     * getTestModeNetworkIs without it.
     */
    private String testModeNetworkIs = "";

    /**
     * Two independent adaptive-banner switches, both starting true. One is set by
     * setFAdsEnableAdaptiveBanner and the other by setIsFAdsEnableAdaptiveBannerFromClient.
     * Nothing here combines them, so a reader that needs both must check each one.
     */
    private final AtomicBoolean isFAdsEnableAdaptiveBanner = new AtomicBoolean(true);

    private final AtomicBoolean isFAdsEnableAdaptiveBannerByClient = new AtomicBoolean(true);

    /**
     * False until setShouldRewardFallback; read with isShouldRewardFallback.
     */
    private final AtomicBoolean isShouldRewardFallback = new AtomicBoolean(false);

    /**
     * All six start false. The banner, inter and reward flags use set/getIs accessors, while the
     * inter fast, inter extra and rewarded extra flags are written by void methods with an is
     * prefix and read through methods ending in Enabled.
     */
    private final AtomicBoolean isSequentialLoadingBanner = new AtomicBoolean(false);//Sequential loading config parameter
    private final AtomicBoolean isSequentialLoadingInter = new AtomicBoolean(false);//Sequential loading config parameter
    private final AtomicBoolean isSequentialLoadingInterFastWF = new AtomicBoolean(false);//Sequential loading config parameter
    private final AtomicBoolean isSequentialLoadingInterExtraWF = new AtomicBoolean(false);//Sequential loading config parameter

    private final AtomicBoolean isSequentialLoadingReward = new AtomicBoolean(false);//Sequential loading config parameter
    private final AtomicBoolean isSequentialLoadingRewardedExtraWF = new AtomicBoolean(false);//Sequential loading config parameter

    /**
     * Selective init starts off and custom ad impressions start on.
     */
    private final AtomicBoolean isSelectiveInitEnabled = new AtomicBoolean(false);
    private final AtomicBoolean isCustomAdImpressionEnabled = new AtomicBoolean(true);

    /**
     * The on/off switches for LTV, LTV2 and Adjust reporting all start false; they are stored
     * apart from the threshold and step values above.
     */
    private final AtomicBoolean isLtvReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean isLtv2ReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean isAdjustReportingEnabled = new AtomicBoolean();

    /**
     * Banner background value, 0 at start; stored and returned as given.
     */
    private final AtomicInteger backgroundColorForBanner = new AtomicInteger(DISABLED_CLICK_BANNER_SIZE);

    /**
     * One segmentation holder shared by all three formats; the three segmentation setters pass it
     * their per-format list.
     */
    private final FadsWaterfallSegmentationByAdUnit fadsSegmentationByAdUnit
            = new FadsWaterfallSegmentationByAdUnit();
    //to don't calculate each time when we need segmentation, use this flags.
    private final AtomicBoolean isSegmentationByAdUnitBannerEnabled = new AtomicBoolean(false);
    /**
     * Each of these three flags mirrors whether the last list passed to its segmentation setter
     * was non-null.
     */
    private final AtomicBoolean isSegmentationByAdUnitInterstitialEnabled = new AtomicBoolean(false);
    private final AtomicBoolean isSegmentationByAdUnitRewardedEnabled = new AtomicBoolean(false);

    /**
     * Default 20 sec
     */
    private final AtomicInteger mediationTimeOutPauseBeforeShow = new AtomicInteger(FadsApplovinNetworkKt.MEDIATION_DEBUGGER_PAUSE);

    /**
     * Per-format start delays after initialization, all 0 until set.
     */
    private final AtomicLong delayStartAfterInitializationBanner = new AtomicLong(0);
    private final AtomicLong delayStartAfterInitializationInterstitial = new AtomicLong(0);
    private final AtomicLong delayStartAfterInitializationRewarded = new AtomicLong(0);

    /**
     * Test switches that start off; the setters for them are final.
     */
    private final AtomicBoolean isInterstitialTestOptionFailToPlayEnabled = new AtomicBoolean();
    private final AtomicBoolean isInterstitialTestOptionFailToShowEnabled = new AtomicBoolean();

    private final AtomicBoolean isRewardedTestOptionFailToPlayEnabled = new AtomicBoolean();
    private final AtomicBoolean isRewardedTestOptionFailToShowEnabled = new AtomicBoolean();

    /**
     * Starts empty; setHashConfig accepts null.
     */
    @Nullable
    private String hashConfig = "";
    /**
     * Null until setPlacementsDelayInterstitial; the getter is not annotated nullable but returns
     * null before then.
     */
    @Nullable
    private List<FAdsInterstitialPlacementsDelaysModel> fAdsInterstitialPlacementsDelaysModelList;
    /**
     * Null until setDalvaVelConfig runs.
     */
    @Nullable
    private DalvaVelConfig dalvaVelConfig;

    /**
     * Price-comparison and launch-on-start switches, all false until their setUP… setters run.
     */
    private final AtomicBoolean isNeedSkipRealPriceForInterstitialExtraCompare = new AtomicBoolean();
    private final AtomicBoolean isNeedSkipRealPriceForInterstitialFastWFCompare = new AtomicBoolean();
    private final AtomicBoolean isNeedSkipRealPriceForRewardedExtraCompare = new AtomicBoolean();
    private final AtomicBoolean isNeedLaunchOnStartInterstitialExtraWF = new AtomicBoolean();
    private final AtomicBoolean isNeedLaunchOnStartRewardedExtraWF = new AtomicBoolean();
    /**
     * Null until setUpFAdsMibeFenDataModel runs.
     */
    @Nullable
    private FAdsMibeFenDataModel fAdsMibeFenDataModel;
    /**
     * Null until setUpFAdsClickTreatmentModel runs; getFAdsClickTreatmentModel is not annotated
     * nullable but can return null.
     */
    @Nullable
    private FAdsClickTreatmentModel fAdsClickTreatmentModel;
    /**
     * The four edge sizes start at 0 and are independent. Their setters store any int, including
     * negative, and the getters return exactly what was set.
     */
    private final AtomicInteger blockBannerTouchesRightSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesLeftSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesTopSize = new AtomicInteger();
    private final AtomicInteger blockBannerTouchesBottomSize = new AtomicInteger();
    /**
     * Border-painting and all-network switches, both false. Their setters are the void methods
     * named after the fields, and their getters are final.
     */
    private final AtomicBoolean isNeedPaintOverBordersForBlockedBannerTouchesSize = new AtomicBoolean();
    private final AtomicBoolean isNeedEnabledBlockBannerTouchForAllNetwork = new AtomicBoolean();
    /**
     * Null until setUpListOfBlockedRectangleCoordinatesForBanner stores the caller's list.
     */
    @Nullable
    private CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> fAdsBannerBlockedZonesHolders = null;
    /**
     * Null until setUpFAdsBannerManualDelaysModel, which also accepts null to clear it.
     */
    @Nullable
    private FAdsBannerManualDelaysModel fAdsBannerManualDelaysModel = null;

    /**
     * False until setUpIsNeedCheckConnectionBeforeStartWF runs.
     */
    private final AtomicBoolean isNeedCheckConnectionBeforeStartWF = new AtomicBoolean();

    /**
     * Of this group, only the Adjust-events and network-name-mapping flags start true; all the
     * others start false.
     */
    private final AtomicBoolean isImmediatelyEvents = new AtomicBoolean();
    private final AtomicBoolean isImmediatelyAdjustEvents = new AtomicBoolean(true);
    private final AtomicBoolean isMappingNetworkNames = new AtomicBoolean(true);
    private final AtomicBoolean isDisableAutoRetries = new AtomicBoolean(false);
    private final AtomicBoolean isClickResumeTimeHandler = new AtomicBoolean();
    private final AtomicBoolean isEventBannerExpanded = new AtomicBoolean();
    private final AtomicBoolean isEventRequestStarted = new AtomicBoolean();
    private final AtomicBoolean isEventExpiredAdEnabled = new AtomicBoolean();
    private final AtomicBoolean isExpiredChangeShowEvent = new AtomicBoolean();

    /**
     * All six lists stay null until their setUpArrayOf… setter runs, so readers must handle null.
     */
    @Nullable
    private CopyOnWriteArrayList<FAdsBannerExtraWFModel> arrayOfFAdsBannerExtraWFModel = null;
    @Nullable
    private CopyOnWriteArrayList<NetworkExpired> arrayOfNetworkExpiredInterstitial = null;
    @Nullable
    private CopyOnWriteArrayList<NetworkExpired> arrayOfNetworkExpiredInterstitialExtra = null;
    @Nullable
    private CopyOnWriteArrayList<NetworkExpired> arrayOfNetworkExpiredInterstitialFast = null;
    @Nullable
    private CopyOnWriteArrayList<NetworkExpired> arrayOfNetworkExpiredRewarded = null;
    @Nullable
    private CopyOnWriteArrayList<NetworkExpired> arrayOfNetworkExpiredRewardedExtra = null;

    /**
     * Direct-sold revenue switches, false until their setUP… setters run.
     */
    private final AtomicBoolean isSkipDirectSoldRevenueForInterstitialFastWF = new AtomicBoolean();
    private final AtomicBoolean isSkipDirectSoldRevenueForInterstitialWF = new AtomicBoolean();
    private final AtomicBoolean isSkipDirectSoldRevenueForRewardedWF = new AtomicBoolean();
    /**
     * Blank final assigned in the initializer block below; Java requires it to be assigned exactly
     * once before construction finishes.
     */
    private final AtomicBoolean isAudioMuted;

    {
        // Instance initializers run in textual order with the field initializers on every
        // construction, so audio starts muted until setUpIsAudioMuted changes it.
        isAudioMuted = new AtomicBoolean();
        isAudioMuted.set(true);
    }

    /**
     * False until setUPisNeedShowInterWheRewardedOnFail; read with the final getter
     * getIsNeedShowInterWheRewardedOnFail.
     */
    private final AtomicBoolean isNeedShowInterWheRewardedOnFail = new AtomicBoolean();
    /**
     * Null until setFAdsInterstitialFloorOptimizationModel runs.
     */
    @Nullable
    private FAdsInterstitialFloorOptimizationModel fAdsInterstitialFloorOptimizationModel;
    private final AtomicBoolean isRewardedOnFail = new AtomicBoolean();

    /**
     * Merges through HashMap.putAll: a null argument throws NullPointerException, an empty map
     * changes nothing, and a key that is already present gets the new inner map. For example,
     * existing {A:{x:1}} plus {A:{y:2}, B:{}} gives {A:{y:2}, B:{}}. Inner maps are kept by
     * reference.
     */
    public void addBannerBidders(HashMap<String, HashMap<String, String>> newBidders) {
        bannerBidders.putAll(newBidders);
    }

    /**
     * Same merge rules as addBannerBidders, applied to the interstitial map.
     */
    public void addInterstitialBidders(HashMap<String, HashMap<String, String>> newBidders) {
        interstitialBidders.putAll(newBidders);
    }

    /**
     * Same merge rules as addBannerBidders, applied to the rewarded map.
     */
    public void addRewardedBidders(HashMap<String, HashMap<String, String>> newBidders) {
        rewardedBidders.putAll(newBidders);
    }

    /**
     * Stores the value as given, with no range check; 0 is also the starting value.
     */
    public void fadsApplyBannerBackground(int _backgroundColorForBanner) {
        backgroundColorForBanner.set(_backgroundColorForBanner);
    }

    /**
     * Writes under the instance monitor and accepts null, which getUserIdFromClient then returns.
     */
    public synchronized void fadsSetUserId(@Nullable String userId) {
        this.userId = userId;
    }

    /**
     * The banner, interstitial and rewarded id accessors all lock this instance, so a reader sees
     * the latest value stored by the matching setter.
     */
    public synchronized String getAdUnitBanner() {
        return adUnitBanner;
    }

    public synchronized String getAdUnitInterstitial() {
        return adUnitInterstitial;
    }

    /**
     * Returns the empty default until setupAdUnitInterstitialExtra runs, and null if null was
     * stored.
     */
    @Nullable
    public String getAdUnitInterstitialExtra() {
        return adUnitInterstitialExtra;
    }

    /**
     * Reads the field written by setupAdUnitInterstitialFast; the getter name ends in FastWF and
     * the setter name does not.
     */
    @Nullable
    public String getAdUnitInterstitialFastWF() {
        return adUnitInterstitialFast;
    }

    public synchronized String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    /**
     * Returns the empty default until setupAdUnitRewardedExtra runs.
     */
    @Nullable
    public String getAdUnitRewardedExtra() {
        return adUnitRewardedExtra;
    }

    /**
     * Returns -1 until setAdjustStep runs.
     */
    public double getAdjustStep() {
        return adjustStep;
    }

    /**
     * Returns -1 until setAdjustThreshold runs.
     */
    public double getAdjustThreshold() {
        return adjustThreshold;
    }

    /**
     * Returns the list stored by setUpArrayOfBannerExtraWf, or null; the getter name says Model
     * and the setter says Wf.
     */
    @Nullable
    public CopyOnWriteArrayList<FAdsBannerExtraWFModel> getArrayOfFAdsBannerExtraModel() {
        return arrayOfFAdsBannerExtraWFModel;
    }

    /**
     * Each of these five getters returns the list from its setUpArrayOfNetworkExpired…
     * counterpart, or null. CopyOnWriteArrayList lets callers iterate while another thread adds,
     * and each iterator sees a snapshot.
     */
    @Nullable
    public CopyOnWriteArrayList<NetworkExpired> getArrayOfNetworkExpiredInterstitial() {
        return arrayOfNetworkExpiredInterstitial;
    }

    @Nullable
    public CopyOnWriteArrayList<NetworkExpired> getArrayOfNetworkExpiredInterstitialExtra() {
        return arrayOfNetworkExpiredInterstitialExtra;
    }

    @Nullable
    public CopyOnWriteArrayList<NetworkExpired> getArrayOfNetworkExpiredInterstitialFast() {
        return arrayOfNetworkExpiredInterstitialFast;
    }

    @Nullable
    public CopyOnWriteArrayList<NetworkExpired> getArrayOfNetworkExpiredRewarded() {
        return arrayOfNetworkExpiredRewarded;
    }

    @Nullable
    public CopyOnWriteArrayList<NetworkExpired> getArrayOfNetworkExpiredRewardedExtra() {
        return arrayOfNetworkExpiredRewardedExtra;
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller alter what later
     * readers see.
     */
    public HashMap<String, HashMap<String, String>> getBannerBidders() {
        return bannerBidders;
    }

    /**
     * Returns 5000 until setBannerDelayLoad runs.
     */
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
     * Returns null before setBannerRequestDelay; after that, the same array instance.
     */
    public long[] getBannerRequestDelay() {
        return bannerRequestDelay;
    }

    /**
     * Returns 15000 until setBannerShowTime runs.
     */
    public long getBannerShowTime() {
        return bannerShowTime;
    }

    /**
     * Returns 0 until setUpBlockBannerTouchesBottomSize runs; the other three edges are read the
     * same way.
     */
    public int getBlockBannerTouchesBottomSize() {
        return blockBannerTouchesBottomSize.get();
    }

    public int getBlockBannerTouchesLeftSize() {
        return blockBannerTouchesLeftSize.get();
    }

    public int getBlockBannerTouchesRightSize() {
        return blockBannerTouchesRightSize.get();
    }

    public int getBlockBannerTouchesTopSize() {
        return blockBannerTouchesTopSize.get();
    }

    /**
     * True by default; setCreativeDebuggerEnabled changes it.
     */
    public boolean getCreativeDebuggerEnabled() {
        return isCreativeDebuggerEnabled;
    }

    /**
     * Returns 1000 until setDelayInterstitial runs.
     */
    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    /**
     * Each of the three start-delay getters returns 0 until its setter runs.
     */
    public long getDelayStartAfterInitializationBanner() {
        return delayStartAfterInitializationBanner.get();
    }

    public long getDelayStartAfterInitializationInterstitial() {
        return delayStartAfterInitializationInterstitial.get();
    }

    public long getDelayStartAfterInitializationRewarded() {
        return delayStartAfterInitializationRewarded.get();
    }

    /**
     * Null until the blocked-rectangle setter stores a list.
     */
    @Nullable
    public CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> getFAdsBannerBlockedZonesHolders() {
        return fAdsBannerBlockedZonesHolders;
    }

    @Nullable
    public FAdsBannerManualDelaysModel getFAdsBannerManualDelaysModel() {
        return fAdsBannerManualDelaysModel;
    }

    /**
     * Can return null before configuration even though it carries no nullable annotation.
     */
    public FAdsClickTreatmentModel getFAdsClickTreatmentModel() {
        return fAdsClickTreatmentModel;
    }

    /**
     * Return struct with amazon params
     */
    @NonNull
    public FadsAmazonParams getFadsAmazonParams() {
        // Returns the instance created at field initialization.
        return fadsAmazonParams;
    }

    /**
     * Reads the value stored by fadsApplyBannerBackground, or 0.
     */
    public int getFadsApplyBannerBackground() {
        return backgroundColorForBanner.get();
    }

    /**
     * Returns the shared holder. Whether its per-format data is in use is tracked separately by
     * the getIsSegmentationByAdUnit…Enabled flags.
     */
    public FadsWaterfallSegmentationByAdUnit getFadsSegmentationByAdUnit() {
        return fadsSegmentationByAdUnit;
    }

    /**
     * Returns the empty default until setHashConfig runs.
     */
    @Nullable
    public String getHashConfig() {
        return hashConfig;
    }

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

    /**
     * Null until setInterstitialRequestDelay runs; otherwise the caller's array.
     */
    public long[] getInterstitialRequestDelay() {
        return interstitialRequestDelay;
    }

    public boolean getIsAdjustReportingEnabled() {
        return isAdjustReportingEnabled.get();
    }

    /**
     * True by default, because of the initializer block.
     */
    public boolean getIsAudioMuted() {
        return isAudioMuted.get();
    }

    public boolean getIsClickResumeTimeHandler() {
        return isClickResumeTimeHandler.get();
    }

    /**
     * True by default; setIsCustomAdImpressionEnabled changes it.
     */
    public boolean getIsCustomAdImpressionEnabled() {
        return isCustomAdImpressionEnabled.get();
    }

    /**
     * False by default; written by setUIsDisableAutoRetries.
     */
    public boolean getIsDisableAutoRetries() {
        return isDisableAutoRetries.get();
    }

    public boolean getIsEventBannerExpanded() {
        return isEventBannerExpanded.get();
    }

    public boolean getIsEventExpiredAdEnabled() {
        return isEventExpiredAdEnabled.get();
    }

    public boolean getIsEventRequestStarted() {
        return isEventRequestStarted.get();
    }

    public boolean getIsExpiredChangeShowEvent() {
        return isExpiredChangeShowEvent.get();
    }

    /**
     * Reads the by-client switch, which starts true; it is separate from
     * isFAdsEnableAdaptiveBanner.
     */
    public boolean getIsFAdsEnableAdaptiveBannerByClient() {
        return isFAdsEnableAdaptiveBannerByClient.get();
    }

    /**
     * True by default, unlike getIsImmediatelyEvents, which starts false.
     */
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

    /**
     * Reflects only this object's flag. setUpIsMappingNetworkNames also pushes the value to
     * NetworkParamValueMapper, but that mapper is not read back here.
     */
    public boolean getIsMappingNetworkNames() {
        return isMappingNetworkNames.get();
    }

    public boolean getIsNeedCheckConnectionBeforeStartWF() {
        return isNeedCheckConnectionBeforeStartWF.get();
    }

    /**
     * Declared final, so subclasses cannot override it. The matching setter is the void method
     * isNeedEnabledBlockBannerTouchForAllNetwork(boolean).
     */
    public final boolean getIsNeedEnabledBlockBannerTouchForAllNetwork() {
        return isNeedEnabledBlockBannerTouchForAllNetwork.get();
    }

    public boolean getIsNeedLaunchOnStartInterstitialExtraWF() {
        return isNeedLaunchOnStartInterstitialExtraWF.get();
    }

    public boolean getIsNeedLaunchOnStartRewardedExtraWF() {
        return isNeedLaunchOnStartRewardedExtraWF.get();
    }

    /**
     * Final getter; its setter is the void method
     * isNeedPaintOverBordersForBlockedBannerTouchesSize(boolean).
     */
    public final boolean getIsNeedPaintOverBordersForBlockedBannerTouchesSize() {
        return isNeedPaintOverBordersForBlockedBannerTouchesSize.get();
    }

    /**
     * Final getter for the flag set by setUPisNeedShowInterWheRewardedOnFail.
     */
    public final boolean getIsNeedShowInterWheRewardedOnFail() {
        return isNeedShowInterWheRewardedOnFail.get();
    }

    public boolean getIsNeedSkipRealPriceForInterstitialExtraCompare() {
        return isNeedSkipRealPriceForInterstitialExtraCompare.get();
    }

    public boolean getIsNeedSkipRealPriceForInterstitialFastWFCompare() {
        return isNeedSkipRealPriceForInterstitialFastWFCompare.get();
    }

    public boolean getIsNeedSkipRealPriceForRewardedExtraCompare() {
        return isNeedSkipRealPriceForRewardedExtraCompare.get();
    }

    /**
     * Final getter for the flag set by setIsRewardedOnFail.
     */
    public final boolean getIsRewardedOnFail() {
        return isRewardedOnFail.get();
    }

    /**
     * True when the last list given to setFadsBannerSegmentationByAdUnit was non-null, even if
     * that list was empty.
     */
    public boolean getIsSegmentationByAdUnitBannerEnabled() {
        return isSegmentationByAdUnitBannerEnabled.get();
    }

    /**
     * True when the last list given to setFadsInterSegmentationByAdUnit was non-null.
     */
    public boolean getIsSegmentationByAdUnitInterstitialEnabled() {
        return isSegmentationByAdUnitInterstitialEnabled.get();
    }

    /**
     * True when the last list given to setFadsRwSegmentationByAdUnit was non-null.
     */
    public boolean getIsSegmentationByAdUnitRewardedEnabled() {
        return isSegmentationByAdUnitRewardedEnabled.get();
    }

    public boolean getIsSelectiveInitEnabled() {
        return isSelectiveInitEnabled.get();
    }

    public boolean getIsSequentialLoadingBanner() {
        return isSequentialLoadingBanner.get();
    }

    public boolean getIsSequentialLoadingInter() {
        return isSequentialLoadingInter.get();
    }

    public boolean getIsSequentialLoadingReward() {
        return isSequentialLoadingReward.get();
    }

    /**
     * Returns the list exactly as stored, or null until setPlacementsDelayInterstitial runs.
     */
    public List<FAdsInterstitialPlacementsDelaysModel> getListOfFAdsInterstitialPlacementsDelaysModels() {
        return fAdsInterstitialPlacementsDelaysModelList;
    }

    /**
     * Each of the four LTV getters returns -1 until its setter runs.
     */
    public double getLtv2Step() {
        return ltv2Step;
    }

    public double getLtv2Threshold() {
        return ltv2Threshold;
    }

    public double getLtvStep() {
        return ltvStep;
    }

    public double getLtvThreshold() {
        return ltvThreshold;
    }

    /**
     * Widens the stored int to long. Because the setter takes an int, values outside the int range
     * cannot be stored.
     */
    public long getMediationTimeOutPauseBeforeShowDebugger() {
        return this.mediationTimeOutPauseBeforeShow.get();
    }

    @Nullable
    public DalvaVelConfig getDalvaVelConfig() {
        return dalvaVelConfig;
    }

    @Nullable
    public String getPubmaticAppStoreUrl() {
        return pubmaticAppStoreUrl;
    }

    /**
     * Returns the live rewarded bidder map, not a copy.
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

    /**
     * Null until setUpTestDeviceAdvertisingId runs.
     */
    @Nullable
    public String getTestDeviceAdvertisingId() {
        return testDeviceAdvertisingId;
    }

    /**
     * Returns the empty default until setUpTestModeNetworkIs runs.
     */
    public String getTestModeNetworkIs() {
        return testModeNetworkIs;
    }

    /**
     * Returns the value from fadsSetUserId, or null before that call.
     */
    @Nullable
    public String getUserIdFromClient() {
        return userId;
    }

    @Nullable
    public FAdsMibeFenDataModel getfAdsMibeFenDataModel() {
        return fAdsMibeFenDataModel;
    }

    /**
     * Locks this instance, pairing with setFAdsBannerSize.
     */
    @Nullable
    public synchronized FAdsBannerSize getfAdsBannerSize() {
        return fAdsBannerSize;
    }

    /**
     * Null until setFAdsInterstitialFloorOptimizationModel runs.
     */
    public FAdsInterstitialFloorOptimizationModel getfAdsInterstitialFloorOptimizationModel() {
        return fAdsInterstitialFloorOptimizationModel;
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

    public boolean isEventRevenuePaidBanner() {
        return isEventRevenuePaidBanner;
    }

    public boolean isEventRevenuePaidInterstitial() {
        return isEventRevenuePaidInterstitial;
    }

    public boolean isEventRevenuePaidRewarded() {
        return isEventRevenuePaidRewarded;
    }

    /**
     * Reads the configuration switch, which starts true; the client switch is read by
     * getIsFAdsEnableAdaptiveBannerByClient.
     */
    public boolean isFAdsEnableAdaptiveBanner() {
        return isFAdsEnableAdaptiveBanner.get();
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public boolean isInit() {return init;}

    public boolean isInterstitialTestOptionFailToPlayEnabled() {
        return isInterstitialTestOptionFailToPlayEnabled.get();
    }

    public boolean isInterstitialTestOptionFailToShowEnabled() {
        return isInterstitialTestOptionFailToShowEnabled.get();
    }

    public boolean isLog() {return log;}

    /**
     * Despite the is prefix, this method writes the flag; read it back with
     * getIsNeedEnabledBlockBannerTouchForAllNetwork.
     */
    public void isNeedEnabledBlockBannerTouchForAllNetwork(boolean isNeedEnabledBlockBannerTouchForAllNetwork) {
        this.isNeedEnabledBlockBannerTouchForAllNetwork.set(isNeedEnabledBlockBannerTouchForAllNetwork);
    }

    /**
     * Writes the border-painting flag, read by
     * getIsNeedPaintOverBordersForBlockedBannerTouchesSize.
     */
    public void isNeedPaintOverBordersForBlockedBannerTouchesSize(boolean isNeedPaintOverBordersForBlockedBannerTouchesSize) {
        this.isNeedPaintOverBordersForBlockedBannerTouchesSize.set(isNeedPaintOverBordersForBlockedBannerTouchesSize);
    }

    public boolean isRewardedTestOptionFailToPlayEnabled() {
        return isRewardedTestOptionFailToPlayEnabled.get();
    }

    public boolean isRewardedTestOptionFailToShowEnabled() {
        return isRewardedTestOptionFailToShowEnabled.get();
    }

    /**
     * A setter with an is prefix; isSequentialLoadingInterExtraWFEnabled reads the flag.
     */
    public void isSequentialLoadingInterExtraWF(boolean boo) {
        isSequentialLoadingInterExtraWF.set(boo);
    }

    public boolean isSequentialLoadingInterExtraWFEnabled() {
        return isSequentialLoadingInterExtraWF.get();
    }

    /**
     * A setter with an is prefix; isSequentialLoadingInterFastWFEnabled reads the flag.
     */
    public void isSequentialLoadingInterFastWF(boolean boo) {
        isSequentialLoadingInterFastWF.set(boo);
    }

    public boolean isSequentialLoadingInterFastWFEnabled() {
        return isSequentialLoadingInterFastWF.get();
    }

    public boolean isSequentialLoadingRewardExtraWFEnabled() {
        return isSequentialLoadingRewardedExtraWF.get();
    }

    /**
     * A setter with an is prefix; isSequentialLoadingRewardExtraWFEnabled reads the flag.
     */
    public void isSequentialLoadingRewardedExtraWF(boolean boo) {
        isSequentialLoadingRewardedExtraWF.set(boo);
    }

    public boolean isShouldRewardFallback() {
        return isShouldRewardFallback.get();
    }

    public boolean isShowMediationDebugger() {
        return isShowMediationDebugger;
    }

    public boolean isSingleViewBanner() {
        return isSingleViewBanner;
    }

    public boolean isSkipDirectSoldRevenueForInterstitialFastWF() {
        return isSkipDirectSoldRevenueForInterstitialFastWF.get();
    }

    public boolean isSkipDirectSoldRevenueForInterstitialWF() {
        return isSkipDirectSoldRevenueForInterstitialWF.get();
    }

    public boolean isSkipDirectSoldRevenueForRewardedWF() {
        return isSkipDirectSoldRevenueForRewardedWF.get();
    }

    /**
     * Reads the AtomicBoolean set by setTablet; false until then.
     */
    public boolean isTablet() {return isTablet.get();}

    /**
     * Synchronized setters for the three main ids; they accept any string, including empty or
     * null.
     */
    public synchronized void setAdUnitBanner(String adUnitBanner) {
        this.adUnitBanner = adUnitBanner;
    }

    public synchronized void setAdUnitInterstitial(String adUnitInterstitial) {
        this.adUnitInterstitial = adUnitInterstitial;
    }

    public synchronized void setAdUnitRewarded(String adUnitRewarded) {
        this.adUnitRewarded = adUnitRewarded;
    }

    /**
     * The threshold and step setters store any double, including -1, zero and NaN, without checks.
     */
    public void setAdjustStep(double adjustStep) {
        this.adjustStep = adjustStep;
    }

    public void setAdjustThreshold(double adjustThreshold) {
        this.adjustThreshold = adjustThreshold;
    }

    public void setBannerDelayLoad(long bannerDelayLoad) {
        this.bannerDelayLoad = bannerDelayLoad;
    }

    public void setBannerLongRequest(float bannerLongRequest) {
        this.bannerLongRequest = bannerLongRequest;
    }

    public void setBannerLongWaterfall(float bannerLongWaterfall) {
        this.bannerLongWaterfall = bannerLongWaterfall;
    }

    /**
     * Stores the caller's array by reference, so later edits the caller makes to it show through
     * getBannerRequestDelay.
     */
    public void setBannerRequestDelay(long[] bannerRequestDelay) {
        this.bannerRequestDelay = bannerRequestDelay;
    }

    public void setBannerShowTime(long bannerShowTime) {
        this.bannerShowTime = bannerShowTime;
    }

    public void setBannerShowTimeExt(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
    }

    public void setCcpaApply(boolean ccpaApply) {
        this.ccpaApply = ccpaApply;
    }

    public void setCcpaOptOut(boolean ccpaOptOut) {
        this.ccpaOptOut = ccpaOptOut;
    }

    public void setCreativeDebuggerEnabled(boolean creativeDebuggerEnabled) {
        isCreativeDebuggerEnabled = creativeDebuggerEnabled;
    }

    /**
     * Replaces the 1000 default; no check is applied to the value.
     */
    public void setDelayInterstitial(long delayInterstitial) {
        this.delayInterstitial = delayInterstitial;
    }

    public void setDelayRewarded(long delayRewarded) {this.delayRewarded = delayRewarded;}

    /**
     * The three start-delay setters store any long into their AtomicLong.
     */
    public void setDelayStartAfterInitializationBanner(long delayStartAfterInitialization) {
        this.delayStartAfterInitializationBanner.set(delayStartAfterInitialization);
    }

    public void setDelayStartAfterInitializationInterstitial(long delayStartAfterInitialization) {
        this.delayStartAfterInitializationInterstitial.set(delayStartAfterInitialization);
    }

    public void setDelayStartAfterInitializationRewarded(long delayStartAfterInitialization) {
        this.delayStartAfterInitializationRewarded.set(delayStartAfterInitialization);
    }

    public void setEventAssert(boolean eventAssert) {
        isEventAssert = eventAssert;
    }

    public void setEventRevenuePaidBanner(boolean eventRevenuePaidBanner) {
        isEventRevenuePaidBanner = eventRevenuePaidBanner;
    }

    public void setEventRevenuePaidInterstitial(boolean eventRevenuePaidInterstitial) {
        isEventRevenuePaidInterstitial = eventRevenuePaidInterstitial;
    }

    public void setEventRevenuePaidRewarded(boolean eventRevenuePaidRewarded) {
        isEventRevenuePaidRewarded = eventRevenuePaidRewarded;
    }

    /**
     * Locks this instance; passing null clears the size.
     */
    public synchronized void setFAdsBannerSize(@Nullable FAdsBannerSize fAdsBannerSize) {
        this.fAdsBannerSize = fAdsBannerSize;
    }

    public void setFAdsEnableAdaptiveBanner(boolean fAdsEnableAdaptiveBanner) {
        isFAdsEnableAdaptiveBanner.set(fAdsEnableAdaptiveBanner);
    }

    public void setFAdsInterstitialFloorOptimizationModel(FAdsInterstitialFloorOptimizationModel fAdsInterstitialFloorOptimizationModel) {
        this.fAdsInterstitialFloorOptimizationModel = fAdsInterstitialFloorOptimizationModel;
    }

    /**
     * Sets the enabled flag from whether the list is null, then hands the list to the shared
     * holder. Null disables the flag, while an empty list still enables it; for example, passing
     * new CopyOnWriteArrayList<>() leaves getIsSegmentationByAdUnitBannerEnabled() true.
     */
    public void setFadsBannerSegmentationByAdUnit(@Nullable CopyOnWriteArrayList<SegmentationByAdUnitParams> banner) {
        isSegmentationByAdUnitBannerEnabled.set(banner != null);
        fadsSegmentationByAdUnit.setBanner(banner);
    }

    /**
     * Same rule as the banner version: a non-null list, even an empty one, sets the interstitial
     * flag to true.
     */
    public void setFadsInterSegmentationByAdUnit(@Nullable CopyOnWriteArrayList<SegmentationByAdUnitParams> inter) {
        isSegmentationByAdUnitInterstitialEnabled.set(inter != null);
        fadsSegmentationByAdUnit.setInterstitial(inter);
    }

    /**
     * Same rule for rewarded: the flag becomes true exactly when rw is non-null.
     */
    public void setFadsRwSegmentationByAdUnit(@Nullable CopyOnWriteArrayList<SegmentationByAdUnitParams> rw) {
        isSegmentationByAdUnitRewardedEnabled.set(rw != null);
        fadsSegmentationByAdUnit.setRewarded(rw);
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    /**
     * Stores the value as given, including null, which getHashConfig then returns.
     */
    public void setHashConfig(String hashConfig_) {
        hashConfig = hashConfig_;
    }

    public void setInit(boolean init) {this.init = init;}

    public void setInterstitialLongRequest(float interstitialLongRequest) {
        this.interstitialLongRequest = interstitialLongRequest;
    }

    public void setInterstitialLongWaterfall(float interstitialLongWaterfall) {
        this.interstitialLongWaterfall = interstitialLongWaterfall;
    }

    public void setInterstitialReportingThreshold(double interstitialReportingThreshold) {
        this.interstitialReportingThreshold = interstitialReportingThreshold;
    }

    /**
     * Stores the caller's interstitial array by reference.
     */
    public void setInterstitialRequestDelay(long[] interstitialRequestDelay) {
        this.interstitialRequestDelay = interstitialRequestDelay;
    }

    public void setIsAdjustReportingEnabled(boolean soAdjustReportEnabled) {
        isAdjustReportingEnabled.set(soAdjustReportEnabled);
    }

    public void setIsCustomAdImpressionEnabled(boolean isCustomAdImpressionEnabled_) {
        isCustomAdImpressionEnabled.set(isCustomAdImpressionEnabled_);
    }

    /**
     * Sets the by-client adaptive switch; it is independent of setFAdsEnableAdaptiveBanner.
     */
    public void setIsFAdsEnableAdaptiveBannerFromClient(boolean isFAdsEnableAdaptiveBannerByClient_) {
        isFAdsEnableAdaptiveBannerByClient.set(isFAdsEnableAdaptiveBannerByClient_);
    }

    public void setIsLtv2ReportingEnabled(boolean isLtv2ReportingEnabled_) {
        isLtv2ReportingEnabled.set(isLtv2ReportingEnabled_);
    }

    public void setIsLtvReportingEnabled(boolean isLtvReportingEnabled_) {
        isLtvReportingEnabled.set(isLtvReportingEnabled_);
    }

    public void setIsRewardedOnFail(boolean isRewardedOnFail) {
        this.isRewardedOnFail.set(isRewardedOnFail);
    }

    public void setIsSelectiveInitEnabled(boolean isEnableSelectiveInit) {
        isSelectiveInitEnabled.set(isEnableSelectiveInit);
    }

    public void setLog(boolean log) {this.log = log;}

    public void setLtv2Step(double ltv2Step) {
        this.ltv2Step = ltv2Step;
    }

    public void setLtv2Threshold(double ltv2Threshold) {
        this.ltv2Threshold = ltv2Threshold;
    }

    public void setLtvStep(double ltvStep) {
        this.ltvStep = ltvStep;
    }

    public void setLtvThreshold(double ltvThreshold) {
        this.ltvThreshold = ltvThreshold;
    }

    /**
     * Stores nothing in this object; the map is handed straight to the NetworkParamValueMapper
     * singleton through setupExternalConfig, so it reaches every user of that mapper.
     */
    public void setMapNetworkNames(HashMap<String,String> mapNetworkNames) {
        NetworkParamValueMapper.INSTANCE.setupExternalConfig(mapNetworkNames);
    }

    /**
     * Stores the caller's list by reference; null is accepted.
     */
    public void setPlacementsDelayInterstitial(List<FAdsInterstitialPlacementsDelaysModel> placements) {
        fAdsInterstitialPlacementsDelaysModelList = placements;
    }

    public void setDalvaVelConfig(@Nullable DalvaVelConfig dalvaVelConfig) {
        this.dalvaVelConfig = dalvaVelConfig;
    }

    public void setRewardedLongRequest(float rewardedLongRequest) {
        this.rewardedLongRequest = rewardedLongRequest;
    }

    public void setRewardedLongWaterfall(float rewardedLongWaterfall) {
        this.rewardedLongWaterfall = rewardedLongWaterfall;
    }

    /**
     * Stores the caller's rewarded array by reference.
     */
    public void setRewardedRequestDelay(long[] rewardedRequestDelay) {
        this.rewardedRequestDelay = rewardedRequestDelay;
    }

    public void setSequentialLoadingBanner(boolean boo) {
        isSequentialLoadingBanner.set(boo);
    }

    public void setSequentialLoadingInter(boolean boo) {
        isSequentialLoadingInter.set(boo);
    }

    public void setSequentialLoadingReward(boolean boo) {
        isSequentialLoadingReward.set(boo);
    }

    public void setShouldRewardFallback(boolean boo) {
        isShouldRewardFallback.set(boo);
    }

    public void setShowMediationDebugger(boolean isShowMediationDebugger_) {
        isShowMediationDebugger = isShowMediationDebugger_;
    }

    public void setSingleViewBanner(boolean singleViewBanner) {
        isSingleViewBanner = singleViewBanner;
    }

    public void setTablet(boolean tablet) {
        this.isTablet.set(tablet);
    }

    /**
     * Sets the flag read by getIsDisableAutoRetries; it is false by default.
     */
    public void setUIsDisableAutoRetries(boolean isDisableAutoRetries_){
        isDisableAutoRetries.set(isDisableAutoRetries_);
    }

    /**
     * Each setUP… setter writes one atomic flag, read back through the getIsNeed… or isSkip…
     * getter with the matching name.
     */
    public void setUPIsLaunchOnStartInterstitialExtraWF(boolean isNeedLaunchOnStartInterstitialExtraWF_) {
        isNeedLaunchOnStartInterstitialExtraWF.set(isNeedLaunchOnStartInterstitialExtraWF_);
    }

    public void setUPIsLaunchOnStartRewardedExtraWF(boolean isNeedLaunchOnStartRewardedExtraWF_) {
        isNeedLaunchOnStartRewardedExtraWF.set(isNeedLaunchOnStartRewardedExtraWF_);
    }

    public void setUPIsNeedSkipRealPriceForInterstitialExtraCompare(boolean isNeedSkipRealPriceForInterstitialExtraCompare_) {
        isNeedSkipRealPriceForInterstitialExtraCompare.set(isNeedSkipRealPriceForInterstitialExtraCompare_);
    }

    public void setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(boolean isNeedSkipRealPriceForInterstitialFastWFCompare_) {
        isNeedSkipRealPriceForInterstitialFastWFCompare.set(isNeedSkipRealPriceForInterstitialFastWFCompare_);
    }

    public void setUPIsNeedSkipRealPriceForRewardedExtraCompare(boolean isNeedSkipRealPriceForRewardedExtraCompare_) {
        this.isNeedSkipRealPriceForRewardedExtraCompare.set(isNeedSkipRealPriceForRewardedExtraCompare_);
    }

    public void setUPIsSkipDirectSoldRevenueForInterstitialFastWF(boolean isSkipDirectSoldRevenueForInterstitialFastWF_) {
        isSkipDirectSoldRevenueForInterstitialFastWF.set(isSkipDirectSoldRevenueForInterstitialFastWF_);
    }

    public void setUPIsSkipDirectSoldRevenueForInterstitialWF(boolean isSkipDirectSoldRevenueForInterstitialWF_) {
        isSkipDirectSoldRevenueForInterstitialWF.set(isSkipDirectSoldRevenueForInterstitialWF_);
    }

    public void setUPIsSkipDirectSoldRevenueForRewardedWF(boolean isSkipDirectSoldRevenueForRewardedWF_) {
        isSkipDirectSoldRevenueForRewardedWF.set(isSkipDirectSoldRevenueForRewardedWF_);
    }

    public void setUPisNeedShowInterWheRewardedOnFail(boolean isNeedShowInterWheRewardedOnFail_) {
        isNeedShowInterWheRewardedOnFail.set(isNeedShowInterWheRewardedOnFail_);
    }

    /**
     * Stores the caller's list by reference; read back with getArrayOfFAdsBannerExtraModel.
     */
    public void setUpArrayOfBannerExtraWf(CopyOnWriteArrayList<FAdsBannerExtraWFModel> arrayOfFAdsBannerExtraWFModel) {
        this.arrayOfFAdsBannerExtraWFModel = arrayOfFAdsBannerExtraWFModel;
    }

    /**
     * Each of these five setters stores the caller's list by reference; null resets the getter to
     * null.
     */
    public void setUpArrayOfNetworkExpiredInterstitial(CopyOnWriteArrayList<NetworkExpired> arrayOfInterstitialNetworkExpired) {
        arrayOfNetworkExpiredInterstitial = arrayOfInterstitialNetworkExpired;
    }

    public void setUpArrayOfNetworkExpiredInterstitialExtra(CopyOnWriteArrayList<NetworkExpired> arrayOfInterstitialNetworkExpired) {
        arrayOfNetworkExpiredInterstitialExtra = arrayOfInterstitialNetworkExpired;
    }

    public void setUpArrayOfNetworkExpiredInterstitialFast(CopyOnWriteArrayList<NetworkExpired> arrayOfInterstitialNetworkExpired) {
        arrayOfNetworkExpiredInterstitialFast = arrayOfInterstitialNetworkExpired;
    }

    public void setUpArrayOfNetworkExpiredRewarded(CopyOnWriteArrayList<NetworkExpired> arrayOfRewardedNetworkExpired) {
        arrayOfNetworkExpiredRewarded = arrayOfRewardedNetworkExpired;
    }

    public void setUpArrayOfNetworkExpiredRewardedExtra(CopyOnWriteArrayList<NetworkExpired> arrayOfRewardedNetworkExpired) {
        arrayOfNetworkExpiredRewardedExtra = arrayOfRewardedNetworkExpired;
    }

    /**
     * The four edge setters store any int into their AtomicInteger, with no clamp.
     */
    public void setUpBlockBannerTouchesBottomSize(int blockBannerTouchesBottomSize_) {
        blockBannerTouchesBottomSize.set(blockBannerTouchesBottomSize_);
    }

    public void setUpBlockBannerTouchesLeftSize(int blockBannerTouchesLeftSize_) {
        blockBannerTouchesLeftSize.set(blockBannerTouchesLeftSize_);
    }

    public void setUpBlockBannerTouchesRightSize(int blockBannerTouchesRightSize_) {
        blockBannerTouchesRightSize.set(blockBannerTouchesRightSize_);
    }

    public void setUpBlockBannerTouchesTopSize(int blockBannerTouchesTopSize) {
        this.blockBannerTouchesTopSize.set(blockBannerTouchesTopSize);
    }

    /**
     * Stores the model as given; null is accepted even though the parameter is not annotated.
     */
    public void setUpFAdsMibeFenDataModel(FAdsMibeFenDataModel fAdsMibeFenDataModel) {
        this.fAdsMibeFenDataModel = fAdsMibeFenDataModel;
    }

    public void setUpFAdsBannerManualDelaysModel(@Nullable FAdsBannerManualDelaysModel fAdsBannerManualDelaysModel_) {
        fAdsBannerManualDelaysModel = fAdsBannerManualDelaysModel_;
    }

    public void setUpFAdsClickTreatmentModel(@Nullable FAdsClickTreatmentModel fAdsClickTreatmentModel_) {
        fAdsClickTreatmentModel = fAdsClickTreatmentModel_;
    }

    /**
     * Overrides the muted default of true set in the initializer block.
     */
    public void setUpIsAudioMuted(boolean isAudiomute_) {
        isAudioMuted.set(isAudiomute_);
    }

    public void setUpIsClickResumeTimeHandler(boolean isClickResumeTimeHandler_) {
        isClickResumeTimeHandler.set(isClickResumeTimeHandler_);
    }

    public void setUpIsEventBannerExpanded(boolean isEventBannerExpanded_) {
        isEventBannerExpanded.set(isEventBannerExpanded_);
    }

    public void setUpIsEventExpiredAdEnabled(boolean isEventExpiredAdEnabled_) {
        isEventExpiredAdEnabled.set(isEventExpiredAdEnabled_);
    }

    public void setUpIsEventRequestStarted(boolean isEventRequestStarted_) {
        isEventRequestStarted.set(isEventRequestStarted_);
    }

    public void setUpIsExpiredChangeShowEvent(boolean isExpiredChangeShowEvent_) {
        isExpiredChangeShowEvent.set(isExpiredChangeShowEvent_);
    }

    public void setUpIsImmediatelyAdjustEvents(boolean isImmediatelyAdjustEvents_) {
        isImmediatelyAdjustEvents.set(isImmediatelyAdjustEvents_);
    }

    public void setUpIsImmediatelyEvents(boolean isImmediatelyEvents_) {
        isImmediatelyEvents.set(isImmediatelyEvents_);
    }

    /**
     * Final setters for the test switches; subclasses cannot override them.
     */
    public final void setUpIsInterstitialTestOptionFailToPlayEnabled(boolean isInterstitialAMTestOptionFailToPlayEnabled) {
        this.isInterstitialTestOptionFailToPlayEnabled.set(isInterstitialAMTestOptionFailToPlayEnabled);
    }

    public final void setUpIsInterstitialTestOptionFailToShowEnabled(boolean isInterstitialAMTestOptionFailToShowEnabled) {
        this.isInterstitialTestOptionFailToShowEnabled.set(isInterstitialAMTestOptionFailToShowEnabled);
    }

    /**
     * Updates the local flag first and then the NetworkParamValueMapper singleton's feature
     * switch, so getIsMappingNetworkNames and the mapper's switch hold the same value after the
     * call.
     */
    public void setUpIsMappingNetworkNames(boolean  isMappingNetworkNames_) {
        isMappingNetworkNames.set(isMappingNetworkNames_);
        NetworkParamValueMapper.INSTANCE.setIsFeatureEnabled(isMappingNetworkNames_);
    }

    public void setUpIsNeedCheckConnectionBeforeStartWF(boolean isNeedCheckConnectionBeforeStartWF_) {
        isNeedCheckConnectionBeforeStartWF.set(isNeedCheckConnectionBeforeStartWF_);
    }

    public final void setUpIsRewardedTestOptionFailToPlayEnabled(boolean isRewardedAMTestOptionFailToPlayEnabled) {
        this.isRewardedTestOptionFailToPlayEnabled.set(isRewardedAMTestOptionFailToPlayEnabled);
    }

    public final void setUpIsRewardedTestOptionFailToShowEnabled(boolean isRewardedAMTestOptionFailToShowEnabled) {
        this.isRewardedTestOptionFailToShowEnabled.set(isRewardedAMTestOptionFailToShowEnabled);
    }

    /**
     * Stores the caller's list by reference under a different field name; read back with
     * getFAdsBannerBlockedZonesHolders.
     */
    public void setUpListOfBlockedRectangleCoordinatesForBanner(CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder> listOfBlockedRectangleCoordinatesForBanner) {
        fAdsBannerBlockedZonesHolders = listOfBlockedRectangleCoordinatesForBanner;
    }

    /**
     * Pause before showing the mediation debugger.
     */
    public void setUpMediationTimeOutPauseBeforeShowDebugger(int pause) {
        // Stores the int in the AtomicInteger; getMediationTimeOutPauseBeforeShowDebugger returns
        // it widened to long.
        mediationTimeOutPauseBeforeShow.set(pause);
    }

    /**
     * Accepts null, which replaces the empty default.
     */
    public void setUpPubmaticAppStoreUrl(@Nullable String pubmaticAppStoreUrl) {
        this.pubmaticAppStoreUrl = pubmaticAppStoreUrl;
    }

    public void setUpTestDeviceAdvertisingId(String testDeviceId) {
        testDeviceAdvertisingId = testDeviceId;
    }

    /**
     * Writes under the instance monitor; the matching getter does not lock.
     */
    public synchronized void setUpTestModeNetworkIs(String testModeNetworkIs_) {
        testModeNetworkIs = testModeNetworkIs_;
    }

    /**
     * Not synchronized; accepts null, which getAdUnitInterstitialExtra then returns.
     */
    public void setupAdUnitInterstitialExtra(String adUnitInterstitialExtra) {
        this.adUnitInterstitialExtra = adUnitInterstitialExtra;
    }

    /**
     * @param adUnitInterstitialFast Ad unit.
     */
    public void setupAdUnitInterstitialFast(String adUnitInterstitialFast) {
        this.adUnitInterstitialFast = adUnitInterstitialFast;
    }

    /**
     * Stores the rewarded extra id as given, replacing the empty default.
     */
    public void setupAdUnitRewardedExtra(String adUnitRewardedExtra) {
        this.adUnitRewardedExtra = adUnitRewardedExtra;
    }

    @Override
    public String toString() {
        // Builds a one-line summary of 25 fields with StringBuffer. The first four strings and
        // userId are quoted, null fields print as null, and isTablet prints through
        // AtomicBoolean.toString as true or false. The interstitial fast and rewarded extra ids,
        // the other atomics, the lists, the bidder maps and the models are left out, so this text
        // does not describe the whole configuration. adUnitInterstitialExtra is printed unquoted.
        return new StringBuffer("FAdsParams{")
                .append("adUnitBanner='")
                .append(adUnitBanner).append('\'')//1
                .append(", adUnitInterstitial='")
                .append(adUnitInterstitial).append('\'')//2
                .append(", adUnitRewarded='")
                .append(adUnitRewarded).append('\'')//3
                .append(", pubmaticAppStoreUrl='")
                .append(pubmaticAppStoreUrl).append('\'')//4
                .append(", delayInterstitial=")
                .append(delayInterstitial)//5
                .append(", delayRewarded=")
                .append(delayRewarded)//6
                .append(", bannerDelayLoad=")
                .append(bannerDelayLoad)//7
                .append(", bannerShowTime=")
                .append(bannerShowTime)//8
                .append(", bannerShowTimeExt=")
                .append(bannerShowTimeExt)//9

                .append(", bannerLongWaterfall=")
                .append(bannerLongWaterfall)//10
                .append(", interstitialLongWaterfall=")
                .append(interstitialLongWaterfall)//11
                .append(", rewardedLongWaterfall=")
                .append(rewardedLongWaterfall)//12
                .append(", bannerLongRequest=")
                .append(bannerLongRequest)//13
                .append(", interstitialLongRequest=")
                .append(interstitialLongRequest)//14
                .append(", rewardedLongRequest=")
                .append(rewardedLongRequest)//15

                .append(", fAdsBannerSize=")
                .append(fAdsBannerSize)//16
                .append(", init=")
                .append(init)//17
                .append(", isTablet=")
                .append(isTablet)//18
                .append(", log=")
                .append(log)//19
                .append(", ccpaOptOut=")
                .append(ccpaOptOut)//20
                .append(", ccpaApply=")
                .append(ccpaApply)//21
                .append(", userId='")
                .append(userId).append('\'')//22
                .append(", hardwareAcceleration=")
                .append(hardwareAcceleration)//23
                .append(", isSingleViewBanner=")
                .append(isSingleViewBanner)//24
                .append(", adUnitInterstitialExtra=")
                .append(adUnitInterstitialExtra)//25
                .append('}').toString();
    }
}
