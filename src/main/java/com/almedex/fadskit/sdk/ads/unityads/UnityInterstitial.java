/*
 * Adapts Unity Ads full-screen interstitials to the kit's interstitial custom event.
 * loadInterstitial saves the context, placement id and listener and clears the loaded flag, then
 * either starts SDK initialization, failing the current request, or calls UnityAds.load with the
 * shared load listener. A successful load sets the flag that isReady returns. showInterstitial
 * needs the saved context to be an Activity, commits a rising mediation ordinal and shows the
 * placement with this object receiving the show callbacks, which are forwarded to the listener.
 * onInvalidate drops the listener and context and clears the flag.
 */
package com.almedex.fadskit.sdk.ads.unityads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityInterstitial extends FadsCustomEventInterstitial implements IUnityAdsShowListener {
    private static final String ADAPTER_NAME = "UnityInterstitial";
    /**
     * Must be an Activity for showInterstitial to show anything.
     */
    private Context mContext = null;
    /**
     * Replaced on each load from the server extras, and again by a failed load with the id Unity
     * reports.
     */
    private String mPlacementId = "video";
    private FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener;
    /**
     * False at the start of each load and after invalidation; set true only when a load completes
     * while a listener is attached.
     */
    private final AtomicBoolean isLoaded = new AtomicBoolean();
    /**
     * Counts show attempts on this instance; it is pre-incremented, so the first show sends
     * ordinal 1 and the second sends 2.
     */
    private int impressionOrdinal;
    @Nullable
    private Map<String, Object> localExtras = null;


    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // If the adapter was invalidated before the load finished, isLoaded stays false and
            // only an analytics event is sent.
            if (fadsCustomEventInterstitialListener != null) {
                isLoaded.set(true);
                fadsCustomEventInterstitialListener.onInterstitialLoaded();
                LogManager.Companion.log(LogMessages.LOAD_SUCCESS.getText() + ADAPTER_NAME);
            } else {
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            // A later show on this instance uses the placement id Unity reported for the failure.
            mPlacementId = placementId;
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), message);
            if (fadsCustomEventInterstitialListener != null)
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
        }
    };


    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }


    @Override
    protected boolean isReady() {
        return isLoaded.get();
    }


    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }


    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitial.FadsCustomEventInterstitialListener customEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        mContext = context;
        mPlacementId = UnityRouter.placementIdForServerExtras(serverExtras, mPlacementId);
        fadsCustomEventInterstitialListener = customEventInterstitialListener;
        // Clears the previous load's result so isReady is false until this load succeeds.
        isLoaded.set(false);
        // Check is UnityAds already initialized before load Ad
        if (!UnityAds.isInitialized()) {
            // When the SDK is not yet initialized, initialization is started, the listener gets a
            // configuration error right away, and no load is made for this request.
            UnityRouter.initUnityAds(serverExtras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    LogManager.Companion.log(ADAPTER_NAME + "Unity Ads successfully initialized.");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    // A failure is logged only when Unity supplies a message; nothing else reacts
                    // to it here.
                    if (message != null) {
                        LogManager.Companion.log(ADAPTER_NAME + "Unity Ads failed to initialize initialize with message: " + message);
                    }

                }
            });
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }
        // The result arrives on mUnityLoadListener, not on this object's show callbacks.
        UnityAds.load(mPlacementId, mUnityLoadListener);
    }

    @Override
    protected void onInvalidate() {
        // The placement id, impression ordinal and localExtras survive, so a late load can still
        // send its analytics event.
        fadsCustomEventInterstitialListener = null;
        isLoaded.set(false);
        mContext = null;
    }

    /*  IUnityAdsShow  */
    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // The completion state is ignored; every completion, skipped or finished, is reported as a
        // dismissal.
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (fadsCustomEventInterstitialListener != null) {
            // UnityRouter maps the Unity show error to the kit's error code.
            LogMessages errorCode = UnityRouter.UnityAdsUtils.getErrorCode(error);
            fadsCustomEventInterstitialListener.onInterstitialFailed(errorCode);
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (fadsCustomEventInterstitialListener != null) {
            // A show start is reported both as shown and as an impression, in that order.
            fadsCustomEventInterstitialListener.onInterstitialShown();
            fadsCustomEventInterstitialListener.onInterstitialImpression();
        }
    }

    @Override
    protected void showInterstitial() {
        // An application or other non-Activity context cannot show the ad, so the listener gets a
        // configuration error.
        if (mContext != null && (mContext instanceof Activity)) {
            MediationMetaData metaData = new MediationMetaData(mContext);
            metaData.setOrdinal(++impressionOrdinal);
            // The metadata is committed before the show call so the ordinal is recorded before
            // this impression begins.
            metaData.commit();
            UnityAds.show((Activity) mContext, mPlacementId, this);
        } else {
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

}
