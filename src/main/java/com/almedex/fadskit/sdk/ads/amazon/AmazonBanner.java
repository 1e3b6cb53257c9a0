package com.almedex.fadskit.sdk.ads.amazon;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Class used to manage the network life cycle for the banner
 */
public class AmazonBanner extends FadsCustomEventBanner implements DTBAdBannerListener {
    /**
     * Defaults used until a load supplies integer ad_width and ad_height. Being fields, they keep
     * the last accepted size across loads.
     */
    private int defaultWidth = 320;
    private int defaultHeight = 50;
    /**
     * bidLive is a lifetime in seconds, and bidLiveResponseTime is a timestamp in milliseconds.
     * Both keep their previous values when a later call omits the matching key.
     */
    private double bidLive = 0;
    private double bidLiveResponseTime = 0;
    @Nullable
    private CustomEventBannerListener eventBannerListener;

    //Local Resource
    private Map<String, Object> localExtras = new HashMap<>();
    private Map<String, String> serverExtras = new HashMap<>();

    //Public resource
    @Nullable
    private volatile BiddingDataModel biddingDataModel = null;
    @Nullable
    private View bannerView = null;

    /**
     * Method to create params for the biddingDataModel object
     * @param pricePoints key price points from bidding
     * @param localExtras local params
     * @return mapped of param
     */
    private HashMap<String, String> createBiddingParams(@Nullable final String pricePoints, final Map<String, Object> localExtras) {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("pricemap", pricePoints);
        dataMap.put("liid_network", String.valueOf(getLiid()));
        return dataMap;
    }

    /**
     * Method to create json object with CCPA data
     * @return json object with CCPA data
     */
    private JSONObject createPrivacyData() {
        JSONObject jsonObject = new JSONObject();
        try {
            FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // aps_privacy is 1YY when CCPA applies and the user opted out, 1YN when CCPA applies
            // without opt-out, and 1-- when CCPA does not apply or there is no service locator. On
            // an exception the object may be returned without the key.
            if (fadsKitServiceLocator != null && fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisApply")) {
                boolean isCCPAOptOut = fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
                if (isCCPAOptOut) {
                    jsonObject.put("aps_privacy", "1YY");
                }
                else {
                    jsonObject.put("aps_privacy", "1YN");
                }
            }
            else {
                jsonObject.put("aps_privacy", "1--");
            }
        } catch (Exception exception) {
            LogManager.Companion.log(getClass().getCanonicalName() + " createPrivacyData " + exception.getLocalizedMessage());
        }
        return jsonObject;
    }

    /**
     * Method to create view banner
     * @param renderingMap object for create view
     */
    private void createView(Map<String, Object> renderingMap) {
        FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (fadsKitServiceLocator != null && fadsKitServiceLocator.getActivity() != null) {
            // The view reports back through this class's DTBAdBannerListener methods. Without an
            // activity no view is made and the listener is told the banner failed.
            DTBAdView view = new DTBAdView(fadsKitServiceLocator.getActivity(), this);
            view.fetchAd(renderingMap);
        }
        else if (isListenerAvailable()) {
            eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
        }
    }

    /**
     * Method to get validation application listener state
     * @return true or false
     */
    private boolean isListenerAvailable() {
        return eventBannerListener != null;
    }

    /**
     * Method to extract the raw ad view if it has loaded
     * @return - the raw view that represents the ad
     */
    @Nullable
    @Override
    protected View bannerView() {
        return bannerView;
    }

    /**
     * Method to get biddingDataModel object
     * @return biddingDataModel object
     */
    @Nullable
    @Override
    protected BiddingDataModel biddingDataModel() {
        return biddingDataModel;
    }

    /**
     * Method to get creativeId
     * @return creativeId
     */
    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    /**
     * Method to get spent money
     * @return spent money
     */
    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    /**
     * Method to get liid
     * @return liid
     */
    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    /**
     * Method is responsible for resetting all pointers to objects
     */
    @Override
    protected void onInvalidate() {
        // Full reset. onInvalidateBidding below clears only the listener, so a bid model kept
        // there can still be reused by a later loadBidding.
        bannerView = null;
        biddingDataModel = null;
        eventBannerListener = null;
    }

    /**
     * Method is responsible to cancel bidding
     */
    @Override
    protected void onInvalidateBidding() {
        eventBannerListener = null;
    }

    /**
     * Methos for sending bid request to network
     * Override onSuccess and onFailure are called
     * @param eventBannerListener - event banner listener
     * @param localExtras - local params
     * @param serverExtras - server params
     */
    @Override
    public void loadBidding(@NonNull CustomEventBannerListener eventBannerListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        this.serverExtras = serverExtras;
        try {
            if (localExtras.containsKey("ad_width") && localExtras.containsKey("ad_height") && serverExtras.containsKey("slotUUID")) {
                // The new listener is stored only when all required keys exist. The missing-key
                // error further down is sent to the listener passed to this call.
                this.eventBannerListener = eventBannerListener;
                Object bannerWidthAutoExtra = localExtras.get("ad_width");
                Object bannerHeightAutoExtra = localExtras.get("ad_height");

                if (serverExtras.containsKey("bid_live")) {
                    try {
                        bidLive = Double.parseDouble(serverExtras.get("bid_live"));
                        // Negative or unparsable values fall back to 0 or to the previous value,
                        // so a bid is never treated as having a negative lifetime.
                        if (bidLive < 0) bidLive = 0;
                    }
                    catch (Exception ex) {
                        LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), "bidLive", ex.getLocalizedMessage());
                    }
                }

                if (localExtras.containsKey("bid_cashed_time")) {
                    try {
                        bidLiveResponseTime = Double.parseDouble(String.valueOf((localExtras.get("bid_cashed_time"))));
                        if (bidLiveResponseTime < 0) bidLiveResponseTime = 0;
                    }
                    catch (Exception ex) {
                        LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), "bidLiveResponse", ex.getLocalizedMessage());
                    }
                }

                double currentTime = (double) System.currentTimeMillis();
                // Age of the cached bid in seconds. Example: cached at 1,000,000 ms and now
                // 1,030,000 ms gives 30 s. With bid_live 60 the cached bid is reused; with
                // bid_live 0 a new request is always sent. With no bid_cashed_time the age is the
                // full epoch time, so a new request is sent. With no cached model, e.g. after
                // onInvalidate, a new request is sent too.
                double timeSub = ((currentTime - bidLiveResponseTime) / 1000);

                if (timeSub >= bidLive || biddingDataModel == null) {

                    // Both extras must be Integer; any other type keeps the current size.
                    if (bannerWidthAutoExtra instanceof Integer && bannerHeightAutoExtra instanceof Integer) {
                        defaultWidth = (Integer) bannerWidthAutoExtra;
                        defaultHeight = (Integer) bannerHeightAutoExtra;
                    }
                    DTBAdRequest adLoader = new DTBAdRequest();
                    final DTBAdSize dtbAdSize = new DTBAdSize(defaultWidth, defaultHeight, serverExtras.get("slotUUID"));
                    // The privacy string travels with each size request.
                    dtbAdSize.setPubSettings(createPrivacyData());
                    adLoader.setSizes(dtbAdSize);
                    adLoader.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(@NotNull AdError adError) {
                            String errors = adError.getMessage();
                            if (TextUtils.isEmpty(errors)) errors = LogMessages.EMPTY.getText();
                            if (isListenerAvailable()) {
                                AmazonBanner.this.eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, errors);
                            }
                        }

                        @Override
                        public void onSuccess(@NotNull DTBAdResponse dtbAdResponse) {
                            try {
                                // A listener cleared by invalidation before the response arrives
                                // causes the result to be dropped silently.
                                if (isListenerAvailable()) {
                                    // The utility price point is tried first. On null, the
                                    // response's ads are scanned for an entry with the same slot
                                    // UUID and ad type, and that entry's price points are used.
                                    String pricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                                    if (pricePoint != null) {
                                        // The stored response is what loadBanner later renders
                                        // through its rendering map.
                                        biddingDataModel = new BiddingDataModel(createBiddingParams(pricePoint, localExtras), null, dtbAdResponse, new AtomicBoolean());
                                        AmazonBanner.this.eventBannerListener.onBiddingLoaded(biddingDataModel);
                                    }
                                    else {
                                        if (dtbAdSize != null) {
                                            boolean matched = false;
                                            for (int i = 0; i < dtbAdResponse.getDTBAds().size() && !matched; i++) {
                                                DTBAdSize adSize = dtbAdResponse.getDTBAds().get(i);

                                                if (adSize.getSlotUUID().equals(dtbAdSize.getSlotUUID())) {

                                                    if (adSize.getDTBAdType().equals(dtbAdSize.getDTBAdType())) {
                                                        matched = true;
                                                        pricePoint = dtbAdResponse.getPricePoints(adSize);

                                                        if (pricePoint != null && isListenerAvailable()) {
                                                            biddingDataModel = new BiddingDataModel(createBiddingParams(pricePoint, localExtras), null, dtbAdResponse, new AtomicBoolean());
                                                            AmazonBanner.this.eventBannerListener.onBiddingLoaded(biddingDataModel);
                                                        } else {
                                                            if (isListenerAvailable()) {
                                                                AmazonBanner.this.eventBannerListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, pricePoint);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (!matched && isListenerAvailable()) {
                                                AmazonBanner.this.eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, dtbAdResponse.toString());
                                            }
                                        }
                                        else {
                                            if (isListenerAvailable()) {
                                                AmazonBanner.this.eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, dtbAdResponse.toString());
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception exception) {
                                // Exceptions here are logged and reported to the listener as a bidding error.
                                LogManager.Companion.log(LogMessages.BANNER_LOAD_BIDDING_ERROR.getText(), this.getClass().getName(), serverExtras, exception.getLocalizedMessage());
                                if (isListenerAvailable()) {
                                    AmazonBanner.this.eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, "");
                                }
                            }
                        }
                    });
                }
                else {
                    // Cached bid is still live: reuse it
                    if (eventBannerListener != null && biddingDataModel != null) {
                        eventBannerListener.onBiddingLoaded(biddingDataModel);
                    }
                }
            }
            else {
                eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, serverExtras.toString());
            }
        }
        catch (Exception exception) {
            LogManager.Companion.log(LogMessages.BANNER_LOAD_BIDDING_ERROR.getText(), this.getClass().getName(), serverExtras, exception.getLocalizedMessage());
            if (isListenerAvailable()) { this.eventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, ""); }
        }
    }

    /**
     * Methos for sending request
     * Override onSuccess and onFailure are called
     * @param eventBannerListener - event listener
     * @param localExtras - local params
     * @param serverExtras - server params
     */
    @Override
    protected void loadBanner(@NonNull CustomEventBannerListener eventBannerListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        this.serverExtras = serverExtras;
        // With a required key missing, loadBanner reports a failed banner.
        if (localExtras.containsKey("ad_width") && localExtras.containsKey("ad_height") && serverExtras.containsKey("slotUUID")) {
            try {
                this.eventBannerListener = eventBannerListener;
                // A model passed in bid_data_model replaces the one from this instance's own
                // loadBidding.
                if (localExtras.containsKey("bid_data_model") && (localExtras.get("bid_data_model") instanceof BiddingDataModel)) {
                    biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");
                }
                if (biddingDataModel != null && biddingDataModel.getDtbAdResponse() != null) {
                    if (isListenerAvailable()){
                        // Success is not reported here. It arrives later through onAdLoaded once
                        // the view has fetched the ad.
                        createView(biddingDataModel.getDtbAdResponse().getRenderingMap());
                    }
                }
                else {
                    // error acquired bidding data
                    if (isListenerAvailable()) {
                        eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
                    }
                    LogManager.Companion.log(LogMessages.BANNER_LOAD_BIDDING_ERROR.getText(), this.getClass().getName(), "biddingDataModel", "isListenerAvailable ", localExtras);
                }
            } catch (Exception exception) {
                if (isListenerAvailable()) {
                    eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
                }
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, serverExtras);
            }
        }
        else {
            eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
        }
    }

    /**
     * Methos for sending callback to onBannerClicked if it was clicked
     * @param view clicked view
     */
    @Override
    public void onAdLeftApplication(View view) {
        // The click is reported to the listener from onAdLeftApplication; onAdClicked below only
        // logs.
        if (eventBannerListener != null) eventBannerListener.onBannerClicked();
        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), "onAdLeftApplication");
    }

    /**
     * Method for logging a click on the ad
     * @param view clicked view
     */
    @Override
    public void onAdClicked(View view) {
        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), "onAdClicked");
    }

    /**
     * Methos for sending callback to onBannerExpanded if opening ad
     * @param view clicked view
     */
    @Override
    public void onAdOpen(View view) {
        if (eventBannerListener != null) eventBannerListener.onBannerExpanded();
    }

    /**
     * Methos for sending callback to onBannerFailed
     * @param view clicked view
     */
    @Override
    public void onAdFailed(View view) {
        if (eventBannerListener != null) eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), this.getClass().getName(), LogMessages.LOAD_FAILED.getText(), "banner ", " onAdFailed");
    }

    /**
     * Methos for sending callback to onBannerLoaded if the ad was successful cached
     * @param view cached view
     */
    @Override
    public void onAdLoaded(View view) {
        // The view is kept even without a listener. A listener cleared before the load finished is
        // recorded as a skipped cached ad instead of a load.
        bannerView = view;
        if (eventBannerListener != null) {
            eventBannerListener.onBannerLoaded();
        }
        else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), null);
        }
    }

    /**
     * Called when the user closes the ad; nothing to do here
     * @param view clicked view
     */
    @Override
    public void onAdClosed(View view) {
    }

    /**
     * Methos for sending callback if impression called
     * @param view impression view
     */
    @Override
    public void onImpressionFired(View view) {
        LogManager.Companion.log(LogMessages.BANNER_IMPRESSION_ADAPTER_CALLBACK.getText(), this.getClass().getName(), localExtras);
    }
}
