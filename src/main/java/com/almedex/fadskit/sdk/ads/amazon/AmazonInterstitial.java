/*
 * Adapts the com.amazon.device.ads (DTB) interstitial SDK to the FadsCustomEventInterstitial
 * framework in two phases. loadBidding requests a bid, or replays the cached BiddingDataModel
 * while it is still within its lifetime, and reports the price to the listener. loadInterstitial
 * then takes a BiddingDataModel, from localExtras or the one cached by bidding, and fetches the
 * creative from its rendering bundle. The DTB listener callbacks at the end set interstitialLoaded
 * and forward events, and isReady gates showInterstitial. All methods share biddingDataModel,
 * biddingDtbAdSize, customEventListener and interstitialLoaded, which onInvalidate clears apart
 * from the flag.
 */
package com.almedex.fadskit.sdk.ads.amazon;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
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
 * Acts as both the framework adapter and the DTBAdInterstitialListener passed to DTBAdInterstitial
 * in createView, so creative lifecycle events arrive on the onAd… methods below.
 */
public class AmazonInterstitial extends FadsCustomEventInterstitial implements DTBAdInterstitialListener {
    @Nullable
    private FadsCustomEventInterstitialListener customEventListener;
    /**
     * Created only by createView and set to null by onInvalidate; a new load replaces the previous
     * instance.
     */
    @Nullable
    private DTBAdInterstitial interstitial = null;
    /**
     * Used only for video bids; once isSetPad switches these to 768x1024 they are never reset, so
     * later video requests on the same instance keep the larger size.
     */
    private int defaultWidth = 320;
    private int defaultHeight = 480;
    /**
     * Lifetime in seconds of a cached bid, parsed from the "bid_live" server extra and clamped at
     * 0; a parse failure keeps the previous value.
     */
    private double bidLive = 0;
    /**
     * Millisecond timestamp read from "bid_cashed_time"; it stays 0 or keeps the previous call's
     * value when the key is absent.
     */
    private double bidLiveResponseTime = 0;
    /**
     * Size of the latest bid request; onSuccess compares each returned ad's slot UUID and ad type
     * against it.
     */
    private DTBAdSize biddingDtbAdSize = null;
    @Nullable
    private volatile BiddingDataModel biddingDataModel = null;
    /**
     * True only from onAdLoaded until onAdFailed, onAdClosed or the start of a new load.
     */
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean(false);
    /**
     * Kept by loadInterstitial so onAdLoaded can report the liid network in its skip event.
     */
    private Map<String, Object> localExtras = new HashMap<>();

    /**
     * Builds the parameters stored in BiddingDataModel: the price string under "pricemap" and the
     * liid network from localExtras as a string.
     */
    private HashMap<String, String> createBiddingParams(@Nullable String bidInfo,
                                                        Map<String, Object> localExtras) {
        HashMap<String, String> biddingParams = new HashMap<>();
        biddingParams.put("pricemap", bidInfo);
        biddingParams.put("liid_network", String.valueOf(AdsParamsExtractor.getLiidNetwork(localExtras)));
        return biddingParams;
    }

    /**
     * Builds the publisher settings attached to the bid size: with no service locator or
     * isCCPAisApply false the value is "1--", otherwise isCCPAisOptOut picks "1YY" or "1YN". On an
     * exception it logs and returns the object, possibly without the key.
     */
    private JSONObject createPrivacyData() {
        JSONObject aps_privacy = new JSONObject();
        try {
            final FadsKitServiceLocator currentServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            if (currentServiceLocator != null && currentServiceLocator.fadsKitRepository().getBoolean("isCCPAisApply")) {
                final boolean isCCPAisOptOut = currentServiceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
                if (isCCPAisOptOut) {
                    aps_privacy.put("aps_privacy", "1YY");
                } else {
                    aps_privacy.put("aps_privacy", "1YN");
                }
            } else {
                aps_privacy.put("aps_privacy", "1--");
            }
        } catch (Exception exception) {
            LogManager.Companion.log(getClass().getCanonicalName() + " createPrivacyData " + exception.getLocalizedMessage());
        }
        return aps_privacy;
    }

    /**
     * Starts the creative fetch for a won bid; the result comes back asynchronously through
     * onAdLoaded or onAdFailed on this object.
     */
    private void createView(Context activity, Bundle renderingBundle) {
        interstitial = new DTBAdInterstitial(activity, this);
        interstitial.fetchAd(renderingBundle);
    }

    /**
     * Leaves bidLiveResponseTime unchanged when the key is missing or its value cannot be parsed.
     */
    private void initBitTimeResponse(Map<String, Object> localExtras) {
        if (localExtras.containsKey("bid_cashed_time")) {
            try {
                bidLiveResponseTime = Double.parseDouble(String.valueOf(localExtras.get("bid_cashed_time")));
                if (bidLiveResponseTime < 0) bidLiveResponseTime = 0;
            } catch (Exception exception) {
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(),
                        this.getClass().getName(),
                        "bidLiveResponse",
                        exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Guards every listener call in the bid callbacks, which can run after an invalidate has
     * cleared the listener.
     */
    private boolean isListenerAvailable() {
        return customEventListener != null;
    }

    @Nullable
    @Override
    protected BiddingDataModel biddingDataModel() {
        return biddingDataModel;
    }

    /**
     * Both conditions are needed: interstitial is set as soon as the fetch starts, but the flag
     * turns true only in onAdLoaded.
     */
    @Override
    protected boolean isReady() {
        return interstitial != null && interstitialLoaded.get();
    }

    @Override
    protected void loadBidding(@NonNull FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener,
                               @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        try {
            // Clearing the flag first keeps isReady false for the whole bidding round.
            interstitialLoaded.set(false);
            customEventListener = fadsCustomEventInterstitialListener;
            // Without a slot UUID no request can be built, so the else branch reports an error
            // with "slotUUID" as its detail.
            if (serverExtras.containsKey("slotUUID")) {
                if (serverExtras.containsKey("bid_live")) {
                    try {
                        bidLive = Double.parseDouble(serverExtras.get("bid_live"));
                        if (bidLive < 0) bidLive = 0;
                    } catch (Exception exception) {
                        LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(),
                                this.getClass().getName(),
                                bidLive,
                                exception.getLocalizedMessage());
                    }
                }
                // Example: now 100,000 ms and bid_cashed_time 40,000 give diff 60 s; with bid_live
                // 30 a new bid is requested, with bid_live 120 the cached model is replayed below.
                // With bid_live absent or 0 every call with a non-negative diff requests again.
                initBitTimeResponse(localExtras);
                // Request a new bid when the cached one has outlived its lifetime or is missing
                double diff = (System.currentTimeMillis() - bidLiveResponseTime) / 1000.0;
                if (diff >= bidLive || biddingDataModel == null) {

                    DTBAdRequest adLoaderVideo = new DTBAdRequest();
                    // A non-numeric "isVideo" or "isSetPad" value makes parseInt throw, which the
                    // outer catch turns into onBiddingError.
                    if (serverExtras.containsKey("isVideo") && Integer.parseInt(serverExtras.get("isVideo")) == 1) {
                        if (localExtras.containsKey("isSetPad")
                                && Integer.parseInt(String.valueOf(localExtras.get("isSetPad"))) == 1) {
                            defaultWidth = 768;
                            defaultHeight = 1024;
                        }
                        biddingDtbAdSize = new DTBAdSize.DTBVideo(defaultWidth, defaultHeight, serverExtras.get("slotUUID"));
                    } else {
                        biddingDtbAdSize = new DTBAdSize.DTBInterstitialAdSize(serverExtras.get("slotUUID"));
                    }
                    biddingDtbAdSize.setPubSettings(createPrivacyData());
                    adLoaderVideo.setSizes(biddingDtbAdSize);
                    // The callback runs after loadBidding has returned, so the listener it reads
                    // may have been replaced or cleared since.
                    adLoaderVideo.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(@NotNull AdError adError) {
                            // The catch only logs, so an exception thrown by the listener never
                            // propagates into the SDK.
                            try {
                                if (isListenerAvailable()) {
                                    customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, adError.getMessage());
                                }

                            } catch (Exception exception) {
                                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(),
                                        adError, localExtras, serverExtras);
                            }
                        }

                        @Override
                        public void onSuccess(@NotNull DTBAdResponse dtbAdResponse) {
                            try {
                                // First tries the price point for the whole response; a price with
                                // no listener still falls through to the per-ad matching branch.
                                String bidVideo = SDKUtilities.getPricePoint(dtbAdResponse);
                                if (bidVideo != null && isListenerAvailable()) {
                                    biddingDataModel = new BiddingDataModel(createBiddingParams(bidVideo, localExtras),
                                            null, dtbAdResponse, new AtomicBoolean());
                                    customEventListener.onBiddingLoaded(biddingDataModel);
                                } else if (biddingDtbAdSize != null) {
                                    // This path runs when no price point came back directly. Every
                                    // ad in the response that matches both the slot UUID and the
                                    // ad type reports its own loaded or error callback. If nothing
                                    // matches, an error callback reaches the listener.
                                    boolean matched = false;
                                    for (int i = 0; i < dtbAdResponse.getDTBAds().size(); i++) {
                                        DTBAdSize dtbAd = dtbAdResponse.getDTBAds().get(i);
                                        // Each match calls the listener, so a response with two
                                        // matching ads yields two callbacks, and the last model
                                        // built stays cached.
                                        if (dtbAd.getSlotUUID().equals(biddingDtbAdSize.getSlotUUID()) &&
                                                dtbAd.getDTBAdType().equals(biddingDtbAdSize.getDTBAdType())) {
                                            matched = true;
                                            String biddingPricePoints = dtbAdResponse.getPricePoints(dtbAd);
                                            if (biddingPricePoints != null && isListenerAvailable()) {
                                                biddingDataModel = new BiddingDataModel(createBiddingParams(biddingPricePoints,
                                                        localExtras), null, dtbAdResponse, new AtomicBoolean());
                                                customEventListener.onBiddingLoaded(biddingDataModel);
                                            } else if (isListenerAvailable()) {
                                                // The detail passed is null whenever the listener
                                                // was already set at the first check, because only a
                                                // null bidVideo leads here then.
                                                customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, bidVideo);
                                            }
                                        }
                                    }
                                    if (!matched && isListenerAvailable()) {
                                        customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, bidVideo);
                                    }
                                } else if (isListenerAvailable()) {
                                    customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, bidVideo);
                                }
                                // Logged after every branch, including those that reported an
                                // error.
                                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_OK.getText(),
                                        getClass(), dtbAdResponse.toString(), localExtras, serverExtras);
                            } catch (Exception exception) {
                                // Any exception in the success handling, for example from a
                                // listener or from reading the response, becomes a bidding error
                                // rather than escaping into the SDK.
                                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(),
                                        dtbAdResponse.toString(), localExtras, serverExtras);
                                if (isListenerAvailable()) {
                                    customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, exception.getLocalizedMessage());
                                }
                            }
                        }
                    });
                } else if (customEventListener != null && biddingDataModel != null) {
                    // Replays the cached bid without a network request; with no listener nothing
                    // is reported at all.
                    customEventListener.onBiddingLoaded(biddingDataModel);
                }
            } else {
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(), this, localExtras, serverExtras);
                if (isListenerAvailable()) {
                    customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, "slotUUID");
                }
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(), this, localExtras, serverExtras, e.getLocalizedMessage());
            if (isListenerAvailable()) {
                customEventListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Requires a BiddingDataModel holding a DTBAdResponse; without one it fails at once instead of
     * fetching.
     */
    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener
                                            fadsCustomEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        if (serverExtras.containsKey("slotUUID")) {
            interstitialLoaded.set(false);
            customEventListener = fadsCustomEventInterstitialListener;
            try {
                // A model passed in localExtras replaces the one cached by loadBidding; otherwise
                // the cached one is used.
                if (localExtras.containsKey("bid_data_model")
                        && localExtras.get("bid_data_model") instanceof BiddingDataModel)
                    biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");

                initBitTimeResponse(localExtras);
                if (biddingDataModel != null && biddingDataModel.getDtbAdResponse() != null) {
                    // The rendering bundle of the winning response is what lets fetchAd load the
                    // creative that matches the bid.
                    createView(context, biddingDataModel.getDtbAdResponse().getRenderingBundle());
                } else {
                    if (isListenerAvailable()) {
                        customEventListener.onInterstitialFailed(LogMessages.INTERSTITIAL_INIT_ERROR);
                    }
                    LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(),
                            this.getClass().getName(), "biddingDataModel", localExtras, "loadInterstitial");
                }
            } catch (Exception exception) {
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), exception.getLocalizedMessage());
                if (isListenerAvailable()) {
                    customEventListener.onInterstitialFailed(LogMessages.INTERSTITIAL_INIT_ERROR);
                }
            }
        } else {
            if (isListenerAvailable()) {
                customEventListener.onInterstitialFailed(LogMessages.INTERSTITIAL_INIT_ERROR);
            }
        }
    }

    /**
     * Drops the ad, the cached bid, the request size and the listener; bidLive,
     * bidLiveResponseTime and the default sizes persist, and isReady turns false because
     * interstitial is null.
     */
    @Override
    protected void onInvalidate() {
        if (interstitial != null) {
            interstitial = null;
        }
        biddingDataModel = null;
        biddingDtbAdSize = null;
        customEventListener = null;
    }

    @Override
    protected void onInvalidateBidding() {
        // Only detaches the listener; the cached bid survives, so a later loadBidding within its
        // lifetime can replay it.
        customEventListener = null;
    }

    @Override
    protected void showInterstitial() {
        // Does nothing before createView; callers are expected to check isReady first.
        if (interstitial != null) {
            interstitial.show();
        }
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        // Creative id is not reported for this network.
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        // Revenue is not reported here; the price travels in the bidding params instead.
        return null;
    }

    @Override
    public void onAdLoaded(View view) {
        // Sets the flag even with no listener, so a creative loaded after invalidation still
        // counts as loaded while interstitial remains set.
        interstitialLoaded.set(true);
        if (customEventListener != null) {
            customEventListener.onInterstitialLoaded();
        } else {
            // With no listener the loaded creative cannot be delivered, so a skip event is sent
            // with the liid network from the saved localExtras.
            AnalyticsSkippedCachedAdUseCase analyticsSkippedCachedAdUseCase = AnalyticsSkippedCachedAdUseCase.INSTANCE;
            analyticsSkippedCachedAdUseCase.sendEvent(
                    "ad_interstitial_skip_cached",
                    "interstitial",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null
            );
        }
    }

    @Override
    public void onAdFailed(View view) {
        // Clearing the flag keeps isReady false after a failed fetch.
        interstitialLoaded.set(false);
        if (customEventListener != null) {
            customEventListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), "onAdFailed");
    }

    @Override
    public void onImpressionFired(View view) {
        // One impression callback from the SDK is reported to the listener as both shown and
        // impression, in that order.
        if (customEventListener != null) {
            customEventListener.onInterstitialShown();
            customEventListener.onInterstitialImpression();
        }
    }

    @Override
    public void onAdClicked(View view) {
        if (customEventListener != null) customEventListener.onInterstitialClicked();
        LogManager.Companion.log(LogMessages.INTERSTITIAL_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), "onAdClicked");
    }

    @Override
    public void onAdLeftApplication(View view) {
        // Only logged; the listener receives no event for leaving the app.
        LogManager.Companion.log(LogMessages.INTERSTITIAL_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), "onAdLeftApplication");
    }

    @Override
    public void onAdClosed(View view) {
        // A closed interstitial cannot be shown again, so isReady turns false until a new load
        // completes.
        interstitialLoaded.set(false);
        if (customEventListener != null) customEventListener.onInterstitialDismissed();
    }

    @Override
    public void onAdError(View view) {
        // Delegates to the interface's default handling; the listener is not notified here.
        DTBAdInterstitialListener.super.onAdError(view);
    }

    /**
     * Opening is not forwarded; the shown event is sent from onImpressionFired instead.
     */
    @Override
    public void onAdOpen(View view) {
    }

    @Override
    public void onVideoCompleted(View view) {
        DTBAdInterstitialListener.super.onVideoCompleted(view);
    }
}
