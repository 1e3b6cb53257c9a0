/*
 * Adapts a Pangle full-screen video ad to the FadsKit interstitial contract. loadInterstitial
 * reads the placement id from the server extras and an optional bid model from the local extras,
 * then builds an AdSlot and passes it to a new inner loader that requests the ad. The loader's
 * load callback stores the ad and sets its loaded flag, and isReady and showFullVideo both check
 * these before anything is shown. The inner loader is a non-static inner class, so all of its
 * callbacks report through the outer eventInterstitialListener. onInvalidate destroys the loader
 * and clears that listener, after which every callback stays silent.
 */
package com.almedex.fadskit.sdk.ads.pangle;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PangleAdInterstitial extends FadsCustomEventInterstitial {

    private static final String ADAPTER_NAME = PangleAdInterstitial.class.getSimpleName();
    /**
     * Replaced on each load. isReady reads its private fields directly, which the inner-class
     * relationship allows.
     */
    private PangleAdInterstitialFullVideoLoader mFullVideoLoader;
    private String mPlacementId;
    /**
     * Null before the first load and after onInvalidate. Every callback checks it for null, so
     * events that arrive after invalidation are dropped.
     */
    @Nullable
    private FadsCustomEventInterstitialListener eventInterstitialListener;
    private Map<String, Object> localExtras = new HashMap<>();
    @Nullable
    private BiddingDataModel biddingDataModel = null;

    @Override
    @Nullable
    protected String getCreativeId() {
        return null;
    }

    @Override
    protected @Nullable
    String getRevenue() {
        return null;
    }

    @NonNull
    public String getAdNetworkId() {
        // Falls back when no load has stored an id yet, so callers never receive null.
        return mPlacementId == null ? "" : mPlacementId;
    }

    @Override
    protected boolean isReady() {
        // All three conditions must hold. After destroy the ad is null, so this returns false even
        // though mIsLoaded is not reset.
        return mFullVideoLoader != null && mFullVideoLoader.mIsLoaded && mFullVideoLoader.mTTFullScreenVideoAd != null;
    }

    @Override
    protected void loadInterstitial(@NotNull Context context,
                                    @NotNull FadsCustomEventInterstitialListener interstitialListener,
                                    @NotNull Map<String, Object> localExtras,
                                    @NotNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        eventInterstitialListener = interstitialListener;
        try {
            // mPlacementId is read from the server extras on every call; an empty one fails the
            // request as a configuration error.
            mPlacementId = serverExtras.get(PangleAdapterConfiguration.AD_PLACEMENT_ID_EXTRA_KEY);
            if (TextUtils.isEmpty(mPlacementId)) {
                LogManager.Companion.log(ADAPTER_NAME, "Invalid Pangle placement ID. Failing ad request. Ensure the ad placement ID is valid on the dashboard.");

                if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
            // The bid model is optional and only taken when the value has the expected type.
            // Otherwise the field is left null for this load.
            biddingDataModel = null;
            if (localExtras.containsKey("bid_data_model") && localExtras.get("bid_data_model") instanceof BiddingDataModel) {
                biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");
            }
            final TTAdManager pangleAdManager = PangleAdapterConfiguration.getPangleSdkManager();
            final AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId(mPlacementId);
            // The slot is marked for bidding only when a bid model arrived and it carries at least
            // one bidding value.
            if (biddingDataModel != null && !biddingDataModel.getBiddingValues().isEmpty()) {
                builder.withBid("");
            }
            // Requests a portrait 1080 by 1920 creative size.
            builder.setImageAcceptedSize(1080, 1920);
            // A new loader for each request, so the loaded flag and ad from an earlier request do
            // not carry over to this one.
            mFullVideoLoader = new PangleAdInterstitialFullVideoLoader(context);
            // The native loader is built from the application context. The loader checks it again
            // for null before issuing the request.
            mFullVideoLoader.loadAdFullVideoListener(builder.build(), pangleAdManager.createAdNative(context.getApplicationContext()));
        } catch (Exception exception) {
            LogManager.Companion.log(ADAPTER_NAME, " error Pangle: " + exception.getLocalizedMessage());
            if (eventInterstitialListener != null)
                eventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_ADAPTER_FAILED);
        }

    }

    @Override
    protected void onInvalidate() {
        if (mFullVideoLoader != null)
            mFullVideoLoader.destroy();
        eventInterstitialListener = null;
    }

    @Override
    protected void showInterstitial() throws Exception {
        final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Showing needs both a loader and a current Activity from the service locator. If either
        // is missing, SHOW_FAILED is reported instead.
        if (mFullVideoLoader != null && serviceLocator != null && serviceLocator.getActivity() != null)
            mFullVideoLoader.showFullVideo(serviceLocator.getActivity());
        else if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
        }
    }

    /**
     * Holds one ad request and its result. Because it is not static, its listeners reach the outer
     * listener field and so follow that field when onInvalidate clears it.
     */
    public class PangleAdInterstitialFullVideoLoader {
        private Context mContext;
        private boolean mIsLoaded;
        private TTFullScreenVideoAd mTTFullScreenVideoAd;

        PangleAdInterstitialFullVideoLoader(Context context) {
            mContext = context;
        }

        void loadAdFullVideoListener(final AdSlot adSlot, final TTAdNative ttAdManager) {
            // A destroyed loader has a null mContext, so it fails here with a configuration error.
            // The same happens for a missing native loader or slot, or an empty code id.
            if (ttAdManager == null ||
                    mContext == null ||
                    adSlot == null ||
                    TextUtils.isEmpty(adSlot.getCodeId())) {
                if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
            // The result arrives asynchronously through mLoadFullVideoAdListener.
            ttAdManager.loadFullScreenVideoAd(adSlot, mLoadFullVideoAdListener);
        }

        void showFullVideo(Activity activity) {
            // Checked again here, so showing on a loader that is not ready or has been destroyed
            // reports SHOW_FAILED instead of calling the SDK.
            if (mTTFullScreenVideoAd != null && mIsLoaded) {
                mTTFullScreenVideoAd.showFullScreenVideoAd(activity);
            } else if (eventInterstitialListener != null) {
                eventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }

        }

        /**
         * Drops the ad and both listener references. mIsLoaded is left as it is, but the null ad
         * makes isReady false.
         */
        public void destroy() {
            mContext = null;
            mTTFullScreenVideoAd = null;
            mLoadFullVideoAdListener = null;
            mFullScreenVideoAdInteractionListener = null;
        }


        /**
         * Field initializers run when the loader is constructed, so this listener already exists
         * when loadAdFullVideoListener passes it to the SDK.
         */
        private TTAdNative.FullScreenVideoAdListener mLoadFullVideoAdListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_ADAPTER_FAILED);
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // A null ad in a load callback is reported with SHOW_FAILED rather than a load
                // error.
                if (ad != null) {
                    mIsLoaded = true;
                    mTTFullScreenVideoAd = ad;
                    // The interaction listener is attached at load time, so later show, click and
                    // close events from this ad reach the outer listener.
                    mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);

                    if (eventInterstitialListener != null) {
                        eventInterstitialListener.onInterstitialLoaded();
                    }
                } else if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }

            @Override
            public void onFullScreenVideoCached() {
            }
        };

        private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                // A single onAdShow reports both shown and impression, in that order.
                if (eventInterstitialListener != null) {
                    eventInterstitialListener.onInterstitialShown();
                    eventInterstitialListener.onInterstitialImpression();
                }
            }


            @Override
            public void onAdVideoBarClick() {
                if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialClicked();
            }

            @Override
            public void onAdClose() {
                if (eventInterstitialListener != null)
                    eventInterstitialListener.onInterstitialDismissed();
            }

            @Override
            public void onSkippedVideo() {
            }

            @Override
            public void onVideoComplete() {
            }
        };
    }
}
