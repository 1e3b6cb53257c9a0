/*
 * Forwards ad, A/B test, revenue and consent callbacks to a Unity game by calling Unity's
 * UnitySendMessage through reflection, mostly with JSON payloads. The static initializer only
 * checks whether the UnityPlayer class loads. FAdsUnityInitialize fetches the shared
 * ProxyTasksManager and, on its single background thread, resolves the method and sets the ready
 * flag. The two delegate factories turn each callback into a call to the private UnitySendMessage,
 * which queues the reflective call on that same thread. Several helpers drop events while the
 * method is unresolved, and destroy returns the class to that state.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class FadsProxyUnityPlugin {

    /**
     * Callback method names on the Unity "FAdsManager" object; each constant is passed to
     * UnitySendMessage as its method argument.
     */
    private static final String FAdsProxyABTestFeatureEngagedCallback = "NativeABTestFeatureEngaged";
    private static final String FAdsProxyABTestStateReceivedCallback = "NativeABTestStateReceived";
    private static final String FAdsABTestStateChangedCallback = "NativeABTestStateChanged";
    private static final String InitCallbackMethodName = "SdkInitialized";
    private static final String OnInterstitialOverThresholdMethodName = "OnInterstitialOverThreshold";
    private static final String OnImpressionRevenue = "OnImpressionRevenue";
    private static final String OnUpdateLTVRevenueMethodName = "OnUpdateLTVRevenue";
    private static final String AdjustReportingMethodName = "AdjustReporting";
    private static final String AdsImpressionCallbackMethodName = "AdsRevenueImpression";
    // Reward
    private static final String RewardCallbackMethodName = "ShouldReward";
    private static final String StartedFullscreenCallbackMethodName = "NativeStartedFullscreen";
    private static final String EndedFullscreenCallbackMethodName = "NativeEndedFullscreen";
    /**
     * True only after the reflective lookup has succeeded. isInited reads it so that a repeat
     * FAdsUnityInitialize returns early, and destroy clears it. Calls made before the queued
     * lookup finishes each queue another lookup.
     */
    private static final AtomicBoolean isUnityReady = new AtomicBoolean(false);
    private static final String AdsEventMethodName = "AdsEvent";
    private static final String UNITY_FADS_AD_BEHAVIOR_MANAGER = "FAdsManager";
    public static final String KEY_PROXY_UNITY_TAG = "FadsProxyUnityPlugin: ";
    @Nullable
    private static FadsProxyDelegate fadsProxyDelegateForUnityPlugin = null;
    /**
     * Set by the static initializer when the UnityPlayer class is loadable. The send paths in this
     * class check unitySendMessage instead.
     */
    private static final AtomicBoolean isUnityPlayerClassExist = new AtomicBoolean(false);
    /**
     * Static UnitySendMessage method resolved by FAdsUnityInitialize. It is null before that
     * lookup succeeds and after destroy, and several helpers check it before queueing anything.
     */
    private static Method unitySendMessage = null;
    /**
     * Fraction of the banner height used as its margin from the screen edge; the default 0 gives
     * no margin.
     */
    private static float bannerOffset;
    @Nullable
    private static ProxyTasksManager proxyTasksManager = null;

    static {
        // Runs once when the class is first used, before any initialize call.
        initUnityPlayerClassIfExist();
    }

    public static void FAdsUnityInitialize(
            @NonNull Activity activity
    ) {
        if (activity == null) return;
        // Returns early once a previous lookup has succeeded.
        if (isInited()) return;
        try {
            // getInstance returns the process-wide manager; this activity is used only if no
            // manager exists yet.
            proxyTasksManager = ProxyTasksManager.getInstance(activity);

            // The lookup is queued on the background thread rather than run here, so sends queued
            // after this call run after the lookup on the same thread.
            proxyTasksManager.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
                        // Unity's static UnitySendMessage takes the game object name, the method
                        // name and a string message.
                        setUnitySendMessage(clazz.getMethod("UnitySendMessage", String.class, String.class, String.class));
                        FadsProxyLogs.Companion.writeLog("FAdsUnityInitialize UnitySendMessage OK");
                        // Set only after a successful lookup. On failure the flag stays false, and
                        // a later FAdsUnityInitialize tries again.
                        getUnityReady().set(true);
                    } catch (Throwable e) {
                        FadsProxyLogs.Companion.writeLog("FAdsUnityInitialize UnitySendMessage error: " + e.getLocalizedMessage());
                    }
                }
            });
        } catch (Throwable e) {
            FadsProxyLogs.Companion.writeLog("FAdsUnityInitialize error: " + e.getLocalizedMessage());
        }
    }


    /**
     * methodName comes first here but is passed second to Unity, after className, which matches
     * Unity's object-then-method order. The manager is read once into a local so that a concurrent
     * destroy cannot null it between the check and the execute call. unitySendMessage is read when
     * the task runs, not when it is queued, so a destroy in between makes the queued send log and
     * drop.
     */
    private static synchronized void UnitySendMessage(String methodName, String className, @NonNull final String args) {
        try {
            ProxyTasksManager proxyTasksManager = FadsProxyUnityPlugin.proxyTasksManager;
            if (proxyTasksManager != null) {
                proxyTasksManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Method unitySendMessage = getUnitySendMessage();
                            if (unitySendMessage != null) {
                                // The receiver is null because UnitySendMessage is static.
                                unitySendMessage.invoke(null, className, methodName, args);
                                FadsProxyLogs.Companion.writeLog("unityClassName: %s %s %s %s %s ", className, " methodName:", methodName, " args:", args);
                            } else {
                                FadsProxyLogs.Companion.writeLog("error, unitySendMessage is null");
                            }
                        } catch (Throwable e) {
                            // Only the method name is logged, not the args.
                            FadsProxyLogs.Companion.writeLog("error methodName: " + methodName);
                        }
                    }
                });
            } else {
                FadsProxyLogs.Companion.writeLog("error UnitySendMessage proxyTasksManager is null");
            }
        } catch (Throwable e) {
            FadsProxyLogs.Companion.writeLog("error, UnitySendMessage Throwable in methodName: " + methodName);
        }
    }

    public static AtomicBoolean getUnityReady() {
        return isUnityReady;
    }

    public static Method getUnitySendMessage() {
        return unitySendMessage;
    }

    /**
     * Written by the lookup task; a null value makes queued sends log and drop instead of
     * invoking.
     */
    public static void setUnitySendMessage(Method unitySendMessage) {
        FadsProxyUnityPlugin.unitySendMessage = unitySendMessage;
    }

    /**
     * Later sends are dropped until FAdsUnityInitialize runs again. The executor keeps running.
     */
    public static void destroy() {
        unitySendMessage = null;
        proxyTasksManager = null;
        isUnityReady.set(false);
    }

    public static void sendUnityMessage(
            @NonNull String methodName,
            @NonNull String className,
            @NonNull String json
    ) {
        UnitySendMessage(methodName, className, json);
    }

    public static void sendABTestEvent(
            @NonNull String methodName,
            @NonNull String a,
            @NonNull String b,
            @Nullable Boolean real
    ) {
        sendEventForUnityMessageABTest(methodName, a, b, real);
    }

    public static void sendAdjustReportingEvent(
            double revenue,
            @NonNull String network,
            @NonNull String adUnit,
            @NonNull String placement
    ) {
        sendEventForUnityMessageAdjustReporting(revenue, network, adUnit, placement);
    }

    /**
     * Lazily builds one shared delegate, and the synchronized method gives concurrent first calls
     * the same instance. Callbacks without data send an empty string to FAdsManager; the rest go
     * through the JSON helpers below.
     */
    public static synchronized FadsProxyDelegate getFadsProxyDelegateForUnityPlugin() {
        if (fadsProxyDelegateForUnityPlugin == null) {
            FadsProxyLogs.Companion.writeLog("getFadsProxyDelegateForUnityPlugin init: ");
            fadsProxyDelegateForUnityPlugin = new FadsProxyDelegate() {
                @Override
                public void FAdsShouldReward() {
                    sendUnityMessage(RewardCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsStartedFullscreen() {
                    sendUnityMessage(StartedFullscreenCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsEndedFullscreen() {
                    sendUnityMessage(EndedFullscreenCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsInitialized() {
                    // Goes through a helper that sends nothing while the method is unresolved.
                    sendReadyEvent();
                }

                @Override
                public void FAdsRewardedReady(boolean isReady) {

                }

                @Override
                public void FAdsBannerPosition(@NonNull View viewToAdd, int widthPx, int heightPx, boolean isTop) {
                    FadsProxyUnityPlugin.positionBanner(viewToAdd, widthPx, heightPx, isTop);
                }

                @Override
                public void FAdsEvent(@NonNull String eventName, @NonNull HashMap params, int typeEvent) {
                    FadsProxyUnityPlugin.sendEvent(eventName, params, typeEvent);
                }

                @Override
                public void FAdsInterstitialReportingOverThreshold() {
                    sendUnityMessage(OnInterstitialOverThresholdMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsProxyABTestFeatureEngaged(@NonNull String a, @NonNull String b, boolean isReal) {
                    // Passing isReal adds an "isReal" field; the two state callbacks below pass
                    // null, so that field is left out.
                    sendABTestEvent(FAdsProxyABTestFeatureEngagedCallback, a, b, isReal);
                }

                @Override
                public void FAdsProxyABTestStateReceived(@NonNull String a, @NonNull String b) {
                    sendABTestEvent(FAdsProxyABTestStateReceivedCallback, a, b, null);
                }

                @Override
                public void FAdsABTestStateChanged(@NonNull String a, @NonNull String b) {
                    sendABTestEvent(FAdsABTestStateChangedCallback, a, b, null);
                }

                @Override
                public void FAdsAdjustReporting(double revenue, @NonNull String network, @NonNull String adUnit, @NonNull String placement) {
                    sendAdjustReportingEvent(revenue, network, adUnit, placement);
                }

                @Override
                public void FAdsRevenueData(@NonNull String data) {
                    // The data string goes to Unity unchanged, without JSON wrapping.
                    sendUnityMessage(AdsImpressionCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, data);
                }

                @Override
                public void FAdsOnImpressionRevenue(int FAdsOnImpressionType, @NonNull String revenue) {
                    sendImpressionRevenueEvent(FAdsOnImpressionType, revenue);
                }

                @Override
                public void FAdsOnUpdateLTVRevenue(double ltvRevenueValue) {
                    sendLtvRevenueEvent(ltvRevenueValue);
                }
            };
        }
        return fadsProxyDelegateForUnityPlugin;
    }

    /**
     * The consent wrappers' delegate when the game runs under Unity: each outcome goes to
     * "TcfMonoBehaviourManager" as JSON.
     */
    public static FAdsTCFConsentDelegate getFAdsTCFConsentDelegate() {
        // Builds a new delegate on each call, unlike the cached ad delegate.
        return new FAdsTCFConsentDelegate() {
            @Override
            public void FAdsTCFShowConsentScreen(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentOnShowConsentScreen", data);
            }

            @Override
            public void FAdsTCFShowPreferenceCenter(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentOnShowPreferenceCenter", data);
            }

            @Override
            public void FAdsTCFConsentNotApplied(@NonNull FAdsTCFConsentData data) {
                // Not-applied, success, failure and timeout all use "TcfConsentReceived", so only
                // the payload fields tell these outcomes apart.
                sendTCFEvent("TcfConsentReceived", data);
            }

            @Override
            public void FAdsTCFConsentOnSuccess(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentReceived", data);
            }

            @Override
            public void FAdsTCFConsentOnFailure(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentReceived", data);
            }

            @Override
            public void FAdsTCFConsentOnDismissed(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentOnDismissed", data);
            }

            @Override
            public void FAdsTCFConsentOnTimeOut(@NonNull FAdsTCFConsentData data) {
                sendTCFEvent("TcfConsentReceived", data);
            }
        };
    }

    /**
     * Optional fields are left out when null (the SDK name also when empty).
     */
    private static void sendTCFEvent(String methodName, FAdsTCFConsentData data) {
        // A JSONException leaves the object with whatever fields were added before it, and that
        // partial object is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("consentStatus", data.getConsentStatus());
            if (!data.getTcfCmpSdkName().isEmpty()) {
                jsonObject.put("tcfType", data.getTcfCmpSdkName());
            }
            jsonObject.put("isError", data.isConsentMandatory());
            jsonObject.putOpt("errorCode", data.getErrorCode());
            jsonObject.putOpt("errorMessage", data.getErrorMessage());
            jsonObject.putOpt("cmpUserId", data.getCmpUserId());
        } catch (JSONException e) {
            FadsProxyLogs.Companion.writeLog("failed to create the TCF data: " + e.getLocalizedMessage());
        }
        // Unlike the ad helpers, this path does not check unitySendMessage first; an unresolved
        // method makes the queued task log and drop the message.
        UnitySendMessage(methodName, "TcfMonoBehaviourManager", jsonObject.toString());
    }

    public static void sendImpressionRevenueEvent(int impressionType, @NonNull String revenue) {
        sendEventForUnityMessageFAdsOnImpressionRevenue(impressionType, revenue);
    }

    public static void sendLtvRevenueEvent(double ltvRevenueValue) {
        sendEventForUnityMessageFAdsOnUpdateLTVRevenue(ltvRevenueValue);
    }

    /**
     * Passes false for initialize, so Unity's class is located but its static initializer does not
     * run. A ClassNotFoundException is logged and leaves the flag false.
     */
    private static void initUnityPlayerClassIfExist() {
        try {
            String unityPlayerClassName = "com.unity3d.player.UnityPlayer";
            ClassLoader loader = FadsProxyUnityPlugin.class.getClassLoader();
            Class.forName(unityPlayerClassName, false, loader);
            isUnityPlayerClassExist.set(true);
            FadsProxyLogs.Companion.writeLog( "unity message method OK");
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLog("failed to get unity message method, unity class not found: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reflects a successful method lookup, not merely that the UnityPlayer class exists.
     */
    private static boolean isInited() {
        return isUnityReady.get();
    }

    public static boolean isUnityPlayerClassExist() {
        return isUnityPlayerClassExist.get();
    }

    public static void sendReadyEvent() {
        sendEventForUnityMessageFadsReady();
    }

    public static void sendEvent(
            @NonNull String eventName,
            @NonNull HashMap params,
            int typeEvent
    ) {
        sendEventToUnityMessage(eventName, params, typeEvent);
    }

    public static void positionBanner(@NonNull View viewToAdd, int widthPx, int heightPx, boolean isTop) {
        setBannerPosition(viewToAdd, widthPx, heightPx, isTop);
    }


    private static void sendEventForUnityMessageABTest(
            @NonNull String methodName,
            @NonNull String a,
            @NonNull String b,
            @Nullable Boolean isReal
    ) {
        // Checked on the calling thread, so events raised before the lookup finishes are dropped
        // without queueing or logging.
        if (unitySendMessage != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("abTestName", a);
                jsonObject.put("abGroupName", b);
                // The flag is sent as an integer and left out when null. For example, ("t", "g",
                // true) gives {"abTestName":"t","abGroupName":"g","isReal":1}.
                if (isReal != null) jsonObject.put("isReal", isReal ? 1 : 0);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLog("sendEventForUnityMessageABTest JSONException: " + e.getLocalizedMessage());
            }
            UnitySendMessage(methodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, jsonObject.toString());
        }
    }

    private static void sendEventForUnityMessageAdjustReporting(
            double revenue,
            @NonNull String network,
            @NonNull String adUnit,
            @NonNull String placement
    ) {
        if (unitySendMessage != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Android's JSONObject rejects NaN or infinite doubles with a JSONException.
                // Because revenue is put first, the remaining fields are skipped and "{}" is sent.
                jsonObject.put("revenue", revenue);
                jsonObject.put("network", network);
                jsonObject.put("adUnit", adUnit);
                jsonObject.put("placement", placement);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLog("sendEventForUnityMessageAdjustReporting JSONException: " + e.getLocalizedMessage());
            }
            UnitySendMessage(AdjustReportingMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, jsonObject.toString());
        }
    }

    private static void sendEventForUnityMessageFAdsOnImpressionRevenue(int FAdsOnImpressionType, @NonNull String revenue) {
        if (unitySendMessage != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // "0.012" is sent as the number 0.012. A revenue string that is not a number
                // throws NumberFormatException, which this catch does not handle, so it reaches
                // the caller and nothing is sent.
                jsonObject.put("revenue", Double.parseDouble(revenue));
                jsonObject.put("fAdsOnImpressionType", FAdsOnImpressionType);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLog("sendEventForUnityMessageFAdsOnImpressionRevenue JSONException: " + e.getLocalizedMessage());
            }
            UnitySendMessage(OnImpressionRevenue, UNITY_FADS_AD_BEHAVIOR_MANAGER, jsonObject.toString());
        }
    }

    private static void sendEventForUnityMessageFAdsOnUpdateLTVRevenue(double ltvRevenueValue) {
        if (unitySendMessage != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The value travels under the key "dummy". A NaN or infinite value makes put
                // throw, and an empty object is still sent.
                jsonObject.put("dummy", ltvRevenueValue);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLog("sendEventForUnityMessageFAdsOnUpdateLTVRevenue JSONException: %s", e.getLocalizedMessage());
            }
            UnitySendMessage(OnUpdateLTVRevenueMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, jsonObject.toString());
        }
    }

    private static void sendEventForUnityMessageFadsReady() {
        if (unitySendMessage != null) {
            // Sends an empty message because the ready callback carries no data.
            UnitySendMessage(InitCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
        }
    }

    private static synchronized void sendEventToUnityMessage(
            @NonNull String eventName,
            @NonNull HashMap<String, TypedParams> params,
            int typeEvent
    ) {
        // A shallow copy taken on the calling thread, so later changes to the caller's map do not
        // affect the queued event, though the TypedParams values themselves are shared. A null map
        // becomes an empty one.
        HashMap paramsCopy = (params != null) ? new HashMap(params) : new HashMap();

        ProxyTasksManager proxyTasksManager = FadsProxyUnityPlugin.proxyTasksManager;
        if (proxyTasksManager != null) {
            // The JSON is built on the background thread, and UnitySendMessage then queues a
            // second task, so the invoke runs after anything queued in between. No
            // unitySendMessage check happens before queueing.
            proxyTasksManager.execute(() -> UnitySendMessage(AdsEventMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, FAdsProxyUnityPluginMapper.Companion.createEventJsonData(eventName, paramsCopy, typeEvent).toString())
            );
        } else {
            FadsProxyLogs.Companion.writeLog("EXCEPTION UnitySendMessage ERROR: ");
        }
    }

    /**
     * For example, an offset of 0.5 with a 100 px banner gives a 50 px margin. The value is stored
     * without synchronization and read on the next setBannerPosition call; it does not move a
     * banner already placed.
     */
    public static void setBannerOffset(float offset) {
        bannerOffset = offset;
        FadsProxyLogs.Companion.writeLog("setBannerOffset from a client %s:", offset);
    }

    private static void setBannerPosition(@NonNull View view, int widthPx, int heightPx, boolean isTop) {
        try {
            // Does nothing until the lookup has succeeded, so banners positioned earlier keep
            // their existing layout params.
            if (unitySendMessage != null) {
                // The cast assumes the view sits in a FrameLayout. A different parent type or
                // missing params throw, and the catch below only logs.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // The cast truncates toward zero: heightPx 50 with offset 0.25 gives 12, not 12.5.
                // A negative offset gives a negative margin.
                int diff = (bannerOffset != 0) ? (int) (heightPx * bannerOffset) : 0;
                // For a top banner the margin pushes it down from the top edge; for a bottom
                // banner it lifts it from the bottom edge.
                if (isTop) {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    params.setMargins(0, diff, 0, 0);
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.setMargins(0, 0, 0, diff);
                }

                FadsProxyLogs.Companion.writeLog(
                        "setBannerPosition from Fads in px: %s %s %s %s %s",
                        widthPx,
                        " ; ",
                        heightPx,
                        "; offset: ",
                        diff
                );
                // The changed params take effect only once they are set back on the view, which
                // also requests a new layout.
                view.setLayoutParams(params);
            }
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLog("EXCEPTION methodName: " + e.getLocalizedMessage());
        }
    }

}
