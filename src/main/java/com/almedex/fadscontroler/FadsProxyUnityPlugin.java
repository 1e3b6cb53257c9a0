/*
 * Bridges native ad-SDK callbacks to a Unity game by calling UnityPlayer.UnitySendMessage through
 * reflection, so this code loads and runs even when Unity classes are absent. FAdsUnityInitialize
 * must run first: it stores the ProxyTasksManager and, on a background thread, resolves the
 * reflective Method and then sets the ready flag. Two lazily created delegates turn each callback
 * into a Unity method name, a target object name and a string payload, usually JSON built here.
 * Every send is queued on the background executor, and sends attempted before initialization are
 * dropped, some with a log line. Banner callbacks instead set the banner view's gravity and margin
 * from the offset given to setBannerOffset, and destroy clears the method and task manager so
 * initialization can run again.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  {class com.unity3d.player.UnityPlayer}
 *  Method- void UnitySendMessage(String className, String methodName, String args)
 *  - className, имя класс который было определен в руках при создании игрового объекта в юнити
 *  - methodName, имя метода который должен будет реализован на стороне Юнити
 *  - args, аргумент, презентуется в виде строки
 *
 * */


public final class FadsProxyUnityPlugin {

    public static final String KEY_PROXY_UNITY_TAG = "FadsProxyUnityPlugin: ";

    /**
     * Name of the Unity game object that receives every ad, A/B test, revenue and fullscreen
     * message; consent messages go to a different object.
     */
    private static final String UNITY_FADS_AD_BEHAVIOR_MANAGER = "FAdsManager";

    /**
     * Each Unity method-name constant below is passed as methodName to UnitySendMessage and must
     * match a method on the receiving Unity object, because the call addresses that method only by
     * this string.
     */
    private static final String InitCallbackMethodName = "SdkInitialized";

    private static final String RewardCallbackMethodName = "ShouldReward";
    private static final String AdsImpressionCallbackMethodName = "AdsRevenueImpression";
    private static final String StartedFullscreenCallbackMethodName = "NativeStartedFullscreen";
    private static final String EndedFullscreenCallbackMethodName = "NativeEndedFullscreen";
    private static final String AdsEventMethodName = "AdsEvent";
    private static final String FAdsABTestStateChangedCallback = "NativeABTestStateChanged";
    private static final String FAdsProxyABTestFeatureEngagedCallback = "NativeABTestFeatureEngaged";
    private static final String FAdsProxyABTestStateReceivedCallback = "NativeABTestStateReceived";

    private static final String AdjustReportingMethodName = "AdjustReporting";
    private static final String OnUpdateLTVRevenueMethodName = "OnUpdateLTVRevenue";
    private static final String OnInterstitialOverThresholdMethodName = "OnInterstitialOverThreshold";

    /**
     * Fraction of the banner height used as the banner's margin from its anchored edge; 0 means no
     * margin. Written by setBannerOffset and read on each banner position callback.
     */
    private static float bannerOffset;
    /**
     * Reflective handle to the static UnityPlayer.UnitySendMessage. It is null until the
     * background lookup in FAdsUnityInitialize succeeds, and null again after destroy; several
     * senders test it to skip work before Unity is ready.
     */
    private static Method unitySendMessage;
    /**
     * Set only after the reflective lookup succeeds. FAdsUnityInitialize returns early while it is
     * true, and destroy clears it so a later call redoes the lookup.
     */
    private static final AtomicBoolean isUnityReady = new AtomicBoolean(false);

    /**
     * Lazily built by the synchronized getter and kept for the rest of the process; destroy leaves
     * it in place.
     */
    @Nullable
    private static FadsProxyDelegate fadsProxyDelegateForUnityPlugin = null;

    //TCFConsent
    @Nullable
    private static FAdsTCFConsentDelegate fAdsTCFConsentDelegate = null;

    /**
     * Result of the class-load probe in the static initializer; set once and not reset by destroy.
     */
    private static final AtomicBoolean isUnityPlayerClassExist = new AtomicBoolean(false);

    /**
     * Source of the executor for every send; set by FAdsUnityInitialize and cleared by destroy.
     * While it is null, sends are logged and dropped.
     */
    @Nullable
    private static ProxyTasksManager proxyTasksManager = null;


    static {
        // Runs when the class is first loaded, so isUnityPlayerClassExist already holds its result
        // before any public call.
        FadsProxyUnityPlugin.initUnityPlayerClassIfExist();
    }

    public static boolean isUnityPlayerClassExist() {
        return isUnityPlayerClassExist.get();
    }

    /**
     * Resets readiness but keeps the delegates, so callbacks that arrive from existing delegates
     * after this point are dropped until FAdsUnityInitialize is called again.
     */
    public static void destroy() {
        unitySendMessage = null;
        proxyTasksManager = null;
        isUnityReady.set(false);
    }

    /**
     * Возвращает объект FadsProxyDelegate, который делегирует события между классами и Юнити.
     * @return FadsProxyDelegate
     */
    public synchronized static FadsProxyDelegate getFadsProxyDelegateForUnityPlugin() {
        // The method is synchronized on the class, so concurrent first calls build only one
        // delegate, and later calls return that same object.
        if (fadsProxyDelegateForUnityPlugin == null) {
            FadsProxyLogs.Companion.writeLogs("getFadsProxyDelegateForUnityPlugin init: ");
            fadsProxyDelegateForUnityPlugin = new FadsProxyDelegate() {
                // Rewarded readiness is not forwarded to Unity.
                @Override
                public void FAdsRewardedReady(boolean isReady) {
                    // empty
                }

                @Override
                public void FAdsBannerPosition(@Nullable View banner, int widhtDp, int heightDp, boolean bannerOnTop) {
                    setBannerPosition(banner, widhtDp, heightDp, bannerOnTop);
                }

                @Override
                public void FAdsEvent(String eventName, HashMap<String, TypedParams> params, int eventLevel) {
                    sendEventToUnityMessage(eventName, params, eventLevel);
                }

                // Signal-only callbacks such as this one carry no data, so the empty string is
                // passed as args.
                @Override
                public void FAdsShouldReward() {
                    UnitySendMessage(RewardCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsInitialized() {
                    sendEventForUnityMessageFadsReady();
                }

                @Override
                public void FAdsRevenueData(String jsonString) {
                    UnitySendMessage(AdsImpressionCallbackMethodName,UNITY_FADS_AD_BEHAVIOR_MANAGER, jsonString);
                }

                @Override
                public void FAdsEndedFullscreen() {
                    UnitySendMessage(EndedFullscreenCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsStartedFullscreen() {
                    UnitySendMessage(StartedFullscreenCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }

                @Override
                public void FAdsABTestStateChanged(String abTestName, String abTestGroupName) {
                    sendEventForUnityMessageABTest(FAdsABTestStateChangedCallback, abTestName, abTestGroupName, null);
                }

                // isReal reaches Unity as 1 or 0 in the JSON; the other two A/B callbacks pass
                // null, so that key is omitted for them.
                @Override
                public void FAdsProxyABTestFeatureEngaged(@NonNull String abTestName, @NonNull String abGroupName, boolean isReal) {
                    sendEventForUnityMessageABTest(FAdsProxyABTestFeatureEngagedCallback, abTestName, abGroupName, isReal);
                }

                @Override
                public void FAdsProxyABTestStateReceived(@NonNull String newAbTestName, @NonNull String newAbTestGroupName) {
                    sendEventForUnityMessageABTest(FAdsProxyABTestStateReceivedCallback, newAbTestName, newAbTestGroupName, null);
                }

                @Override
                public void FAdsAdjustReporting(double revenue, String network, String adUnit, String placement) {
                    sendEventForUnityMessageAdjustReporting(revenue, network, adUnit, placement);
                }

                @Override
                public void FAdsOnUpdateLTVRevenue(double revenue) {
                    sendEventForUnityMessageFAdsOnUpdateLTVRevenue(revenue);
                }

                @Override
                public void FAdsInterstitialReportingOverThreshold() {
                    UnitySendMessage(OnInterstitialOverThresholdMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
                }
            };
        }
        return fadsProxyDelegateForUnityPlugin;
    }

    /**
     * Uses the same lazy, class-synchronized pattern as the ad delegate, with every message aimed
     * at TcfMonoBehaviourManager. Success, not-applied, failure and timeout all share
     * TcfConsentReceived, so fields such as consentStatus and isError in the payload are what tell
     * them apart.
     */
    public synchronized static FAdsTCFConsentDelegate getFAdsTCFConsentDelegate() {
        if (fAdsTCFConsentDelegate == null) {
            fAdsTCFConsentDelegate = new FAdsTCFConsentDelegate() {
                @Override
                public void FAdsTCFConsentOnSuccess(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentReceived", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFConsentNotApplied(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentReceived", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFConsentOnDismissed(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    // Dismissal, preference-center and consent-screen events each get their own
                    // Unity method name.
                    UnitySendMessage("TcfConsentOnDismissed", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFConsentOnFailure(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentReceived", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFConsentOnTimeOut(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentReceived", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFShowPreferenceCenter(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentOnShowPreferenceCenter", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }

                @Override
                public void FAdsTCFShowConsentScreen(@NonNull FAdsTCFConsentData fAdsTCFConsentData) {
                    UnitySendMessage("TcfConsentOnShowConsentScreen", "TcfMonoBehaviourManager", createTCFJsonData(fAdsTCFConsentData).toString());
                }
            };
        }
        return fAdsTCFConsentDelegate;
    }

    /**
     * No range check is made. 0 disables the margin and a negative value yields a negative margin,
     * because setBannerPosition multiplies this value by the banner height.
     */
    public static void setBannerOffset(float offset) {
        bannerOffset = offset;
        FadsProxyLogs.Companion.writeLogs("setBannerOffset from a client %s:", offset);
    }

    private static boolean isInited() {
        return isUnityReady.get();
    }

    /**
     * Инициализируется класс
     * @param activity текущий активити на котором произошла инициалиация
     */
    public static void FAdsUnityInitialize(@NonNull final Activity activity) {
        // The @NonNull annotation is not enforced at runtime, so a null activity is still rejected
        // here.
        if (activity == null) {
            return;
        }

        // A failed background lookup leaves the flag false, so the next call tries again.
        if (isInited()) {
            return;
        }

        try {
            // The manager must be stored before any message is sent, because every send goes
            // through its background executor. The first Activity ever passed to getInstance
            // decides the main looper.
            proxyTasksManager = ProxyTasksManager.getInstance(activity);
            proxyTasksManager.executeOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Looked up by name at runtime, so this code compiles and runs without
                        // Unity classes. UnitySendMessage is a static method taking the target
                        // object name, the method name and the message string.
                        final Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                        unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                        FadsProxyLogs.Companion.writeLogs("FAdsUnityInitialize UnitySendMessage OK");
                        isUnityReady.set(true);
                    } catch (Throwable tr) {
                        // Any failure, including ClassNotFoundException when Unity is absent, is
                        // only logged and leaves unitySendMessage null, so later sends are
                        // dropped.
                        FadsProxyLogs.Companion.writeLogs("FAdsUnityInitialize UnitySendMessage error: " + tr.getLocalizedMessage());
                    }
                }
            });
        } catch (Throwable tr) {
            FadsProxyLogs.Companion.writeLogs("FAdsUnityInitialize error: " + tr.getLocalizedMessage());
        }
    }

    /**
     * Переадресация данных на сторону то Юнити
     * @param methodName - имя метода на стороне Юнити
     * @param args - строка, данные для аргумент с Юнити
     */
    synchronized private static void UnitySendMessage(final String methodName, final String unityClassName, @NonNull final String args) {
        // methodName comes first here, but the invoke below passes the object name first, matching
        // UnityPlayer.UnitySendMessage(gameObject, method, message). The method is synchronized
        // but only enqueues. The null check and the send happen later on the background thread, so
        // a destroy in between turns the send into a logged no-op.
        try {
            if(proxyTasksManager != null) {
                proxyTasksManager.executeOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (unitySendMessage != null) {
                                // UnitySendMessage is static, so the receiver argument is null.
                                unitySendMessage.invoke(null, unityClassName, methodName, args);
                                FadsProxyLogs.Companion.writeLogs("unityClassName: %s %s %s %s %s ", unityClassName, " methodName:",methodName, " args:",  args);
                            } else {
                                FadsProxyLogs.Companion.writeLogs("error, unitySendMessage is null");
                            }
                        } catch (Throwable tr) {
                            // Invocation failures become a log line naming the method, and the
                            // payload is not retried.
                            FadsProxyLogs.Companion.writeLogs("error methodName: " + methodName);
                        }
                    }
                });
            } else {
                FadsProxyLogs.Companion.writeLogs("error UnitySendMessage proxyTasksManager is null");
            }
        } catch (Throwable tr) {
            FadsProxyLogs.Companion.writeLogs("error, UnitySendMessage Throwable in methodName: " + methodName);
        }
    }

    /**
     * Отправка состояния A/B тестов в Юнити
     * @param callbackMethodName состояние которое нужно сообщить Юнити
     * @param abTestName имя теста для А/B тестов FAds
     * @param abTestGroupName имя группы для А/B тестов FAds
     */
    private static void sendEventForUnityMessageABTest(String callbackMethodName, String abTestName, String abTestGroupName,
                                                       @Nullable Boolean isReal) {
        // Checked before the JSON is built, so nothing is queued before Unity is ready; the check
        // is repeated inside the background task.
        if (unitySendMessage != null) {
            JSONObject abTestData = new JSONObject();
            try {
                // For an engaged feature with isReal true the payload is
                // {"abTestName":"T","abGroupName":"B","isReal":1}. org.json removes a key whose
                // value is null, so a null test or group name is simply absent.
                abTestData.put("abTestName", abTestName);
                abTestData.put("abGroupName", abTestGroupName);
                if (isReal != null) {
                    abTestData.put("isReal", isReal ? 1 : 0);
                }
            } catch (JSONException e) {
                // A JSONException stops the remaining puts, but the partly filled object is still
                // sent.
                FadsProxyLogs.Companion.writeLogs("sendEventForUnityMessageABTest JSONException: " + e.getLocalizedMessage());
            }
            String value = abTestData.toString();
            UnitySendMessage(callbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, value);
        }
    }

    private static void sendEventForUnityMessageAdjustReporting(double revenue, String network, String adUnit, String placement) {
        if (unitySendMessage != null) {
            JSONObject adjustObj = new JSONObject();
            try {
                // JSONObject.put throws for a NaN or infinite double. The catch then skips the
                // later keys, so NaN revenue sends {}.
                adjustObj.put("revenue", revenue);
                adjustObj.put("network", network);
                adjustObj.put("adUnit", adUnit);
                adjustObj.put("placement", placement);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLogs("sendEventForUnityMessageAdjustReporting JSONException: " + e.getLocalizedMessage());
            }
            String value = adjustObj.toString();
            UnitySendMessage(AdjustReportingMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, value);
        }
    }

    /**
     * Sends the SdkInitialized signal with an empty payload; it is skipped silently while the
     * reflective method is unresolved.
     */
    private static void sendEventForUnityMessageFadsReady() {
        if (unitySendMessage != null) {
            UnitySendMessage(InitCallbackMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, "");
        }
    }

    private static void sendEventForUnityMessageFAdsOnUpdateLTVRevenue(double revenue) {
        if (unitySendMessage != null) {
            JSONObject adjustObj = new JSONObject();
            try {
                // The revenue travels under the key "dummy", so 1.25 becomes {"dummy":1.25}.
                adjustObj.put("dummy", revenue);
            } catch (JSONException e) {
                FadsProxyLogs.Companion.writeLogs("sendEventForUnityMessageFAdsOnUpdateLTVRevenue JSONException: %s",e.getLocalizedMessage());
            }
            String value = adjustObj.toString();
            UnitySendMessage(OnUpdateLTVRevenueMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, value);
        }
    }

    /**
     * Позиция баннера, расчитывается на стороне Android
     * @param banner баннер, LayoutParams которого должны быть FrameLayout.LayoutParams
     * @param width ширина в PX
     * @param height высота в PX
     * @param bannerOnTop - расположение баннера расчитываются на стороне Юнити. Тут просто смещение на оффсет.
     */
    private static void setBannerPosition(@Nullable View banner, int width, int height, boolean bannerOnTop) {
        try {
            if (unitySendMessage != null) {
                int defaultOffset = 0;
                // Precondition: the banner must sit in a FrameLayout so its params cast. A failed
                // cast is caught below and logged, and the banner is left as it was.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.getLayoutParams();
                if (bannerOffset != 0) {
                    // The margin is the height times the fraction, truncated toward zero. Height
                    // 90 with offset 0.25 gives 22.5, stored as 22 px.
                    defaultOffset = (int)((height) * (bannerOffset));
                }
                if (bannerOnTop) {
                    // Horizontal centring is kept in both branches; only the anchored edge and the
                    // margin that holds the offset change, so a positive offset moves the banner
                    // away from its edge.
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    layoutParams.setMargins(0, defaultOffset, 0, 0);
                } else {
                    layoutParams.gravity = Gravity.BOTTOM |  Gravity.CENTER_HORIZONTAL;
                    layoutParams.setMargins(0, 0, 0, defaultOffset);
                }
                FadsProxyLogs.Companion.writeLogs("setBannerPosition from Fads in px: %s %s %s %s %s", width , " ; ", height,  "; offset: ", defaultOffset);
                // Setting the params again is what makes the view apply the new gravity and
                // margins.
                banner.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLogs("EXCEPTION methodName: " + e.getLocalizedMessage());
        }
    }

    /**
     * Отправка реальных событий в момент их возникновения
     * @param eventName - имя события
     * @param jsonObjectValue - Map("Callback_symbol",value)
     */
    synchronized private static void sendEventToUnityMessage(final String eventName, final HashMap<String, TypedParams> jsonObjectValue, final int eventLevel) {
        // The map is copied on the caller's thread, so later changes to the caller's map do not
        // alter the queued event. The copy is shallow, so the TypedParams values are shared, and a
        // null map becomes an empty one.
        HashMap<String, TypedParams> copyJsonObjectValue = (jsonObjectValue != null) ? new HashMap<>(jsonObjectValue) : new HashMap<String, TypedParams>();
        if(proxyTasksManager != null) {
            // The JSON is built on the background thread, and then UnitySendMessage queues a
            // second background task for the actual send.
            proxyTasksManager.executeOnBackgroundThread(() -> {
                final String unityJsonString = FAdsProxyUnityPluginMapper.Companion.createEventJsonData(eventName, copyJsonObjectValue, eventLevel).toString();
                UnitySendMessage(AdsEventMethodName, UNITY_FADS_AD_BEHAVIOR_MANAGER, unityJsonString);
            });
        } else {
            FadsProxyLogs.Companion.writeLogs("EXCEPTION UnitySendMessage ERROR: ");
        }
    }

    private static void initUnityPlayerClassIfExist() {
        try {
            // initialize=false only checks that the class can be found; UnityPlayer's static
            // initializer is not run.
            Class.forName("com.unity3d.player.UnityPlayer", false, FadsProxyUnityPlugin.class.getClassLoader());
            isUnityPlayerClassExist.set(true);
            FadsProxyLogs.Companion.writeLogs("unity message method OK");
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLogs("failed to get unity message method, unity class not found: " + e.getLocalizedMessage());
        }
    }

    //TCFConsent
    @NonNull
    private static JSONObject createTCFJsonData(@NonNull final FAdsTCFConsentData consentData) {
        // Always returns a non-null object, and if a getter throws, the catch keeps whatever keys
        // were already added. Optional fields are left out rather than sent as null, and tcfType
        // is also dropped when empty, so the payload may lack tcfType, errorCode, errorMessage and
        // cmpUserId.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("consentStatus", consentData.getConsentStatus());
            if (!TextUtils.isEmpty(consentData.getTcfType())) {
                jsonObject.put("tcfType", consentData.getTcfType());
            }
            jsonObject.put("isError", consentData.isError());
            if (consentData.getErrorCode() != null) {
                jsonObject.put("errorCode", consentData.getErrorCode());
            }
            if (consentData.getErrorMessage() != null) {
                jsonObject.put("errorMessage", consentData.getErrorMessage());
            }
            if (consentData.getCmpUserId() != null) {
                jsonObject.put("cmpUserId", consentData.getCmpUserId());
            }
        }catch (Throwable throwable) {
            FadsProxyLogs.Companion.writeLogs("failed to createTCFJsonData: " + throwable.getLocalizedMessage());
        }
        return jsonObject;
    }
}
