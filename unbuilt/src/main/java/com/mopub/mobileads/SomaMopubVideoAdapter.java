/*
 * Adapts Smaato rewarded interstitial ads to MoPub's BaseAd contract. load initializes the Smaato
 * SDK with the numeric publisherId, reads adSpaceId case-insensitively from the ad extras,
 * optionally builds request parameters from per-ad-space mediation settings, and starts a Smaato
 * load with one reused event listener. That listener stores the loaded ad and forwards Smaato
 * events to MoPub's load or interaction listener, and show presents the stored ad only while
 * Smaato reports it available. Every Smaato call goes through a static safedk_ wrapper that logs
 * the call and, when DexBridge reports the Smaato package enabled, times it with StartTimeStats;
 * otherwise the call is skipped and a default is returned where a value is due.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mopub.common.BaseLifecycleListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.logging.MoPubLog.AdapterLogEvent;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.rewarded.EventListener;
import com.smaato.sdk.rewarded.RewardedError;
import com.smaato.sdk.rewarded.RewardedInterstitial;
import com.smaato.sdk.rewarded.RewardedInterstitialAd;
import com.smaato.sdk.rewarded.RewardedRequestError;

import java.util.Map;
import java.util.TreeMap;

public class SomaMopubVideoAdapter extends BaseAd {

    /**
     * Used as the adapter tag in every log line and as the mediation network name sent to Smaato;
     * it stays null when the static block's MoPub check fails.
     */
    private static String ADAPTER_NAME = null;

    // The adapter name is only set when SafeDK has the MoPub SDK enabled.
    static {
        Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/SomaMopubVideoAdapter;-><clinit>()V");
        if (DexBridge.isSDKEnabled("com.mopub")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.mopub", "Lcom/mopub/mobileads/SomaMopubVideoAdapter;-><clinit>()V");
            safedk_SomaMopubVideoAdapter_clinit_9fb45a1c7ea406f4d7859aeb4698380d();
            instance.stopMeasure("Lcom/mopub/mobileads/SomaMopubVideoAdapter;-><clinit>()V");
        }
    }

    /**
     * Runs only from the static initializer and sets the name to the plain class name,
     * "SomaMopubVideoAdapter".
     */
    static void safedk_SomaMopubVideoAdapter_clinit_9fb45a1c7ea406f4d7859aeb4698380d() {
        ADAPTER_NAME = SomaMopubVideoAdapter.class.getSimpleName();
    }

    /**
     * Drops the stored ad when the host activity is destroyed, so a later show takes its failure
     * branch and hasVideoAvailable reports false.
     */
    private final BaseLifecycleListener lifecycleListener = new BaseLifecycleListener() {
        @Override
        public final void onDestroy(@NonNull final Activity activity) {
            rewardedInterstitialAd = null;
        }
    };

    /**
     * Overwritten by each load from the extras; null before any load and also null when the extras
     * lack the key, which getAdNetworkId maps to an empty string.
     */
    private String adSpaceId;
    /**
     * Created on the first load and reused by later loads, so every Smaato request made by this
     * instance reports to the same inner listener.
     */
    private RewardedInterstitialEventListener eventListener;
    /**
     * Written only by onAdLoaded and cleared only by the lifecycle onDestroy; show and
     * hasVideoAvailable read it.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;

    /**
     * True only when an ad has been stored and Smaato still reports it presentable; the wrapper
     * answers false when the Smaato package is disabled.
     */
    private boolean hasVideoAvailable() {
        return rewardedInterstitialAd != null && safedk_RewardedInterstitialAd_isAvailableForPresentation_020d2ac0ecd5cc22d48470178c04f3ff(rewardedInterstitialAd);
    }

    /**
     * Does no SDK work and reports false; the Smaato SDK is instead initialized at the start of
     * every load.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity,
                                            @NonNull final AdData adData) throws Exception {
        return false;
    }

    /**
     * Overload taking the extras as two maps; it performs no initialization and returns true.
     */
    protected boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity,
                                            @NonNull final Map<String, Object> localExtras,
                                            @NonNull final Map<String, String> serverExtras) {
        return true;
    }

    /**
     * Releases nothing; the stored ad reference is dropped only by the lifecycle listener.
     */
    @Override
    protected void onInvalidate() {
    }

    @Override
    protected void show() {
        MoPubLog.log(adSpaceId, AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);
        // Needs both a stored ad and a true availability answer; with the Smaato package disabled
        // the wrapper answers false, so the failure branch runs even if an ad was stored.
        if (rewardedInterstitialAd != null && safedk_RewardedInterstitialAd_isAvailableForPresentation_020d2ac0ecd5cc22d48470178c04f3ff(rewardedInterstitialAd)) {
            safedk_RewardedInterstitialAd_showAd_00bff623c4dbd50e0b0baeed94e11e81(rewardedInterstitialAd);
        } else {
            // The failed show is logged and reported to the interaction listener.
            MoPubLog.log(adSpaceId, AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME);
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @Override
    protected void load(@NonNull final Context context, @NonNull final AdData adData) {
        try {
            // The publisherId extra must parse as a long, and re-stringifying normalizes it, e.g.
            // "0042" becomes "42"; a missing value, " 42" or "abc" throws NumberFormatException,
            // which the catch turns into ADAPTER_CONFIGURATION_ERROR.
            final String publisherId = String.valueOf(Long.parseLong((String) adData.getExtras().get("publisherId")));
            // Initialization runs on every load, before the ad space check, and uses the
            // application context cast to Application.
            safedk_SmaatoSdk_init_a518f984affecf50e6625e3fa71b5999(((Application) context.getApplicationContext()), publisherId);

            if (eventListener == null) {
                eventListener = new RewardedInterstitialEventListener();
            }

            // Copying into a case-insensitive TreeMap lets the id be found under "adSpaceId",
            // "adspaceid" or "ADSPACEID"; if several such keys exist, the one copied last
            // overwrites the others.
            final Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            map.putAll(adData.getExtras());
            adSpaceId = map.get("adSpaceId");

            // Covers both a missing key (null) and an empty value; load stops before any Smaato
            // load request, although SDK initialization above has already run.
            if (TextUtils.isEmpty(adSpaceId)) {
                final String warning = "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.";
                MoPubLog.log(adSpaceId, AdapterLogEvent.CUSTOM, ADAPTER_NAME, warning);
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }

            // Stays null when no mediation settings exist for this ad space, and the load is then
            // issued with null parameters.
            AdRequestParams requestParam = null;

            // Settings are looked up per ad space id, so this lookup must follow the adSpaceId
            // check above.
            final SomaRewardedVideoMediationSettings globalMediationSettings = MoPubRewardedVideoManager.getInstanceMediationSettings(SomaRewardedVideoMediationSettings.class, adSpaceId);

            if (globalMediationSettings != null) {
                // With the Smaato package disabled this builder is null; the setter and build
                // wrappers then return null without touching it, leaving requestParam null.
                final AdRequestParams.Builder builder = safedk_AdRequestParams_builder_da2980e4edf3c60957d5003d9b631078();

                final Object setting1 = globalMediationSettings.get("sma_ub_unique_id");

                // Only a String value is applied; a missing entry or any other type is ignored.
                // The setter's returned builder is discarded and build is called on the original
                // builder.
                if (setting1 instanceof String) {
                    safedk_AdRequestParams$Builder_setUBUniqueId_84068a7ffc4d1dd2fd33b58cd825b4bc(builder, (String) setting1);
                }

                requestParam = safedk_AdRequestParams$Builder_build_a0cb8f15fd6caa175e160df59769201b(builder);
            }

            // These three static settings are made before loadAd so they are already set when the
            // request is issued; the network name is ADAPTER_NAME, which can be null.
            safedk_RewardedInterstitial_setMediationNetworkName_678598a90a54f485ecbda1e3d7a4b59d(ADAPTER_NAME);
            safedk_RewardedInterstitial_setMediationNetworkSDKVersion_d336c9855b6abec181e6284c3143cd77("5.9.1");
            safedk_RewardedInterstitial_setMediationAdapterVersion_1c6e23c99c884ee7905b3154db894e27("5.9.1");
            safedk_RewardedInterstitial_loadAd_4be61bd6bf06b3f07b6f6462915fc656(adSpaceId, eventListener, requestParam);
            // Logged after loadAd returns, so an exception thrown during the load skips this line
            // and goes to the catch.
            MoPubLog.log(adSpaceId, AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
        } catch (final Exception e) {
            // Any exception in the block, including a bad publisherId or a failed cast, ends here
            // and is reported to the load listener as a configuration error.
            MoPubLog.log(adSpaceId, AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, e.getLocalizedMessage(), "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.");
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Bridges Smaato callbacks to MoPub: load outcomes go to mLoadListener, while display, click,
     * reward, error and expiry events go to mInteractionListener, each guarded against a null
     * listener.
     */
    private class RewardedInterstitialEventListener implements EventListener {

        @Override
        public final void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            MoPubLog.log(adSpaceId, AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
            // Keeps the ad Smaato hands back so show and hasVideoAvailable can use it; a later
            // successful load replaces any ad stored before.
            SomaMopubVideoAdapter.this.rewardedInterstitialAd = rewardedInterstitialAd;
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        }

        @Override
        public final void onAdFailedToLoad(@NonNull RewardedRequestError rewardedRequestError) {
            // Unwraps the request error to its RewardedError text for the log; MoPub only receives
            // INTERNAL_ERROR, so the Smaato cause appears only in the log.
            MoPubLog.log(adSpaceId, AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, safedk_RewardedError_toString_606ccf4f6dc5615fb18c7bab8a3e8195(safedk_RewardedRequestError_getRewardedError_90a409bee5417634ffcad06eb9988422(rewardedRequestError)));
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }

        @Override
        public final void onAdError(@NonNull RewardedInterstitialAd rewardedInterstitialAd, @NonNull RewardedError rewardedError) {
            // Errors on an ad that already loaded go to the interaction listener, not the load
            // listener, as INTERNAL_ERROR.
            MoPubLog.log(adSpaceId, AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Smaato rewarded video ad error. Error: " + safedk_RewardedError_toString_606ccf4f6dc5615fb18c7bab8a3e8195(rewardedError));
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }

        @Override
        public final void onAdClosed(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            MoPubLog.log(adSpaceId, AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Smaato rewarded video ad closed.");
            if (mInteractionListener != null) {
                // Dismissal is forwarded without clearing the stored ad reference.
                mInteractionListener.onAdDismissed();
            }
        }

        @Override
        public final void onAdClicked(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            MoPubLog.log(adSpaceId, AdapterLogEvent.CLICKED, ADAPTER_NAME);
            if (mInteractionListener != null) {
                mInteractionListener.onAdClicked();
            }
        }

        @Override
        public final void onAdStarted(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            // Playback start counts both as shown and as an impression, so MoPub receives
            // onAdShown then onAdImpression from this single event.
            MoPubLog.log(adSpaceId, AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
            if (mInteractionListener != null) {
                mInteractionListener.onAdShown();
                mInteractionListener.onAdImpression();
            }
        }

        @Override
        public final void onAdReward(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            MoPubLog.log(adSpaceId, AdapterLogEvent.SHOULD_REWARD, ADAPTER_NAME);
            if (mInteractionListener != null) {
                // Completion is reported with a fixed success reward, label "" and amount 0,
                // regardless of the ad passed in.
                mInteractionListener.onAdComplete(MoPubReward.success("", 0));
            }
        }

        @Override
        public final void onAdTTLExpired(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            // Expiry is reported as a failure with EXPIRED through the interaction listener; the
            // stored ad reference is left in place.
            MoPubLog.log(adSpaceId, AdapterLogEvent.EXPIRED, ADAPTER_NAME);
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.EXPIRED);
            }
        }

    }

    @Override
    protected String getAdNetworkId() {
        return getValidOrEmptyAdSpaceId();
    }

    /**
     * Maps a null adSpaceId (before any load, or when the extras lacked the key) to an empty
     * string; an empty extra value passes through as empty.
     */
    private String getValidOrEmptyAdSpaceId() {
        return adSpaceId == null ? "" : adSpaceId;
    }

    /**
     * Logs the call and, only when the Smaato package is enabled, initializes the Smaato SDK
     * between start and stop timing marks; otherwise no initialization happens.
     */
    public static void safedk_SmaatoSdk_init_a518f984affecf50e6625e3fa71b5999(Application application, String publisherId) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/core/SmaatoSdk;->init(Landroid/app/Application;Ljava/lang/String;)V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/core/SmaatoSdk;->init(Landroid/app/Application;Ljava/lang/String;)V");
            SmaatoSdk.init(application, publisherId);
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/SmaatoSdk;->init(Landroid/app/Application;Ljava/lang/String;)V");
        }
    }

    /**
     * Same pattern for the static mediation network name: when the Smaato package is disabled the
     * name is never set.
     */
    public static void safedk_RewardedInterstitial_setMediationNetworkName_678598a90a54f485ecbda1e3d7a4b59d(String networkName) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkName(Ljava/lang/String;)V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkName(Ljava/lang/String;)V");
            RewardedInterstitial.setMediationNetworkName(networkName);
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkName(Ljava/lang/String;)V");
        }
    }

    /**
     * Sets the mediation network SDK version only when the Smaato package is enabled, timed like
     * the other wrappers.
     */
    public static void safedk_RewardedInterstitial_setMediationNetworkSDKVersion_d336c9855b6abec181e6284c3143cd77(String version) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkSDKVersion(Ljava/lang/String;)V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkSDKVersion(Ljava/lang/String;)V");
            RewardedInterstitial.setMediationNetworkSDKVersion(version);
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationNetworkSDKVersion(Ljava/lang/String;)V");
        }
    }

    /**
     * Sets the mediation adapter version only when the Smaato package is enabled, timed like the
     * other wrappers.
     */
    public static void safedk_RewardedInterstitial_setMediationAdapterVersion_1c6e23c99c884ee7905b3154db894e27(String version) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationAdapterVersion(Ljava/lang/String;)V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationAdapterVersion(Ljava/lang/String;)V");
            RewardedInterstitial.setMediationAdapterVersion(version);
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitial;->setMediationAdapterVersion(Ljava/lang/String;)V");
        }
    }

    /**
     * Issues the Smaato load; when the package is disabled no request is made, so no listener
     * callback follows from this call.
     */
    public static void safedk_RewardedInterstitial_loadAd_4be61bd6bf06b3f07b6f6462915fc656(String adSpaceId, EventListener eventListener, AdRequestParams adRequestParams) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitial;->loadAd(Ljava/lang/String;Lcom/smaato/sdk/rewarded/EventListener;Lcom/smaato/sdk/core/repository/AdRequestParams;)V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitial;->loadAd(Ljava/lang/String;Lcom/smaato/sdk/rewarded/EventListener;Lcom/smaato/sdk/core/repository/AdRequestParams;)V");
            RewardedInterstitial.loadAd(adSpaceId, eventListener, adRequestParams);
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitial;->loadAd(Ljava/lang/String;Lcom/smaato/sdk/rewarded/EventListener;Lcom/smaato/sdk/core/repository/AdRequestParams;)V");
        }
    }

    /**
     * Presents the ad only when the Smaato package is enabled; show reaches this only after the
     * availability wrapper returned true.
     */
    public static void safedk_RewardedInterstitialAd_showAd_00bff623c4dbd50e0b0baeed94e11e81(RewardedInterstitialAd ad) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->showAd()V");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->showAd()V");
            ad.showAd();
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->showAd()V");
        }
    }

    /**
     * Unlike the void wrappers, this one returns false early when disabled, which sends show into
     * its failure branch.
     */
    public static boolean safedk_RewardedInterstitialAd_isAvailableForPresentation_020d2ac0ecd5cc22d48470178c04f3ff(RewardedInterstitialAd ad) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->isAvailableForPresentation()Z");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->isAvailableForPresentation()Z");
        boolean isAvailableForPresentation = ad.isAvailableForPresentation();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedInterstitialAd;->isAvailableForPresentation()Z");
        return isAvailableForPresentation;
    }

    /**
     * Returns null when the Smaato package is disabled instead of creating a builder.
     */
    public static AdRequestParams.Builder safedk_AdRequestParams_builder_da2980e4edf3c60957d5003d9b631078() {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/core/repository/AdRequestParams;->builder()Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/core/repository/AdRequestParams;->builder()Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        AdRequestParams.Builder builder = AdRequestParams.builder();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/repository/AdRequestParams;->builder()Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        return builder;
    }

    /**
     * Returns null when disabled without reading the builder, so the null builder from the
     * previous wrapper causes no exception here.
     */
    public static AdRequestParams.Builder safedk_AdRequestParams$Builder_setUBUniqueId_84068a7ffc4d1dd2fd33b58cd825b4bc(AdRequestParams.Builder builder, String uniqueId) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->setUBUniqueId(Ljava/lang/String;)Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->setUBUniqueId(Ljava/lang/String;)Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        AdRequestParams.Builder result = builder.setUBUniqueId(uniqueId);
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->setUBUniqueId(Ljava/lang/String;)Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;");
        return result;
    }

    /**
     * Also returns null when disabled before reading the builder, which is how requestParam ends
     * up null in that case.
     */
    public static AdRequestParams safedk_AdRequestParams$Builder_build_a0cb8f15fd6caa175e160df59769201b(AdRequestParams.Builder builder) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->build()Lcom/smaato/sdk/core/repository/AdRequestParams;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->build()Lcom/smaato/sdk/core/repository/AdRequestParams;");
        AdRequestParams build = builder.build();
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/repository/AdRequestParams$Builder;->build()Lcom/smaato/sdk/core/repository/AdRequestParams;");
        return build;
    }

    /**
     * When disabled, returns the object DexBridge.generateEmptyObject gives for String instead of
     * calling toString.
     */
    public static String safedk_RewardedError_toString_606ccf4f6dc5615fb18c7bab8a3e8195(RewardedError rewardedError) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedError;->toString()Ljava/lang/String;");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedError;->toString()Ljava/lang/String;");
            String result = rewardedError.toString();
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedError;->toString()Ljava/lang/String;");
            return result;
        }
        return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
    }

    /**
     * When disabled, returns the object DexBridge.generateEmptyObject gives for RewardedError
     * instead of reading the request error.
     */
    public static RewardedError safedk_RewardedRequestError_getRewardedError_90a409bee5417634ffcad06eb9988422(RewardedRequestError rewardedRequestError) {
        Logger.d("SmaatoSOMASDK|SafeDK: Call> Lcom/smaato/sdk/rewarded/RewardedRequestError;->getRewardedError()Lcom/smaato/sdk/rewarded/RewardedError;");
        if (DexBridge.isSDKEnabled("com.smaato")) {
            StartTimeStats.getInstance().startMeasure("com.smaato", "Lcom/smaato/sdk/rewarded/RewardedRequestError;->getRewardedError()Lcom/smaato/sdk/rewarded/RewardedError;");
            RewardedError rewardedError = rewardedRequestError.getRewardedError();
            StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/rewarded/RewardedRequestError;->getRewardedError()Lcom/smaato/sdk/rewarded/RewardedError;");
            return rewardedError;
        }
        return (RewardedError) DexBridge.generateEmptyObject("Lcom/smaato/sdk/rewarded/RewardedError;");
    }
}
