package com.almedex.fadskit.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.common.SafeCallFunctionParameter;
import com.almedex.fadskit.sdk.initialization.FadsKitController;
import com.almedex.fadskit.sdk.initialization.FadsKitSDK;
import com.almedex.fadskit.sdk.initialization.FadsWrapperState;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry point. Almost every call is posted to the main thread, records its setting in
 * FadsWrapperState, and reaches the SDK only once FAdsKitInitialize has created it. Calls made
 * earlier update FadsWrapperState only.
 */
@SuppressWarnings("unused")
public final class FadsKitWrapper {
    @Nullable
    protected static volatile FadsKitWrapper fdsWrapper;
    @Nullable
    protected static volatile FadsKitSDK fadsKitSDK;
    @Nullable
    protected static volatile Handler handler;

    public static final String FADSKIT_VERSION = "1.8.9";


    protected FadsKitWrapper() {
    }

    /**
     * Banner showing control from the application
     *
     * @param isEnable - parameter for controlling showing banners
     */
    public static void FAdsKitBannerEnable(@NotNull Activity activity, boolean isEnable) {
        // The state is recorded before forwarding, so it is stored whether or not the SDK exists
        // yet.
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitBannerEnable(isEnable);
            safeCallSDK(sdk -> sdk.fAdsKitBannerEnable(activity, isEnable));
            return Unit.INSTANCE;
        });
    }

    /**
     * Banner markup method
     *
     * @param isVisible - parameter for displaying banners that determines whether the banner
     *                  should be visible or hidden
     */
    public static void FAdsKitBannerSetVisible(@NotNull Activity activity,
        boolean isVisible,
        @Nullable String placementKey, @Nullable String packageName) {
        runOnUiThread(() -> {
            FadsWrapperState.fAdsKitBannerSetVisible(isVisible, placementKey);
            safeCallSDK(sdk -> {
                if (isVisible) {
                    sdk.showBanner(activity, placementKey, packageName);
                } else {
                    sdk.hideBanner(placementKey, packageName);
                }
            });
            return Unit.INSTANCE;

        });
    }

    /**
     * Switching the display of log messages in the application
     *
     * @param isShow - parameter for showing log messages
     */
    public static void FAdsKitEnableLogs(boolean isShow) {
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitEnableLogs(isShow);
            safeCallSDK(sdk -> sdk.fAdsKitEnableLogs(isShow));
            return Unit.INSTANCE;

        });
    }

    /**
     * @param activity     - activity inside which the work will take place
     * @param abGroupName- the parameter for analytics
     */
    public static void FAdsKitInitialize(@NotNull Activity activity,
        @Nullable String abGroupName) {
        // A null activity is ignored before anything is posted.
        if (activity == null) {
            return;
        }
        runOnUiThread(() -> {
            // The controller is built once per lifecycle and later calls reuse it. initialize()
            // and saveAbGroupName still run on every call.
            if (fadsKitSDK == null) {
                initWrapperClass();
                FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.instance(activity);
                fadsKitSDK = new FadsKitController(serviceLocator);
                // This must follow the assignment above, because the subscription dereferences
                // fadsKitSDK.
                subscribeOnClearStateEvent();
            }

            safeCallSDK(sdk -> {
                sdk.initialize();
                sdk.saveAbGroupName(abGroupName);
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Interstitial ad markup method
     *
     * @param isEnable- the parameter that regulates the ability to launch interstitial ads
     */
    public static void FAdsKitInterstitialEnable(boolean isEnable) {
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitInterstitialEnable(isEnable);
            safeCallSDK(sdk -> sdk.fAdsKitInterstitialEnable(isEnable));
            return Unit.INSTANCE;
        });
    }

    /**
     * Check if interstitial ads in the application are ready to display
     *
     * @return ready state of the interstitial ad, or -1 if the SDK is not initialized
     */
    public static int FAdsKitInterstitialReadyState() {
        // Runs synchronously on the caller's thread. Returns -1 before initialization and after
        // the clear event resets the SDK reference.
        FadsKitSDK sdk = fadsKitSDK;
        if (sdk != null) {
            return sdk.fAdsKitInterstitialReadyState();
        }
        return -1;
    }

    /**
     * Interstitial parameters
     *
     * @param placementKey - parameter for display analytics
     * @param packageName- parameter for display analytics

     */
    public static void FAdsKitInterstitialShow(@Nullable String placementKey,
        @Nullable String packageName) {
        runOnUiThread(() -> {
            safeCallSDK(sdk -> sdk.showInterstitial(placementKey, packageName));
            return Unit.INSTANCE;
        });
    }

    /**
     * Markup method for Rewarded Video Ads
     *
     * @param isEnable- the parameter that regulates the ability to launch Rewarded Video Ads
     */
    public static void FAdsKitRewardedEnable(boolean isEnable) {
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitRewardedEnable(isEnable);
            safeCallSDK(sdk -> sdk.fAdsKitRewardedEnable(isEnable));
            return Unit.INSTANCE;
        });
    }

    /**
     * Check if Rewarded Video Ads in the application are ready to display
     *
     * @return - ready state of the Rewarded Video Ads, or -1 if the SDK is not initialized
     */
    public static int FAdsKitRewardedReadyState() {
        // Runs synchronously on the caller's thread. Returns -1 before initialization and after
        // the clear event resets the SDK reference.
        FadsKitSDK sdk = fadsKitSDK;
        if (sdk != null) {
            return sdk.fAdsKitRewardedReadyState();
        }
        return -1;
    }

    /**
     * Rewarded Video Ads parameters
     *
     * @param placementKey - parameter for display analytics
     * @param packageName- parameter for display analytics
     */
    public static void FAdsKitRewardedShow(@Nullable String placementKey,
        @Nullable String packageName) {
        runOnUiThread(() -> {
            safeCallSDK(sdk -> sdk.showRewardedVideo(placementKey, packageName));
            return Unit.INSTANCE;
        });
    }

    /**
     * Passes the CCPA values to the config use case and the SDK
     */
    public static void FAdsKitSetCCPA(Activity activity, boolean hasConsent, boolean isGdprApply) {
        runOnUiThread(() -> {
            // The values reach the config use case through the activity's service locator even
            // when the SDK has not been created.
            FadsKitServiceLocator.Companion.instance(activity)
                .requestConfigUseCase()
                .fAdsKitSetCCPA(hasConsent, isGdprApply);
            safeCallSDK(sdk -> sdk.fAdsKitSetCCPA(hasConsent, isGdprApply));
            return Unit.INSTANCE;
        });
    }

    /**
     * Sets the listener for SDK callbacks
     *
     * @param delegate- listener receiving SDK callbacks
     */
    public static void FAdsKitSetDelegate(@Nullable FAdsKitListener delegate) {
        runOnUiThread(() -> {
            FadsWrapperState.setListener(delegate);
            safeCallSDK(sdk -> sdk.fAdsKitSetDelegate(delegate));
            return Unit.INSTANCE;
        });
    }

    /**
     * Passes the GDPR values to the config use case and the SDK
     */
    public static void FAdsKitSetGDPR(Activity activity, boolean isEuUser, boolean isGdprApply) {
        runOnUiThread(() -> {
            // The values reach the config use case through the activity's service locator even
            // when the SDK has not been created.
            FadsKitServiceLocator.Companion.instance(activity)
                .requestConfigUseCase()
                .fAdsKitSetGDPR(isEuUser, isGdprApply);
            safeCallSDK(sdk -> sdk.fAdsKitSetGDPR(isEuUser, isGdprApply));
            return Unit.INSTANCE;
        });
    }

    /**
     * Marks the device as a tablet
     *
     * @param isForTablet- whether the device is a tablet
     */
    public static void FAdsKitSetPad(boolean isForTablet) {
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitSetPad(isForTablet);
            safeCallSDK(sdk -> sdk.fAdsKitSetPad(isForTablet));
            return Unit.INSTANCE;

        });
    }

    /**
     * Sets the config and stat server URLs
     *
     * @param urlConfig - config server URL
     * @param urlStat   - stat server URL
     */
    public static void FAdsKitSetURLs(@Nullable String urlConfig, @Nullable String urlStat) {
        runOnUiThread(() -> {
            FadsWrapperState.setUpfAdsKitSetURLConfig(urlConfig);
            FadsWrapperState.setUpfAdsKitSetURLStat(urlStat);
            safeCallSDK(sdk -> sdk.fAdsKitSetURLs(urlConfig, urlStat));
            return Unit.INSTANCE;

        });
    }

    /**
     * Method for passing the userId from the client to the SDK
     *
     * @param userId- the client's user id
     */
    public static void FAdsKitSetUserId(@Nullable String userId) {
        runOnUiThread(() -> {
            FadsWrapperState.fadsKitSetUserId(userId);
            safeCallSDK(sdk -> sdk.fadsKitSetUserIdFromClient(userId));
            return Unit.INSTANCE;
        });
    }

    /**
     * Lazily bound to the main looper. It is created again after the clear event nulls it.
     */
    private static Handler handlerInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected static void initWrapperClass() {
        if (fdsWrapper == null) {
            fdsWrapper = new FadsKitWrapper();
        }
    }

    /**
     * Always posts, even from the main thread, so the work runs later rather than inline. A
     * Handler runs posts in order, so calls take effect in the order they were made, e.g.
     * initialize before the setters that follow it.
     */
    protected static void runOnUiThread(@NotNull Function0<Unit> method) {
        if (handlerInstance() != null) {
            handlerInstance().post(() -> method.invoke());
            LogManager.Companion.log(LogMessages.ACTIVITY_IS_OK.getText());
        } else {
            LogManager.Companion.log(LogMessages.ACTIVITY_IS_NULL.getText());
        }
    }

    /**
     * Does nothing while the SDK is null, so forwarded calls made before initialization or after a
     * clear are lost to the SDK.
     */
    protected static void safeCallSDK(@NotNull SafeCallFunctionParameter<FadsKitSDK> run) {
        if (fadsKitSDK != null) {
            run.run(fadsKitSDK);
        }
    }

    /*Subscribe on activity events to clear SDK link*/
    protected static void subscribeOnClearStateEvent() {
        try {
            fadsKitSDK.subscribeOnActivityEvents(() -> {
                fadsKitSDK = null;
                fdsWrapper = null;
                handler = null;
                FadsWrapperState.clearData();
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
