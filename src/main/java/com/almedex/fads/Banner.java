/*
 * A MoPub banner view that listens to its own callbacks, runs one ad request at a time and turns
 * each SDK callback into a logged analytics event. load applies any pending parameters and sets
 * keywords, then internalLoad stamps a fresh UUID before calling loadAd. onBannerLoaded or
 * onBannerFailed then read the ad response for network, line item and refresh time, and record
 * waterfall timing. One map field is cleared and refilled before each event, so no event may keep
 * it. Callers drive refresh through the loaded, loading, swap and showing flags, getTimeLoad and
 * getTimeShow, and can arm a delayed retry when the ad unit is rate-limited.
 */
package com.almedex.fads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.almedex.FAdsWaterfall;
import com.almedex.admobmediation.FAdsBannerSize;
import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.admobmediation.FAdsLineItemParser;
import com.almedex.admobmediation.FAdsLogger;
import com.almedex.admobmediation.FAdsRequestDelay;
import com.almedex.admobmediation.FAdsState;
import com.almedex.admobmediation.FadsCache;
import com.almedex.applovinmax.FunctionCallback;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class Banner extends MoPubView implements MoPubView.BannerAdListener {

    // active
    private boolean active;

    //device params load
    private FAds.FAdsParams fAdsParams;
    /**
     * Built from a 5000 ms base and the configured banner delay, reset after each successful load
     * and rebuilt when new parameters are applied.
     */
    private FAdsRequestDelay requestDelay;
    private FAdsBannerSize bannerSize;
    private FAdsListener listener;
    /**
     * Chosen once in the constructor and passed to every loadAd call; applying new parameters does
     * not recompute it.
     */
    private MoPubAdSize adSize;

    //identifier
    protected String UID = "not load yet";
    /**
     * Wall-clock millis of the latest successful load; stays 0 until the first one.
     */
    protected long lifeTime;

    /**
     * Cleared on every request; this class never sets it to true.
     */
    protected boolean wasShown;

    protected Context context;


    /**
     * Both filled by checkParams from the current ad response, so they stay null until a response
     * exists and can hold the previous response's values until the next one.
     */
    private String lineItem;
    private String network;

    // flags banner state
    private boolean isLoaded;
    /**
     * True from load until a loaded or failed callback, or until the rate-limit timer finds
     * nothing left to wait for.
     */
    private boolean isBannerLoading;
    /**
     * False on each load and true once onBannerSwaped has reported the impression.
     */
    private boolean isBannerSwamped;
    /**
     * Set on failure and cleared only by internalLoad, so a loaded callback that comes after a
     * failure for the same request is dropped.
     */
    private boolean isBannerFailed;
    private boolean readyToSwap;
    private boolean isStartShowing;

    /**
     * Reused for every event; each sender clears it first, so keys from an earlier event never
     * leak into the next one.
     */
    private final HashMap<String, String> map = new HashMap<>();
    private FAds.FAdsParams newFAdsParams = null;
    /**
     * Only the very first outcome of this view is stored to FAdsLogger, as "1" for loaded or "0"
     * for failed.
     */
    private boolean firstAnswer = true;

    /**
     * Defaults of 5 s and 15 s, replaced through setPrecacheDefault when new parameters are
     * applied.
     */
    private long TIME_FOR_REQUEST = 5 * 1000L;
    private long TIME_FOR_SHOW = 15 * 1000L;
    /**
     * Refresh time in ms parsed from the server extras; 0 when the show-time extension is off.
     */
    private long refreshTimeServer = 0;

    private String placement = null;
    private String analyticsTag = null;

    private String creativeId = null;

    //server params to restart lazy load if adUnit is blocked by rate-limit:
    private Handler restartLoadIfAdUnitBlocked = null;
    /**
     * Keeps at most one retry runnable pending on the handler.
     */
    private boolean isRunningTimerAdUnitBlockedByRateLimit;
    private final long TIME_FOR_RESTART_REQUEST = 5 * 1000L;

    //Constructors
    protected Banner(Context applicationContext, FAds.FAdsParams fAdsParams, FAdsListener listener) {
        super(applicationContext);
        this.context = applicationContext;
        this.fAdsParams = fAdsParams;
        this.requestDelay = new FAdsRequestDelay(5000, fAdsParams.bannerRequestDelay); // 5 sec
        this.bannerSize = fAdsParams.fAdsBannerSize;
        this.listener = listener;
        this.setBannerAdListener(this);
        setActive(true);
        Map<String, Object> localExtras = getLocalExtras();
        // A configured height of exactly 90 dp selects the tall size; any other height, or no size
        // at all, selects the 50 dp size.
        if (bannerSize != null && bannerSize.getBannerHeightDp() == 90) {
            localExtras.put("mytarget_adsize", 2);
            adSize = MoPubAdSize.HEIGHT_90;
        } else {
            localExtras.put("mytarget_adsize", 0);
            adSize = MoPubAdSize.HEIGHT_50;
        }
        setAdSize(adSize);
        setLocalExtras(localExtras);
        // Bound to the main looper, so the retry runnable always runs on the UI thread whatever
        // thread arms it.
        restartLoadIfAdUnitBlocked = new Handler(Looper.getMainLooper());
    }


    //PUBLIC METHODS

    protected FAds.FAdsParams readFAdsParams() {
        return this.fAdsParams;
    }
    protected FAdsBannerSize readFAdsBannerSize() {
        return this.bannerSize;
    }

    /**
     * Pending parameters are applied before the keywords and the request, so a new ad unit id is
     * already set when loadAd runs.
     */
    public void load(String bidderKeywords) {
        isBannerLoading = true;
        isBannerSwamped = false;
        setActive(true);
        checkIsNeedApplyNewParams();
        loadBanner(bidderKeywords);
    }

    /**
     * Performs load directly.
     */
    private void internalLoad() {
        FAdsWaterfall.setBannerTimeWaterfall();
        wasShown = false;
        isLoaded = false;
        isBannerFailed = false;
        // A new id per request links the request, loaded, failed, click and impression events;
        // equals and hashCode include it.
        UID = UUID.randomUUID().toString();
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("adUnit", getAdUnitId());
        FAdsUtils.writeLogs("banner requested", map);
        if (listener != null) listener.FAdsEvent("ad_banner_request", map, null);
        // The result arrives only through the listener callbacks below.
        loadAd(adSize);
    }

    /**
     * Does nothing without a controller or response; otherwise it overwrites network, line item
     * and refresh time from the current response.
     */
    private void checkParams() {
        if (getAdViewController() != null) {
            AdResponse adResponse = getAdViewController().getAdResponse();
            if (adResponse != null) {
                network = FAdsLineItemParser.getNetworkName(adResponse.getBaseAdClassName());
                lineItem = FAdsLineItemParser.parseLineItem(network, adResponse.getServerExtras());
                if (fAdsParams.bannerShowTimeExt) refreshTimeServer = FAdsUtils.parseRefreshTime(adResponse.getServerExtras());
                else refreshTimeServer = 0;
            }
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        // The first guard drops a loaded callback after a failure for this request; the second
        // drops a repeated loaded callback, because isLoaded is already true.
        if (enableProtectionInCaseBannerFailed()) return;
        if (enableProtectionInCaseDoubleCallbackBannerLoaded()) return;

        isLoaded = true;
        checkParams();
        isBannerLoading = false;
        // A response arrived, so any pending rate-limit retry is no longer needed.
        cancelRestartLoadIfAdUnitBlocked();
        map.clear();
        map.put("network", network);
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("adUnit", moPubView.getAdUnitId());

        // The creative id is taken from the cache first and from the response only as a fallback;
        // see setUpCreativeId.
        setUpAdGroupNameFromImpressionData(getMoPubImpressionData(), map);
        setUpCreativeId(moPubView, map);
        HeaderBiddingUtils.setUpBidderWinValue(HeaderBiddingBanner.getMergedBidderKeywords(), map);

        FAdsUtils.writeLogs("banner loaded (lineitem = " + lineItem + ")", map);
        if (listener != null)
            listener.FAdsEvent("ad_banner_cached", map, FAdsService.FIREBASE.toString());

        // true marks a successful waterfall step; the failure path passes false and the error
        // code.
        FAdsWaterfall.calculateBannerTimeWaterfall(context,true, null);
        lifeTime = System.currentTimeMillis();
        onLoad();
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "1");
        }
        // After a success the request delay starts again from its base.
        requestDelay.resetDelay();
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        // Set before anything else, so a loaded callback arriving later for the same request is
        // ignored.
        isBannerFailed = true;
        checkParams();
        cancelRestartLoadIfAdUnitBlocked();
        //next, report this bad news as usual
        isBannerLoading = false;
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("error", moPubErrorCode.toString());
        map.put("adUnit", moPubView.getAdUnitId());
        FAdsUtils.writeLogs("banner failed to load.", map);
        if (listener != null)
            listener.FAdsEvent("ad_banner_failed", map, FAdsService.FIREBASE.toString());
        FAdsWaterfall.calculateBannerTimeWaterfall(context,false, moPubErrorCode.toString());
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_BANNER, "0");
        }
        // Hook for subclasses, called after all failure reporting is done.
        onFailed();
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        map.clear();
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("network", network);
        map.put("adUnit", moPubView.getAdUnitId());
        // A null placement or tag is sent as an empty string, so both keys are always present.
        String currentPlacement = getPlacement() == null ? "" : getPlacement();
        map.put("placement", currentPlacement);
        String currentTag = getAnalyticsTag() != null ? getAnalyticsTag() : "";
        map.put("tag", currentTag);
        // creativeId is the cached id stored at load time; the response id is not looked up here.
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        FAdsUtils.writeLogs("banner clicked", map);
        if (listener != null)
            listener.FAdsEvent("ad_banner_click", map, null);
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        FAdsUtils.writeLogs("banner " + UID + " expanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        FAdsUtils.writeLogs("banner " + UID + " collapsed");
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        try {
            // Layout is requested only when the view becomes visible, and any exception from it is
            // logged rather than thrown.
            if (getVisibility() == VISIBLE) {
                requestLayout();
                FAdsUtils.writeLogs("banner requestLayout ok ");
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner requestLayout error: " + e.getLocalizedMessage());
        }
    }

    boolean isLoaded() {
        return isLoaded;
    }

    boolean getIsBannerLoading() {
        return isBannerLoading;
    }

    void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    boolean isReadyToSwap() {
        return readyToSwap;
    }

    protected void setReadyToSwap(boolean readyToSwap) {
        this.readyToSwap = readyToSwap;
    }

    void startShowing(boolean isShowing) {
        isStartShowing = isShowing;
    }

    boolean getIsBannerShowing() {
        return isStartShowing;
    }

    void setListener(FAdsListener newListener) {
        listener = newListener;
    }

    /**
     * Reports the impression: revenue comes from sendImpressionData only when impression data
     * exists, and the revenue key is left out when it is empty.
     */
    void onBannerSwaped() {
        isBannerSwamped = true;
        ImpressionData impressionData = getMoPubImpressionData();
        String revenue = null;
        if (impressionData != null) {
            revenue = FAdsUtils.sendImpressionData(listener, impressionData, getAdUnitId());
        }
        map.clear();
        map.put("network", network);
        if (!TextUtils.isEmpty(revenue)) {
            map.put("revenue", revenue);
        }
        setUpAdGroupNameFromImpressionData(impressionData, map);
        map.put("id", UID);
        map.put("connection", FAdsConnectivity.getConnectionName(context, false));
        map.put("adUnit", getAdUnitId());
        map.put("width", getAdWidth() + "");
        map.put("height", getAdHeight() + "");
        String currentPlacement = getPlacement() == null ? "" : getPlacement();
        map.put("placement", currentPlacement);
        String currentTag = getAnalyticsTag() != null ? getAnalyticsTag() : "";
        map.put("tag", currentTag);
        // Falls back to the response's creative id when no cached id was stored at load.
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        } else {
            setUpMoPubCreativeId(map);
        }
        HeaderBiddingUtils.setUpBidderWinValue(HeaderBiddingBanner.getMergedBidderKeywords(), map);
        if (listener != null)
            listener.FAdsEvent("ad_banner_impression", map, null);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAnalyticsTag(String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAnalyticsTag() {
        return analyticsTag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Without a configured size these return -1 for width and -2 for height instead of a pixel
     * size.
     */
    public int getBannerWidthPx() {
        return bannerSize != null ? bannerSize.getBannerWidthPx() : -1;
    }

    public int getBannerHeightPx() {
        return bannerSize != null ? bannerSize.getBannerHeightPx() : -2;
    }

    public long readRequestDelay() {
        // Falls back to 5000 ms only when no delay object exists.
        return requestDelay != null ? requestDelay.getDelay() : 5000; // 5 sec by default, if not set
    }

    public boolean isBannerSwamped() {
        return isBannerSwamped;
    }

    /**
     * Example with defaults: 5000 + 15000 - 15000 = 5000 ms; with a valid server refresh of 30000
     * it is 5000 + 30000 - 15000 = 20000 ms. When the server refresh is shorter than TIME_FOR_SHOW
     * minus TIME_FOR_REQUEST the sum goes negative, and the method falls back to TIME_FOR_REQUEST.
     */
    protected long getTimeLoad() {
        long timeToLoad = TIME_FOR_REQUEST + getTimeShow() - TIME_FOR_SHOW;
        if (timeToLoad < 0) timeToLoad = TIME_FOR_REQUEST;
        FAdsUtils.writeLogs("banner getTimeLoad: " + timeToLoad);
        return timeToLoad;
    }

    protected long getTimeShow() {
        long timeToShow;
        // The server value is used only when the extension is on and it lies within 5000 to 120000
        // ms inclusive; for example 3000 or 180000 falls back to TIME_FOR_SHOW.
        if (!fAdsParams.bannerShowTimeExt || (refreshTimeServer < 5 * 1000L || refreshTimeServer > 2 * 60 * 1000L)) timeToShow = TIME_FOR_SHOW;
        else timeToShow = refreshTimeServer;
        FAdsUtils.writeLogs("banner getTimeShow: " + timeToShow);
        return timeToShow;
    }

    protected void setPrecacheDefault(long delayPrecache, long failDelayPrecache) {
        // delayPrecache sets the request time and failDelayPrecache sets the show time.
        this.TIME_FOR_REQUEST = delayPrecache;
        this.TIME_FOR_SHOW = failDelayPrecache;
    }

    protected void setFadsParamsUpdated(FAds.FAdsParams newFadsParams) {
        // Only stored here; it takes effect at the next load.
        this.newFAdsParams = newFadsParams;
    }

    private void checkIsNeedApplyNewParams() {
        if (newFAdsParams != null) {
            FAdsUtils.writeLogs("banner newFAdsParams: " + newFAdsParams.toString());
            fAdsParams = newFAdsParams;
            // A new params object without a banner size keeps the current size.
            if (newFAdsParams.fAdsBannerSize != null) bannerSize = fAdsParams.fAdsBannerSize;
            this.requestDelay = new FAdsRequestDelay(5000, fAdsParams.bannerRequestDelay); // 5 sec
            setAdUnitId(fAdsParams.adUnitBanner);
            setPrecacheDefault(fAdsParams.bannerDelayLoad, fAdsParams.bannerShowTime);
            // Cleared so the same parameters are applied only once.
            newFAdsParams = null;
        }
    }

    private ImpressionData getMoPubImpressionData() {
        if (getAdViewController() != null) {
            AdResponse adResponse = getAdViewController().getAdResponse();
            if (adResponse != null) {
                return adResponse.getImpressionData();
            }
        }
        return null;
    }

    private void setUpAdGroupNameFromImpressionData(ImpressionData impressionData, HashMap<String, String> map) {
        if (impressionData != null) {
            String adGroupName = impressionData.getAdGroupName();
            if (!TextUtils.isEmpty(adGroupName)) {
                map.put("adgroup_name", adGroupName);
            }
        }
    }

    private String getMoPubCreativeId() {
        if (getAdViewController() != null) {
            AdResponse adResponse = getAdViewController().getAdResponse();
            if (adResponse != null) {
                String dspCreativeId = adResponse.getDspCreativeId();
                String creativeId = adResponse.getCreativeId();
                FAdsUtils.writeLogs("banner dspCreativeId: " + dspCreativeId);
                FAdsUtils.writeLogs("banner creativeId: " + creativeId);
                // Prefers the DSP creative id whenever it is non-empty.
                return !TextUtils.isEmpty(dspCreativeId) ? dspCreativeId : creativeId;
            }
        }
        return null;
    }

    private void setUpCreativeId(MoPubView moPubView, HashMap<String, String> map) {
        // An id cached for this banner takes priority; it is removed from the cache and the view
        // tag is cleared, so the same id is not reused by a later load.
        creativeId = FadsCache.getBannerResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
            FadsCache.deleteBannerResponseId(creativeId);
            moPubView.setTag(null);
        } else {//если нет от AdRequst, грепаем от MoPub
            setUpMoPubCreativeId(map);
        }
    }

    private void setUpMoPubCreativeId(HashMap<String, String> map) {
        String id = getMoPubCreativeId();
        if (!TextUtils.isEmpty(id)) {
            map.put("creative_id", id);
        }
    }

    /**
     * Arms a single delayed retry; calls made while one is pending only log. After
     * TIME_FOR_RESTART_REQUEST the runnable runs the request, unless the banner is inactive or
     * already loaded, in which case it only releases the loading flag.
     */
    protected void startTimerLazyLoadIfAdUnitBlocked(final FunctionCallback request) {
        FAdsUtils.writeLogs("AdUnit for Banner isBlocked by time, pause is: " + TIME_FOR_RESTART_REQUEST);
        if (restartLoadIfAdUnitBlocked != null && !isRunningTimerAdUnitBlockedByRateLimit) {
            isRunningTimerAdUnitBlockedByRateLimit = true;
            // The pending flag is cleared at the start of the runnable, so the request it invokes
            // can arm a new retry.
            restartLoadIfAdUnitBlocked.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRunningTimerAdUnitBlockedByRateLimit = false;
                    if (!isActive() || isLoaded) {
                        isBannerLoading = false;//не ждем лоджеда - отпускаем ружье
                        FAdsUtils.writeLogs("Banner isNot active: " + isActive() + " -> isBannerLoading: " + isBannerLoading + " -> isLoaded: " + isLoaded);
                        return;
                    }
                    FAdsUtils.writeLogs("Try to load banner after pause: " + TIME_FOR_RESTART_REQUEST);
                    if (request != null) request.invoke();
                }
            }, TIME_FOR_RESTART_REQUEST);
        }
    }

    /**
     * Returns true once this request has failed; used to drop a late loaded callback.
     */
    private boolean enableProtectionInCaseBannerFailed() {
        return isBannerFailed;
    }

    /**
     * Returns true when a load was already handled, which stops a second loaded callback from
     * reporting twice.
     */
    private boolean enableProtectionInCaseDoubleCallbackBannerLoaded() {
        return isLoaded;
    }

    /*HEADER BIDDING methods*/

    private void loadBanner(String keywords) {
        FAdsUtils.writeLogs("HeaderBidding: banner setKeywords: \n" + keywords);
        // Keywords must be set before internalLoad so that they go out with this request.
        setKeywords(keywords);
        internalLoad();
    }

    protected void cancelRestartLoadIfAdUnitBlocked() {
        try {
            if (restartLoadIfAdUnitBlocked != null) {
                FAdsUtils.writeLogs("HeaderBidding: cancelRestartLoadIfAdUnitBlocked: ");
                // Removes every message on this handler, which in this class carries only the
                // retry runnable.
                restartLoadIfAdUnitBlocked.removeCallbacksAndMessages(null);
                isRunningTimerAdUnitBlockedByRateLimit = false;
            }
        } catch (Exception ex) {
            FAdsUtils.writeLogs("HeaderBidding: cancelRestartLoadIfAdUnitBlocked error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Compares the request id, response, parameter and analytics fields; the state flags and
     * lifeTime are not part of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Banner banner = (Banner) o;

        if (!UID.equals(banner.UID)) return false;
        if (network != null ? !network.equals(banner.network) : banner.network != null) return false;
        if (lineItem != null ? !lineItem.equals(banner.lineItem) : banner.lineItem != null) return false;
        if (fAdsParams != null ? !fAdsParams.equals(banner.fAdsParams) : banner.fAdsParams != null)
            return false;
        if (newFAdsParams != null ? !newFAdsParams.equals(banner.newFAdsParams) : banner.newFAdsParams != null)
            return false;
        if (bannerSize != null ? !bannerSize.equals(banner.bannerSize) : banner.bannerSize != null)
            return false;
        if (adSize != banner.adSize) return false;
        if (requestDelay != null ? !requestDelay.equals(banner.requestDelay) : banner.requestDelay != null)
            return false;
        if (placement != null ? !placement.equals(banner.placement) : banner.placement != null)
            return false;
        if (analyticsTag != null ? !analyticsTag.equals(banner.analyticsTag) : banner.analyticsTag != null)
            return false;
        return creativeId != null ? creativeId.equals(banner.creativeId) : banner.creativeId == null;
    }

    /**
     * Uses the same fields as equals, so equal banners give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = UID != null ? UID.hashCode() : 0;
        result = 31 * result + (network != null ? network.hashCode() : 0);
        result = 31 * result + (lineItem != null ? lineItem.hashCode() : 0);
        result = 31 * result + (fAdsParams != null ? fAdsParams.hashCode() : 0);
        result = 31 * result + (newFAdsParams != null ? newFAdsParams.hashCode() : 0);
        result = 31 * result + (bannerSize != null ? bannerSize.hashCode() : 0);
        result = 31 * result + (adSize != null ? adSize.hashCode() : 0);
        result = 31 * result + (requestDelay != null ? requestDelay.hashCode() : 0);
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (analyticsTag != null ? analyticsTag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        return result;
    }

    //Override clases
    void onLoad() {
    }

    /**
     * Empty hook for subclasses, called at the end of onBannerFailed.
     */
    void onFailed() {
    }

}
