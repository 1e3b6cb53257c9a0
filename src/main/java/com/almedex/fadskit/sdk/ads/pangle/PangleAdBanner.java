/*
 * Loads a Pangle express banner and exposes its rendered view through bannerView(). loadBanner
 * reads the placement id and an optional bidding model and builds an AdSlot. It hands the slot to
 * the inner PangleAdBannerExpressLoader together with an ad-native loader created from the Pangle
 * SDK manager. The inner loader requests the banner, takes the first returned ad, attaches
 * interaction and dislike callbacks, and renders the ad. Only a successful render stores the view
 * and reports onBannerLoaded; request errors, empty fills and render failures go to
 * onBannerFailed. The inner loader writes the outer eventBannerListener and bannerView fields
 * directly, so onInvalidate clears the listener and destroys the loader to stop any further
 * reports.
 */
package com.almedex.fadskit.sdk.ads.pangle;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for Pangle banner
 */

public class PangleAdBanner extends FadsCustomEventBanner {

    /**
     * Per instance, so getAdNetworkId returns the placement of this banner's most recent load.
     */
    private String mPlacementId;
    /**
     * Tag for this adapter's log lines, including those from the dislike callbacks.
     */
    private final static String ADAPTER_NAME = "PangleAdBanner";
    /**
     * Reset to null before the check below, so a bid model from an earlier load does not carry
     * over when the new local extras lack "bid_data_model".
     */
    @Nullable
    private BiddingDataModel biddingDataModel = null;
    @Nullable
    private CustomEventBannerListener eventBannerListener = null;
    /**
     * Starts as an empty map so getLiid can be called before any load.
     */
    private Map<String, Object> localExtras = new HashMap<>();
    private PangleAdBannerExpressLoader mAdExpressBannerLoader;
    /**
     * Set only by onRenderSuccess, so it stays null until rendering finishes and again after
     * onInvalidate.
     */
    @Nullable
    private View bannerView = null;

    /**
     * Index 0 is the width and index 1 the height passed to setExpressViewAcceptedSize; the pair
     * returned is 600 by 500 for any arguments.
     */
    public static int[] getAdSize(Integer width, Integer height) {
        return new int[]{
          600, 500
        };
    }

    @Override
    @Nullable
    protected View bannerView() {
        return bannerView;
    }

    @NonNull
    public String getAdNetworkId() {
        // Returns an empty string rather than null until a load has read a placement id.
        return mPlacementId == null ? "" : mPlacementId;
    }

    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NonNull @NotNull CustomEventBannerListener eventBannerListener,
                              @NonNull @NotNull Map<String, Object> localExtras,
                              @NonNull @NotNull Map<String, String> serverExtras) throws Exception {
        this.eventBannerListener = eventBannerListener;
        this.localExtras = localExtras;

        try {
            // The placement id comes only from the server extras under "placementId"; when it is missing
            // or empty, loading stops with a configuration error before any request.
            if (localExtras != null && !localExtras.isEmpty()) {
                mPlacementId = serverExtras.get("placementId");
                if (TextUtils.isEmpty(mPlacementId)) {
                    if (eventBannerListener != null) {
                        eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return;
                }
                biddingDataModel = null;
                if (localExtras.containsKey("bid_data_model") && localExtras.get("bid_data_model") instanceof BiddingDataModel) {
                    biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");
                }
            }
            // If either entry holds something other than an Integer, the cast throws and the catch
            // below reports a configuration failure; a missing entry only yields null.
            Integer width = (Integer) localExtras.get("ad_width");
            Integer height = (Integer) localExtras.get("ad_height");
            int[] adSize = getAdSize(width, height);
            AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId(mPlacementId)
                    .setExpressViewAcceptedSize(adSize[0], adSize[1]);

            // The slot is flagged for bidding only when a bid model was found and it holds at
            // least one bidding value.
            if (biddingDataModel != null && !biddingDataModel.getBiddingValues().isEmpty()) {
                builder.withBid("");
            }
            FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // Without a service locator or a current activity no request is made, and the listener
            // is told of the failure.
            if (fadsKitServiceLocator != null && fadsKitServiceLocator.getActivity() != null) {
                // The current activity becomes the loader's context, which is what lets
                // bindDislike attach its callback.
                mAdExpressBannerLoader = new PangleAdBannerExpressLoader(fadsKitServiceLocator.getActivity());
                TTAdManager pangleSdkManager = PangleAdapterConfiguration.getPangleSdkManager();
                mAdExpressBannerLoader.loadAdExpressBanner(builder.build(), pangleSdkManager.createAdNative(fadsKitServiceLocator.getActivity()));
            } else if (eventBannerListener != null) {
                eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Exception e) {
            // Exceptions here are logged and the listener is told of the failure.
            LogManager.Companion.log(ADAPTER_NAME, " error Pangle: " + e.getLocalizedMessage());
            if (eventBannerListener != null) {
                eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Cleared first so that SDK callbacks still in flight find a null listener and report
        // nothing.
        eventBannerListener = null;
        if (mAdExpressBannerLoader != null) {
            mAdExpressBannerLoader.destroy();
            mAdExpressBannerLoader = null;
        }
        bannerView = null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    public class PangleAdBannerExpressLoader {

        /**
         * Only an Activity context gets a dislike callback; a null context makes
         * loadAdExpressBanner fail before any request.
         */
        private final Context mContext;
        /**
         * The first ad of the latest fill, kept so destroy can release it.
         */
        private TTNativeExpressAd mTTNativeExpressAd;

        PangleAdBannerExpressLoader(Context context) {
            mContext = context;
        }

        /**
         * Request results: both SDK errors and empty fills reach the outer listener as
         * configuration errors, so load success is signalled only later, by a render callback.
         */
        private TTAdNative.NativeExpressAdListener mTTNativeExpressAdListener = new TTAdNative.NativeExpressAdListener() {
            /**
             * 广告加载失败时回调
             */
            @Override
            public void onError(int code, String msg) {
                LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(),
                        getClass().getName(),
                        LogMessages.LOAD_FAILED.getText(),
                        code,
                        msg);
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
            }

            /**
             * 广告加载完成时回调
             */
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list is logged as no fill.
                if (ads == null || ads.size() == 0) {
                    LogManager.Companion.log(ADAPTER_NAME, LogMessages.NETWORK_NO_FILL.getText());
                    if (eventBannerListener != null) {
                        eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return;
                }
                // Only the first ad is used. The interaction listener is set before render() so
                // that the render result reaches the callbacks below.
                mTTNativeExpressAd = ads.get(0);
                mTTNativeExpressAd.setExpressInteractionListener(mExpressAdInteractionListener);
                bindDislike(mTTNativeExpressAd);
                mTTNativeExpressAd.render();
            }
        };

        private TTNativeExpressAd.ExpressAdInteractionListener mExpressAdInteractionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {

            /**
             * 广告展示
             */
            @Override
            public void onAdShow(View view, int type) {
                // The impression is logged together with the local extras and is not forwarded to
                // the banner listener.
                LogManager.Companion.log(LogMessages.BANNER_IMPRESSION_ADAPTER_CALLBACK.getText(),
                        getClass().getName(), localExtras);
            }

            /**
             * 广告点击
             */
            @Override
            public void onAdClicked(View view, int type) {
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerClicked();
                }

            }

            /**
             * 渲染失败
             */
            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(),
                        getClass().getName(),
                        LogMessages.LOAD_FAILED.getText(),
                        code,
                        msg);
                if (eventBannerListener != null) {
                    // Unlike request failures, a render failure reports its own render error type.
                    eventBannerListener.onBannerFailed(LogMessages.BANNER__RENDER_ERROR);
                }
            }

            /**
             * 渲染成功
             */
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The view is stored before onBannerLoaded so that bannerView() already returns it
                // during that callback.
                bannerView = view;
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerLoaded();
                }
            }
        };

        /**
         * 设置广告的不喜欢回调
         */
        private void bindDislike(TTNativeExpressAd ad) {
            // With a non-Activity context no dislike callback is set and the ad is still rendered.
            if (mContext instanceof Activity) {
                ad.setDislikeCallback((Activity) mContext, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int index, String option) {
                        LogManager.Companion.log(ADAPTER_NAME, "Pangle DislikeInteractionCallback onSelected(): " + option);
                    }

                    @Override
                    public void onCancel() {
                        LogManager.Companion.log(ADAPTER_NAME, "Pangle DislikeInteractionCallback onCancel()");
                    }

                    @Override
                    public void onRefuse() {
                        LogManager.Companion.log(ADAPTER_NAME, "Pangle DislikeInteractionCallback onRefuse()");
                    }
                });
            }
        }

        /**
         * 释放资源
         */
        public void destroy() {
            if (mTTNativeExpressAd != null) {
                mTTNativeExpressAd.destroy();
                mTTNativeExpressAd = null;
            }
            // Both callback fields are nulled, so this loader holds no listeners after destroy.
            mExpressAdInteractionListener = null;
            mTTNativeExpressAdListener = null;
        }


        /**
         * 加载express自渲染广告
         */
        public void loadAdExpressBanner(AdSlot adSlot, TTAdNative adNativeLoader) {
            // A missing context, slot or ad-native loader, or an empty code id, fails with a
            // configuration error without any call to the SDK.
            if (mContext == null || adSlot == null || adNativeLoader == null) {
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }
            if (TextUtils.isEmpty(adSlot.getCodeId())) {
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }

            // 请求广告
            adNativeLoader.loadBannerExpressAd(adSlot, mTTNativeExpressAdListener);
        }
    }
}
