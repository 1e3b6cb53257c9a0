/*
 * Wraps a MoPub interstitial that receives its own load, fail, show, click and dismiss callbacks,
 * and can first run an Amazon bid request whose keywords are attached to the MoPub request.
 * loadInterstitial checks the active and in-flight flags, applies any pending params, then goes
 * through amazonLoad or straight to internalLoad, which calls load(). The callbacks refill one
 * shared map for each analytics event and update the load and show flags. While active, a failure
 * retries after requestDelay's delay and a dismissal reloads after one second. show starts a
 * fail-to-show timer, and a protection timer resets every flag and reloads when a shown ad never
 * reports being closed.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.almedex.FAdsWaterfall;
import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.admobmediation.FAdsLineItemParser;
import com.almedex.admobmediation.FAdsLogger;
import com.almedex.admobmediation.FAdsRequestDelay;
import com.almedex.admobmediation.FAdsState;
import com.almedex.admobmediation.FadsCache;
import com.almedex.applovinmax.FAdsProtectionTimer;
import com.almedex.applovinmax.FadsFailToShowUseCase;
import com.almedex.applovinmax.FunctionCallback;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as its own listener, so every state change below is driven by the callbacks in
 * this class.
 */
class Interstitial extends MoPubInterstitial implements MoPubInterstitial.InterstitialAdListener {

    private Activity activity;
    /**
     * Filled by checkParams from the last ad response's base class name; stays empty until the
     * first callback that has a response.
     */
    private String network = "";
    private String lineItem = "";
    /**
     * One map reused by every event: each builder clears it first, and the same instance is handed
     * to listener.FAdsEvent every time.
     */
    private HashMap<String, String> map = new HashMap<>();
    private FAdsListener listener;
    private FAds.FAdsParams fAdsParams;
    /**
     * Pending parameters, applied only at the start of the next loadInterstitial so an ad that is
     * loading or showing keeps the unit it came from.
     */
    private FAds.FAdsParams newFAdsParams = null;
    private String adUnit;

    /**
     * Set only by onInterstitialLoaded, and cleared on show, failure, impression and dismissal;
     * isLoaded also checks isQueueRewardStatesBroken.
     */
    private boolean interstitialLoaded;
    private boolean isInterstitialStartLoad;
    /**
     * Gates loadInterstitial and the retry runnables, so nothing reloads while the app is in the
     * background or after destroy.
     */
    private boolean active;
    private long timeAmazonLoad = 0;
    /**
     * Makes the Amazon AdRegistration setup run once per instance, even though amazonLoad runs on
     * each eligible load.
     */
    private boolean isAmazonLoad = false;
    /**
     * Only the first load result, success or failure, is written to FAdsLogger.
     */
    private boolean firstAnswer = true;
    private String placement = null;
    private String analyticsTag = null;
    private Handler handler;
    private FAdsRequestDelay requestDelay;
    /**
     * Time of the last Amazon request, used by amazonLoad to space out requests; it starts at 0,
     * so the first request is not throttled.
     */
    private long prevLoadTime;
    /**
     * True while a retry runnable is pending; loadInterstitial returns early while it is set, so
     * no second load starts in that window.
     */
    private boolean isTimerRestartStarted;
    private long timeStampInterstitial;
    private boolean isShowCalled = false;
    private boolean isImpressionReceived = false;
    /**
     * Starts true because nothing has been shown yet; onInterstitialShown clears it and dismissal
     * or the protection timer sets it again.
     */
    private boolean isInterClosed = true;
    /**
     * When true, isLoaded reports false even if interstitialLoaded is set; internalLoad clears it
     * once a new load starts.
     */
    private boolean isQueueRewardStatesBroken = false;

    private final FAdsProtectionTimer fadsClosedStateManager;

    private final FadsFailToShowUseCase fadsFailToShowUseCase;

    public Interstitial(Activity activity, FAds.FAdsParams fAdsParams, FAdsListener fadsListener) {
        super(activity, fAdsParams.adUnitInterstitial);

        fadsClosedStateManager = new FAdsProtectionTimer(activity);

        this.fAdsParams = fAdsParams;
        this.requestDelay = new FAdsRequestDelay(15000L, fAdsParams.interstitialRequestDelay);
        this.adUnit = fAdsParams.adUnitInterstitial;
        this.activity = activity;
        this.listener = fadsListener;
        this.handler = new Handler(Looper.getMainLooper());
        this.fadsFailToShowUseCase = new FadsFailToShowUseCase(activity);
        this.setInterstitialAdListener(this);
        // If the app is already in the foreground, setActive schedules the first load one second
        // from now.
        this.setActive(SystemDeviceManager.isAppInForegroundMode());
    }


    void setQueueRewardStatesBroken(boolean isQueueRewardStatesBroken) {
        this.isQueueRewardStatesBroken = isQueueRewardStatesBroken;
    }

    public boolean isInterClosed() {
        return isInterClosed;
    }


    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAnalyticsTag(String tag) {
        this.analyticsTag = tag;
    }

    public void setFadsParamsUpdated(FAds.FAdsParams fAdsParams) {
        newFAdsParams = fAdsParams;
        FAdsUtils.writeLogs("interstitial setFadsParamsUpdated ok " + fAdsParams);
    }

    public void setInterImpressionReceived(boolean isImpressionReceived) {
        this.isImpressionReceived = isImpressionReceived;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAnalyticsTag() {
        return analyticsTag;
    }

    public boolean isShowCalled() {
        return isShowCalled;
    }

    /**
     * Setter named like the getter above; external callers use it to mark that a show is in
     * progress.
     */
    public void isShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    protected void loadInterstitial() {
        // In the background nothing loads; the next setActive(true) schedules the load again.
        if (!active) return;
        // A load or a pending retry is already underway, so a second request would overlap it.
        if (isInterstitialStartLoad || isTimerRestartStarted) {
            FAdsUtils.writeLogs("interstitial loading in process", map);
            FAdsUtils.writeLogs("interstitial state, isInterstitialStartLoad: " + isInterstitialStartLoad + ", isShowCalled: " + isShowCalled);
            return;
        } else {
            isInterstitialStartLoad = true;
        }

        // Swaps in pending params and points the MoPub base at the new ad unit; a fresh
        // FAdsRequestDelay also resets the retry delay for that unit.
        if (newFAdsParams != null) {
            fAdsParams = newFAdsParams;
            newFAdsParams = null;
            adUnit = fAdsParams.adUnitInterstitial;
            setAdUnitId(fAdsParams.adUnitInterstitial);
            requestDelay = new FAdsRequestDelay(15000L, fAdsParams.interstitialRequestDelay);
            FAdsUtils.writeLogs("interstitial updated fAdsParams ok: " + fAdsParams);
            FAdsUtils.writeLogs("interstitial a new adUnitInterstitial: " + fAdsParams.adUnitInterstitial);
        }

        // The Amazon step runs only when both the slot UUID and the app key are non-empty;
        // otherwise the MoPub request goes out without bid keywords.
        if (!fAdsParams.amazonInterstitialSlotUUID.isEmpty() && !fAdsParams.amazonAppKey.isEmpty()) {
            try {
                if (!isAmazonLoad) {
                    AdRegistration.getInstance(fAdsParams.amazonAppKey, activity);
                    AdRegistration.enableLogging(fAdsParams.amazonTest);
                    AdRegistration.enableTesting(fAdsParams.amazonTest);
                    AdRegistration.useGeoLocation(true);
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
                    isAmazonLoad = true;
                }
                amazonLoad();
            } catch (NoClassDefFoundError e) {
                FAdsUtils.writeLogs("Amazon Interstitial NoClassDefFoundError onError: " + e.getLocalizedMessage());
            } catch (Exception e) {
                FAdsUtils.writeLogs("Amazon  Interstitial onError: " + e.getLocalizedMessage());
            }
        } else {
            // Clears keywords left over from an earlier Amazon response, so a plain request does
            // not carry stale bid data.
            setKeywords(null);
            internalLoad();
        }
    }

    /**
     * Measures seconds since timeAmazonLoad; a response after 1500 ms puts "1.5" under time_1s,
     * and only the failure event is routed with the FIREBASE service tag.
     */
    private void calculateTime(boolean is_account_id) {
        float time_1s = (System.currentTimeMillis() - timeAmazonLoad) / 1000f;
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("time_1s", time_1s + "");
        if (listener != null) {
            if (is_account_id) {
                listener.FAdsEvent("ad_interstitial_amazon_success", map, null);
            } else {
                listener.FAdsEvent("ad_interstitial_amazon_failed", map, FAdsService.FIREBASE.toString());
            }
        }
    }

    private void amazonLoad() {
        // Throttles Amazon requests: with amazonLimitRequest at 30000 and the last request 10 s
        // ago, Amazon is skipped and MoPub loads without keywords.
        if (System.currentTimeMillis() - prevLoadTime < fAdsParams.amazonLimitRequest) {
            FAdsUtils.writeLogs("interstitial amazon loading skipped by timing.", null);
            setKeywords(null);
            internalLoad();
            return;
        } else {
            prevLoadTime = System.currentTimeMillis();
        }
        FAdsUtils.writeLogs("interstitial amazon requested", null);
        timeAmazonLoad = System.currentTimeMillis();
        JSONObject customTargeting = new JSONObject();
        try {
            // Fills aps_privacy from the CCPA flags: opt-out gives 1YY, applicable without opt-out
            // gives 1YN, and not applicable gives 1--.
            if (fAdsParams.ccpaApply) {
                if (fAdsParams.ccpaOptOut) {
                    customTargeting.put("aps_privacy", "1YY");
                } else {
                    customTargeting.put("aps_privacy", "1YN");
                }
            } else {
                customTargeting.put("aps_privacy", "1--");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        DTBAdSize interstitialAdSize;
        // A static slot uses the interstitial size; otherwise a video size of 320x480, or 768x1024
        // on tablets, is requested for the same slot.
        if (fAdsParams.amazonIsStatic) {
            interstitialAdSize = new DTBAdSize.DTBInterstitialAdSize(fAdsParams.amazonInterstitialSlotUUID);
        } else {
            int width = 320;
            int height = 480;
            if (fAdsParams.isTablet) {
                width = 768;
                height = 1024;
            }
            interstitialAdSize = new DTBAdSize.DTBVideo(width, height, fAdsParams.amazonInterstitialSlotUUID);
        }
        interstitialAdSize.setPubSettings(customTargeting);

        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(interstitialAdSize);
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // On failure the MoPub load still runs, with keywords cleared, so an Amazon error
                // never blocks the interstitial.
                calculateTime(false);
                if (adError != null) {
                    FAdsUtils.writeLogs("interstitial amazon request failed: " + adError.getMessage(), map);
                } else {
                    FAdsUtils.writeLogs("interstitial amazon request failed", map);
                }
                setKeywords(null);
                internalLoad();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                calculateTime(true);
                if (dtbAdResponse != null) {
                    String keys = dtbAdResponse.getMoPubKeywords();
                    // For video slots the keyword prefix amzn_b is replaced with amzn_vid before
                    // the keywords are attached to the MoPub request.
                    if (!fAdsParams.amazonIsStatic) {
                        keys = keys.replace("amzn_b", "amzn_vid");
                    }
                    FAdsUtils.writeLogs("interstitial amazon request success. Keywords: " + keys, map);
                    setKeywords(keys);
                } else {
                    FAdsUtils.writeLogs("interstitial amazon request success but without keywords", map);
                }
                // Runs even when the response is null, so success always ends with a MoPub load,
                // with or without keywords.
                internalLoad();
            }
        });
    }

    private void internalLoad() {
        // Skips the request when a usable ad is already cached; a broken queue state makes
        // isLoaded false, so the load goes ahead in that case.
        if (isLoaded()) return;

        // Paired with calculateInterstitialTimeWaterfall, which the loaded and failed callbacks
        // call once this request resolves.
        FAdsWaterfall.setInterstitialTimeWaterfall();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial load called", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_request", map, null);

        load();

        // A new load is starting, so the broken flag set by the timers no longer applies and a
        // later onInterstitialLoaded can make isLoaded true again.
        setQueueRewardStatesBroken(false);

    }


    /**
     * Sends the show event with revenue and ad group from the last response, then starts the
     * fail-to-show timer before handing off to the MoPub show.
     */
    @Override
    public boolean show() {
        String revenue = null;
        ImpressionData impressionData = getMoPubImpressionData();
        if (impressionData != null) {
            revenue = FAdsUtils.sendImpressionData(listener, impressionData, adUnit);
        }


        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        if (!TextUtils.isEmpty(revenue)) map.put("revenue", revenue);
        map.put("placement", getPlacement() != null ? getPlacement() : "");
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        setUpAdGroupNameFromImpressionData(impressionData, map);

        // Prefers the response id cached in FadsCache; only when it is empty does the creative id
        // come from the MoPub ad response.
        String creativeId = FadsCache.getIntertsitialResponseId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }else {
            setUpMoPubCreativeId(map);

        }

        FAdsUtils.writeLogs("interstitial show called", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_show", map, null);
        // Cleared before super.show so isLoaded is false from here on and internalLoad will not
        // treat this used ad as still cached.
        interstitialLoaded = false;

        // If no shown or failed callback cancels it, the timer marks the state broken and sends
        // ad_interstitial_failtoshow.
        startTimerFailToShow();

        return super.show();
    }

    protected Activity getCurrentActivity() {
        return activity;
    }

    /**
     * Setting active to false first makes any retry runnable still pending return early in
     * loadInterstitial.
     */
    @Override
    public void destroy() {
        setActive(false);
        activity = null;
        fadsClosedStateManager.stopProtection("inter");
        super.destroy();
    }

    void setListener(FAdsListener listener) {
        this.listener = listener;
    }

    long getTimeStampInterstitial() {
        return timeStampInterstitial;
    }

    String getAdUnit() {
        return adUnit;
    }

    boolean isLoaded() {
        return interstitialLoaded && !isQueueRewardStatesBroken;
    }

    void setActive(boolean active) {
        // Schedules a load only on a change to active while no load is in flight; all other calls
        // just log and store the value on the last line.
        if (this.active != active && active && !isInterstitialStartLoad) {
            this.active = true;
            FAdsUtils.writeLogs("interstitial setActive: " + active);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An ad that is cached or in the middle of a show is not replaced; instead
                    // closed-state protection is armed in case a dismissal never arrives.
                    if (!isLoaded() && !isShowCalled()) {
                        loadInterstitial();
                    } else {

                        enableProtectionInCaseClosedStateNotReceived();
                        FAdsUtils.writeLogs("interstitial postDelayed setActive Error: ");
                        FAdsUtils.writeLogs("interstitial postDelayed setActive isLoad(): " + isLoaded());
                        FAdsUtils.writeLogs("interstitial postDelayed setActive isQueueRewardStatesBroken: " + isQueueRewardStatesBroken);
                        FAdsUtils.writeLogs("interstitial postDelayed setActive isShowCalled(): " + isShowCalled());
                    }
                }
            }, 1000);
        } else {
            FAdsUtils.writeLogs("interstitial setActive Error isInterstitialStartLoad: " + isInterstitialStartLoad);
            FAdsUtils.writeLogs("interstitial setActive Error active: " + active);
        }
        this.active = active;
    }


    void cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("inter");
    }

    void setUpCallbackFailToShow(FunctionCallback callback) {
        fadsFailToShowUseCase.setUpCallbackFailToShow(callback);
    }

    // -----------
    // [START] MoPub Interstitial listener
    // -----------


    private void checkParams() {
        // Updates network and lineItem from the last ad response; with no controller or response
        // they keep their previous values.
        if (getAdViewController() == null) return;
        AdViewController lastViewController = getAdViewController();
        if (lastViewController != null) {
            AdResponse FAdsHttpResponse = lastViewController.getAdResponse();
            if (FAdsHttpResponse != null) {
                network = FAdsLineItemParser.getNetworkName(FAdsHttpResponse.getBaseAdClassName());
                lineItem = FAdsLineItemParser.parseLineItem(network, FAdsHttpResponse.getServerExtras());
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Refreshes network and lineItem so the cached event reports the ad that just loaded.
        checkParams();

        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);

        String creativeId = FadsCache.getIntertsitialResponseId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }else {
            setUpMoPubCreativeId(map);
        }

        setUpAdGroupNameFromImpressionData(getMoPubImpressionData(), map);

        FAdsUtils.writeLogs("interstitial loaded (lineitem = " + lineItem + ")", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_cached", map, FAdsService.FIREBASE.toString());
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
        // Marks the ad ready and ends the in-flight state, which lets loadInterstitial and
        // setActive start loads again.
        interstitialLoaded = true;
        isInterstitialStartLoad = false;
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
        }
        // Resets the backoff, so the delay after a later failure starts over.
        requestDelay.resetDelay();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        checkParams();

        // A failed load also ends any pending fail-to-show timer, since its callback would
        // otherwise mark the state broken.
        cancelTimerFailToShow();

        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", errorCode.toString());
        map.put("adUnit", adUnit);

        String creativeId = FadsCache.getIntertsitialResponseId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }

        FAdsUtils.writeLogs("interstitial failed to load", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_failed", map, FAdsService.FIREBASE.toString());
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, errorCode.toString());
        interstitialLoaded = false;// the interstitial is not loaded
        isInterstitialStartLoad = false;


        // Clears show, impression and protection state so the next setActive or protection check
        // does not treat this attempt as a show.
        isShowCalled(false);
        setInterImpressionReceived(false);
        fadsClosedStateManager.stopProtection("inter");

        // Retries only while active, after requestDelay.getDelay(); isTimerRestartStarted blocks
        // other loads until the runnable clears it.
        if (active) {
            isTimerRestartStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartStarted = false;
                    loadInterstitial();
                }
            }, requestDelay.getDelay());
        }

        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // From here until dismissal checkIsRealImpressionReceived returns true, which
        // enableProtectionInCaseClosedStateNotReceived reads.
        isInterClosed = false;
        setInterImpressionReceived(true);
        String revenue = null;
        ImpressionData impressionData = getMoPubImpressionData();
        if (impressionData != null) {
            revenue = FAdsUtils.sendImpressionData(listener, impressionData, adUnit);
        }

        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        if (!TextUtils.isEmpty(revenue)) map.put("revenue", revenue);
        setUpAdGroupNameFromImpressionData(impressionData, map);
        map.put("placement", getPlacement() != null ? getPlacement() : "");
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");


        String creativeId = FadsCache.getIntertsitialResponseId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }else {
            setUpMoPubCreativeId(map);

        }

        FAdsUtils.writeLogs("interstitial shown", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_impression", map, null);
        // Records the impression time, readable through getTimeStampInterstitial; dismissal
        // overwrites it with the close time.
        timeStampInterstitial = System.currentTimeMillis();
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
    }

    /**
     * The creative id here comes only from the cache, with no fallback to the ad response.
     */
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        map.put("placement", getPlacement() != null ? getPlacement() : "");
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");


        String creativeId = FadsCache.getIntertsitialResponseId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }

        FAdsUtils.writeLogs("interstitial clicked", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_click", map, null);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Resets the show flags so setActive and the protection check see no ad on screen.
        isShowCalled = false;
        isInterClosed = true;
        setInterImpressionReceived(false);

        timeStampInterstitial = System.currentTimeMillis();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);

        // Removes the cached response id so the next ad's events fall back to its own creative id
        // until the cache is filled again.
        FadsCache.deleteIntertsitialResponseId();

        FAdsUtils.writeLogs("interstitial closed", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_close", map, null);
        interstitialLoaded = false;// the interstitial is not loaded
        isInterstitialStartLoad = false;

        fadsClosedStateManager.stopProtection("inter");

        // While active, reloads one second after the close; isTimerRestartStarted holds off other
        // loads until then.
        if (active) {
            isTimerRestartStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartStarted = false;
                    loadInterstitial();
                }
            }, 1000);
        }
    }

    // -----------
    // [END]
    // -----------

    private ImpressionData getMoPubImpressionData(){
        // Returns null when there is no controller or no response yet; callers check for null
        // before using the value.
        ImpressionData moPubImpressionData = null;
        if (getAdViewController() != null) {
            AdResponse lastAdResponse = getAdViewController().getAdResponse();
            if (lastAdResponse != null){
                moPubImpressionData = lastAdResponse.getImpressionData();
            }

        }

        return moPubImpressionData;

    }

    private void setUpAdGroupNameFromImpressionData(ImpressionData impressionData, HashMap<String, String> map){
        if (impressionData != null){
            String adGroupName = impressionData.getAdGroupName();
            if (!TextUtils.isEmpty(adGroupName)){
                map.put("adgroup_name", adGroupName);
            }
        }
    }

    /**
     * Adds creative_id only when getMoPubCreativeId returns a non-empty value.
     */
    private void setUpMoPubCreativeId(HashMap<String, String> map){
        String creativeId = getMoPubCreativeId();
        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);
        }

    }


    /**
     * Prefers the DSP creative id, then the plain creative id; when both are empty it returns the
     * DSP value, which is null or empty.
     */
    private String getMoPubCreativeId(){
        String dspCreativeId = null;
        if (getAdViewController() != null){
            AdResponse adResponse = getAdViewController().getAdResponse();
            if (adResponse != null){

                dspCreativeId = adResponse.getDspCreativeId();
                String creativeId = adResponse.getCreativeId();
                FAdsUtils.writeLogs("interstitial dspCreativeId: " + dspCreativeId);
                FAdsUtils.writeLogs("interstitial creativeId: " + creativeId);

                if (!TextUtils.isEmpty(dspCreativeId)){
                    return dspCreativeId;

                }else if (!TextUtils.isEmpty(creativeId)){
                    return creativeId;
                }

            }
        }
        return dspCreativeId;
    }



    /**
     * On expiry the ad is marked broken so isLoaded returns false, the show flag is cleared and
     * the failure event is sent; no reload is started here.
     */
    private void startTimerFailToShow() {
        fadsFailToShowUseCase.startTimerFailToShow("inter", new FunctionCallback() {
            @Override
            public void invoke() {
                setQueueRewardStatesBroken(true);
                isShowCalled(false);
                sendEventFailToShow();
            }
        });
    }

    /**
     * Unlike the other events, this map has no connection or adUnit entries.
     */
    private void sendEventFailToShow() {
        map.clear();
        map.put("network", network);
        String creativeId = FadsCache.getIntertsitialResponseId();

        if (!TextUtils.isEmpty(creativeId)){
            map.put("creative_id", creativeId);

        }else {
            setUpMoPubCreativeId(map);
        }
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_failtoshow", map, null);
    }


    protected void enableProtectionInCaseClosedStateNotReceived() {
        // Protection is needed only while an impression is open or a show is in progress; with
        // neither, there is nothing to close.
        if (!checkIsRealImpressionReceived()  && !isShowCalled()) {
            FAdsUtils.writeLogs("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + checkIsRealImpressionReceived());
            FAdsUtils.writeLogs("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: " + isShowCalled());
            return;
        }

        fadsClosedStateManager.startProtection(
                "inter",
                new FunctionCallback() {
                    @Override
                    public void invoke() {

                        FAdsUtils.writeLogs("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                        // Resets every load and show flag so loadInterstitial cannot be blocked,
                        // and marks the state broken so a stale ad is not reported as loaded.
                        isShowCalled(false);
                        isInterstitialStartLoad = false;
                        isInterClosed = true;
                        isShowCalled = false;
                        isTimerRestartStarted = false;
                        setInterImpressionReceived(false);
                        setQueueRewardStatesBroken(true);
                        // Starts a load only while active, since loadInterstitial returns early
                        // otherwise.
                        loadInterstitial();
                    }
                });
    }

    /**
     * True only between onInterstitialShown and a dismissal or reset, meaning an impression
     * arrived and no close followed.
     */
    private boolean checkIsRealImpressionReceived() {
        return !isInterClosed() && isImpressionReceived;
    }
}
