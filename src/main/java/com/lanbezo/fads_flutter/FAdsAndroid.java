/*
 * Bridges a native ads proxy to Flutter through static methods and one shared method channel. Most
 * public static methods forward straight to FadsProxy. PreInitializeAds, InitializeAds, FailConfig
 * and SetABTest first install a proxy delegate, once per process, whose callbacks become JSON
 * strings sent to Flutter by name. Outgoing calls go through the static sharedChannel, which
 * onAttachedToEngine sets and onDetachedFromEngine clears, and they are moved onto the main thread
 * when needed. Banner placement happens in two steps: SetBannerPosition stores an offset, and the
 * delegate applies it later when the proxy hands over a banner view.
 */
package com.lanbezo.fads_flutter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbezo.fadscontroler.FadsProxy;
import com.lanbezo.fadscontroler.FadsProxyDelegate;
import com.lanbezo.fadscontroler.TypedParams;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import util.AtomicDouble;

@Keep
public class FAdsAndroid implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String KEY_FLUTTER_FADS_TAG = "FAdsFlutterAndroid: ";
    /**
     * Name of the channel created in onAttachedToEngine; the Dart side must use the same name to
     * receive the callbacks.
     */
    private final String KEY_FLUTTER_FADS_CHANNEL = "com.lanbezo/sdk/platform/callbacks";
    /**
     * Static so the static callback path can reach it. It holds the channel of the engine that
     * attached most recently, and it is null before any attach and after that engine detaches.
     */
    @Nullable
    private static MethodChannel sharedChannel = null;
    /**
     * This instance's own channel, kept so onDetachedFromEngine can tell whether the shared
     * channel still belongs to this engine.
     */
    @Nullable
    private MethodChannel channel = null;
    /**
     * Gates every logDebug and logError call and is passed to the event mapper; only EnableLog
     * changes it, so logging starts off.
     */
    private static final AtomicBoolean isEnableLogs = new AtomicBoolean();
    /**
     * Set once the proxy delegate is installed, so later calls to initializeFadsUnityMessagePlugin
     * do not install it again.
     */
    private static final AtomicBoolean isListenerDelegateCreated = new AtomicBoolean();
    /**
     * Holds the last position passed to SetBannerPosition.
     */
    private static final AtomicInteger bannerViewPosition = new AtomicInteger();
    /**
     * Banner margin as a fraction of screen height, set by SetBannerPosition and read by
     * setBannerPosition; 0 means no margin.
     */
    private static final AtomicDouble bannerViewOffset = new AtomicDouble(0);
    /**
     * Posts work to the main thread's looper; invokeCallback uses it when a callback arrives on
     * another thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void SetUserId(final String userId) {
        FadsProxy.FAdsProxySetUserId(userId);
    }

    /**
     * Installs the delegate before the proxy configures, then initializes with no key, value or
     * qualify id.
     */
    public static void PreInitializeAds(final Activity activity) {
        initializeFadsUnityMessagePlugin();
        FadsProxy.FAdsProxyInitializeConfig(activity, null, null, null);
    }

    /**
     * The CCPA flags reach the proxy before configuration starts, and the delegate is installed
     * before either.
     */
    public static void InitializeAds(final Activity activity,
                                     final boolean doNotSell,
                                     final boolean isCcpaEnabled,
                                     final String adsKey, final String adsValue, final String qualifyId) {
        initializeFadsUnityMessagePlugin();
        FadsProxy.FAdsProxySetCCPA(activity, isCcpaEnabled, doNotSell);
        FadsProxy.FAdsProxyInitializeConfig(activity, adsKey, adsValue, qualifyId);
    }

    /**
     * An Exception from delegate setup or from the proxy is caught and passed to logError instead
     * of reaching the caller.
     */
    public static void FailConfig(final Activity activity) {
        try {
            initializeFadsUnityMessagePlugin();
            FadsProxy.FAdsProxyFailConfig(activity);
        } catch (Exception ex) {
            logError("FailConfig error", ex);
        }
    }

    /**
     * Only switches the proxy's log setting; the plugin's own log flag stays as it is.
     */
    public static void EnableTestMode(final boolean enable) {
        FadsProxy.FAdsProxySetLog(enable);
    }

    public static void EnableLog(final boolean enable) {
        // The plugin flag and the proxy both receive the enable value.
        isEnableLogs.set(enable);
        FadsProxy.FAdsProxySetLog(enable);
    }

    public static void SetDaysFromInstall(final Activity activity, final int value) {
        FadsProxy.FAdsProxySetDayFromInstall(activity, value);
    }

    public static void SetCCPA(final Activity activity, final boolean isCcpaEnabled, final boolean doNotSell) {
        FadsProxy.FAdsProxySetCCPA(activity, isCcpaEnabled, doNotSell);
    }

    public static void GrantConsent(final Activity activity, final boolean complies) {
        FadsProxy.FAdsProxyGrantConsent(activity, complies);
    }

    /**
     * adType is compared for equality, not as bit flags: 1 is banner, 2 is interstitial, 4 is
     * rewarded, so a value such as 3 enables nothing.
     */
    public static void EnableAds(final Activity activity, final int adType) {
        if (adType == 1) FadsProxy.FAdsProxyEnableBanner(activity, true);
        if (adType == 2) FadsProxy.FAdsProxyEnableInterstitial(activity, true);
        if (adType == 4) LoadRewarded(activity);
    }

    /**
     * Uses the same codes as EnableAds; rewarded is switched off directly, while EnableAds turns
     * it on through LoadRewarded.
     */
    public static void DisableAds(final Activity activity, final int adType) {
        if (adType == 1) FadsProxy.FAdsProxyEnableBanner(activity, false);
        if (adType == 2) FadsProxy.FAdsProxyEnableInterstitial(activity, false);
        if (adType == 4) FadsProxy.FAdsProxyEnableRewarded(activity, false);
    }

    public static boolean IsBannerAdaptive() {
        return FadsProxy.FAdsIsBannerAdaptive();
    }

    public static void SetABTest(final Activity activity, final String testName, final String groupName) {
        initializeFadsUnityMessagePlugin();
        FadsProxy.FAdsProxySetABTests(activity, testName, groupName);
    }

    public static void ShowInterstitial(final String placement, final String customTag) {
        FadsProxy.FAdsProxyInterstitialShow(placement, customTag);
    }

    public static boolean FAdsIsTablet(Activity activity) {
        return FadsProxy.FAdsProxyIsTablet(activity);
    }

    public static int InterstitialReadyState(final String placement) {
        return FadsProxy.FAdsProxyInterstitialReadyState(placement);
    }

    public static void ShowRewarded(final String placement, final String customTag) {
        FadsProxy.FAdsProxyRewardedShow(placement, customTag);
    }

    public static int RewardedReadyState() {
        return FadsProxy.FAdsProxyRewardedReadyState();
    }

    private static void LoadRewarded(final Activity activity) {
        FadsProxy.FAdsProxyEnableRewarded(activity, true);
    }

    public static int ApplyBannerHeight(Activity activity, double adHeight) {
        return FadsProxy.FAdsApplyBannerHeight(activity, adHeight);
    }

    public static void ShowBanner(final Activity activity, final String verticalAlign, final String customTag) {
        FadsProxy.FAdsProxyBannerShow(activity, verticalAlign, customTag);
    }

    public static void HideBanner() {
        FadsProxy.FAdsProxyBannerHide();
    }

    public static void SetAdjustInitialized(boolean value) {
        FadsProxy.FAdsSetAdjustInitialized(value);
    }

    public static void SetAdjustEventToken(String eventName, String adjustToken) {
        FadsProxy.FAdsSetAdjustEventToken(eventName, adjustToken);
    }

    public static void FAdsSetAdContent(@Nullable String key, @Nullable String content) {
        FadsProxy.FAdsSetAdContent(key, content);
    }

    public static String GetStateLog() {
        return FadsProxy.FAdsProxyGetLogStackTrace();
    }

    public static void SetBannerBackground(int color) {
        FadsProxy.FAdsSetBannerBackground(color);
    }

    public static String GetWebViewVersion(Activity activity) {
        return FadsProxy.FAdsGetWebViewVersion(activity);
    }

    public static String GetConnectionType(Activity activity) {
        return FadsProxy.FAdsProxyGetConnectionType(activity);
    }

    public static double GetLTVRevenue(Activity activity) {
        return FadsProxy.FAdsLTVRevenue(activity);
    }

    public static String GetMediationName() {
        return FadsProxy.FAdsVersion();
    }

    /**
     * Only stores the values; a banner already on screen keeps its place until the proxy next
     * reports a banner view through FAdsBannerPosition. The float offset is widened to double when
     * stored.
     */
    public static void SetBannerPosition(int adPosition, float adOffset) {
        bannerViewPosition.set(adPosition);
        bannerViewOffset.setValue(adOffset);
        logDebug("setBannerOffset from a client:", adOffset);
    }

    /**
     * These four public wrappers expose the private JSON builders below, and each returns the
     * builder's string unchanged.
     */
    public static String createAdjustReportingParams(double revenue, String network, String adFormat, String adUnitID) {
        return createParamsForAdjustReporting(revenue, network, adFormat, adUnitID);
    }

    public static String createLtvRevenueParams(double revenue) {
        return createParamsForAdjustFAdsOnUpdateLTVRevenue(revenue);
    }

    public static String createAbTestParams(String abTestName, String abGroupName, Boolean isReal) {
        return createParamsForFAdsABTest(abTestName, abGroupName, isReal);
    }

    public static String createImpressionRevenueParams(int adType, String revenue) {
        return createParamsForOnImpressionRevenuee(adType, revenue);
    }

    /**
     * These public entry points let other code send a callback or an event along the same path the
     * delegate uses.
     */
    public static void sendCallback(String callbackName, String params) {
        invokeCallback(callbackName, params);
    }

    public static void sendEvent(String eventName, HashMap<String, TypedParams> params, int level) {
        sendEventToFlutterMethodChannel(eventName, params, level);
    }

    public static void applyBannerPosition(View bannerView, int bannerPosition, int screenHeight, boolean isFullScreenBanner) {
        setBannerPosition(bannerView, bannerPosition, screenHeight, isFullScreenBanner);
    }

    /**
     * Installs a proxy delegate that maps each proxy callback to a Flutter callback name. Where
     * the callback carries data, it also builds the JSON argument. The flag is set before
     * FAdsProxySetDelegate is called.
     */
    private static void initializeFadsUnityMessagePlugin() {
        if (!isListenerDelegateCreated.get()) {

            isListenerDelegateCreated.set(true);

            FadsProxy.FAdsProxySetDelegate(new FadsProxyDelegate() {
                @Override
                public void FAdsProxyABTestFeatureEngaged(String testName, String group, boolean engaged) {
                    // Engaged callbacks carry isReal as 1 or 0; the two state callbacks below pass
                    // null, so their JSON has no isReal key.
                    sendCallback("NativeABTestFeatureEngaged", createAbTestParams(testName, group, engaged));
                }

                @Override
                public void FAdsProxyABTestStateReceived(String testName, String group) {
                    sendCallback("NativeABTestStateReceived", createAbTestParams(testName, group, null));
                }

                @Override
                public void FAdsEndedFullscreen() {
                    // Callbacks without data send null as the method arguments.
                    sendCallback("NativeEndedFullscreen", null);
                }

                @Override
                public void FAdsShouldReward() {
                    sendCallback("ShouldReward", null);
                }

                @Override
                public void FAdsStartedFullscreen() {
                    sendCallback("NativeStartedFullscreen", null);
                }

                @Override
                public void FAdsABTestStateChanged(String testName, String group) {
                    sendCallback("NativeABTestStateChanged", createAbTestParams(testName, group, null));
                }

                @Override
                public void FAdsRevenueData(String revenueData) {

                }

                @Override
                public void FAdsInterstitialReportingOverThreshold() {
                    sendCallback("OnInterstitialOverThreshold", null);
                }

                @Override
                public void FAdsAdjustReporting(double revenue, String s1, String s2, String s3) {
                    sendCallback("AdjustReporting", createAdjustReportingParams(revenue, s1, s2, s3));
                }

                @Override
                public void FAdsOnImpressionRevenue(int adType, String revenue) {
                    sendCallback("OnImpressionRevenue", createImpressionRevenueParams(adType, revenue));
                }

                @Override
                public void FAdsOnUpdateLTVRevenue(double revenue) {
                    sendCallback("OnUpdateLTVRevenue", createLtvRevenueParams(revenue));
                }

                @Override
                public void FAdsInitialized() {
                    sendCallback("SdkInitialized", null);
                }

                @Override
                public void FAdsRewardedReady(boolean ready) {

                }

                @Override
                public void FAdsBannerPosition(View view,int bannerHeight, int screenHeight, boolean isFullScreenBanner) {
                    applyBannerPosition(view,bannerHeight,screenHeight,isFullScreenBanner);
                }

                @Override
                public void FAdsEvent(String eventName, HashMap params, int level) {
                    // The raw HashMap from the proxy is passed on, unchecked, as a map of
                    // TypedParams.
                    sendEvent(eventName, params, level);
                }
            });
        }
    }

    // Method channel calls must happen on the main thread, so calls from other threads are posted there.
    private static void invokeCallback(final String callbackName, @Nullable final String data) {
        // Callbacks that arrive before any engine attaches, or after the shared channel's engine
        // detaches, are dropped, not queued.
        if (sharedChannel == null) {
            logDebug("SharedChannel is null, cannot invoke callback", callbackName);
            return;
        }
        // Already on the main thread, so the call is made at once; an error from the channel is
        // caught and passed to logError.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                sharedChannel.invokeMethod(callbackName, data);
            } catch (Throwable e) {
                logError("Error invoking callback", e);
            }
        } else {
            // From any other thread the call is posted, so it runs later on the main thread.
            MAIN_HANDLER.post(() -> {
                try {
                    // sharedChannel is read when the posted task runs, so a detach in between drops it.
                    if (sharedChannel != null) sharedChannel.invokeMethod(callbackName, data);
                } catch (Throwable e) {
                    logError("Error invoking callback", e);
                }
            });
        }
    }

    /**
     * Builds message + ": " + param, so logDebug("x", 5) prints "x: 5"; the string is built only
     * when logging is on.
     */
    private static void logDebug(final String message, final Object param) {
        if (isEnableLogs.get()) Log.d(KEY_FLUTTER_FADS_TAG, message + ": " + param);
    }

    private static void logError(final String message, final Throwable ex) {
        if (isEnableLogs.get()) Log.e(KEY_FLUTTER_FADS_TAG, message + ": " + ex.getLocalizedMessage(), ex);
    }

    /**
     * Returns {"revenue":...,"adType":...} as text; revenue stays a string and adType is a number.
     */
    private static String createParamsForOnImpressionRevenuee(int adType, String revenue) {
        final JSONObject data = new JSONObject();
        try {
            data.put("revenue", revenue);
            data.put("adType", adType);
        } catch (JSONException ex) {
            logError("createParamsForOnImpressionRevenuee JSONException: %s", ex);
        }
        return data.toString();
    }

    /**
     * The revenue is stored under the key "dummy". JSONObject rejects NaN and infinite doubles
     * with a JSONException, so such a revenue yields "{}" after a logged error.
     */
    private static String createParamsForAdjustFAdsOnUpdateLTVRevenue(double revenue) {
        final JSONObject data = new JSONObject();
        try {
            data.put("dummy", revenue);
        } catch (JSONException ex) {
            logError("createParamsForAdjustFAdsOnUpdateLTVRevenue JSONException: %s", ex);
        }
        return data.toString();
    }

    /**
     * For ("t", "g", true) this gives abTestName "t", abGroupName "g" and isReal 1; with isEngaged
     * null the isReal key is left out.
     */
    private static String createParamsForFAdsABTest(String abTestName, String abGroupName, @Nullable Boolean isEngaged) {
        JSONObject params = new JSONObject();
        try {
            params.put("abTestName", abTestName);
            params.put("abGroupName", abGroupName);
            if (isEngaged != null) params.put("isReal", isEngaged ? 1 : 0);
        } catch (JSONException ex) {
            logError("createParamsForFAdsABTest JSONException: ", ex);
        }
        return params.toString();
    }

    /**
     * The third argument is stored under "adUnit" and the fourth under "placement". revenue is put
     * first, so a NaN or infinite revenue throws at once and the result is "{}".
     */
    private static String createParamsForAdjustReporting(double revenue, String network, String adUnit, String placement) {
        JSONObject params = new JSONObject();
        try {
            params.put("revenue", revenue);
            params.put("network", network);
            params.put("adUnit", adUnit);
            params.put("placement", placement);
        } catch (JSONException ex) {
            logError("createParamsForAdjustReporting JSONException: ", ex);
        }
        return params.toString();
    }


    /**
     * synchronized on the class, so events are mapped one at a time. The map is shallow-copied
     * before mapping, with null becoming an empty map, and the result is sent as the "AdsEvent"
     * callback in a JSON string.
     */
    private static synchronized void sendEventToFlutterMethodChannel(String eventName, HashMap<String, TypedParams> parameters, int level) {
        final JSONObject payloadObj = FAdsFlutterPluginEventMapper.createEventJsonData(eventName, parameters == null ? new HashMap<>() : new HashMap<>(parameters), level, isEnableLogs.get(), KEY_FLUTTER_FADS_TAG);
        invokeCallback("AdsEvent", payloadObj.toString());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        logDebug("onAttachedToEngine", flutterPluginBinding.hashCode());
        // The background task queue applies to handlers of incoming calls on this channel;
        // outgoing calls still go through invokeCallback's main-thread step.
        final BinaryMessenger.TaskQueue taskQueue = flutterPluginBinding.getBinaryMessenger().makeBackgroundTaskQueue();
        // Each attach replaces the shared channel, so with several engines the callbacks go to the
        // one that attached last.
        sharedChannel = channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), KEY_FLUTTER_FADS_CHANNEL, StandardMethodCodec.INSTANCE, taskQueue);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // setMethodCallHandler(null) unregisters this channel's handler from the messenger.
        if (channel != null) channel.setMethodCallHandler(null);
        // The shared channel goes with its engine; one that attached later keeps its own.
        if (sharedChannel == channel) sharedChannel = null;
        logDebug("onDetachedFromEngine", binding.hashCode());
    }

    /**
     * Reads the banner's FrameLayout parameters, computes a margin from the stored offset, and
     * sets gravity and margin by banner kind. For example, screenHeight 2000 with offset 0.05
     * gives a 100 px margin. The product is truncated, so an offset of 0.0333 gives 66.
     */
    private static void setBannerPosition(View bannerView, int bannerPosition, int screenHeight, boolean isFullScreenBanner) {
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
            int topMargin = bannerViewOffset.getValue() != 0 ? (int) (screenHeight * bannerViewOffset.getValue()) : 0;
            // Full-screen banners sit at the top with the margin above them; other banners sit at
            // the bottom, and topMargin is then used as the bottom margin.
            if (isFullScreenBanner) {
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.setMargins(0, topMargin, 0, 0);
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.setMargins(0, 0, 0, topMargin);
            }
            logDebug("setBannerPosition from Fads in px: ", topMargin);
            // Logs true when the vertical part of the gravity is BOTTOM, so false here means the
            // full-screen branch ran.
            logDebug("setBannerPosition from Fads, is Gravity.BOTTOM: ", (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM);
            bannerView.setLayoutParams(params);
        } catch (Exception ex) {
            // Any exception is logged and not rethrown. That includes a ClassCastException when
            // the layout parameters are not FrameLayout ones and a NullPointerException when there
            // are none.
            logError("EXCEPTION methodName: ", ex);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    }
}
