/*
 * Bridges an ad SDK's listener callbacks to the Unity side by calling UnityPlayer.UnitySendMessage
 * through reflection, always addressed to the "FAdsManager" object. FAdsKitUnityInitialize must
 * run first. It registers the shared listener with FadsKitWrapper, resolves the reflective method
 * and marks the bridge ready, and until then every send is silently skipped. Callbacks become a
 * method name plus a string payload, which is empty or JSON. Banner layout callbacks are
 * positioned with the gravity and offset ratio last set through FAdsKitSetBannerOffset. All state
 * is static, so one bridge serves the whole process.
 */
package com.almedex.fadskit.sdk.api;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FAdsKitProxyUnityPlugin {
    /**
     * Set only after the reflective lookup succeeds, and it also guards FAdsKitUnityInitialize so
     * a successful setup runs once.
     */
    private static final AtomicBoolean isUnityReady = new AtomicBoolean(false);
    /**
     * Gates every Log call, and it is off by default, so nothing reaches logcat until the client
     * enables it.
     */
    private static final AtomicBoolean isLogsEnable = new AtomicBoolean(false);
    private static final AtomicBoolean isBannerOnTop = new AtomicBoolean(false);
    private final static String UnityEventHandlerClassName = "FAdsManager";

    /**
     * Margin as a fraction of banner height: 0.5 with a 100 px banner gives a 50 px margin, and 0
     * means no margin.
     */
    private static float bannerOffset;

    final static String InitCallbackMethodName = "SdkInitialized";
    private final static String EndedFullscreenCallbackMethodName = "NativeEndedFullscreen";
    private final static String StartedFullscreenCallbackMethodName = "NativeStartedFullscreen";
    final static String RewardCallbackMethodName = "ShouldReward";
    final static String AdsImpressionCallbackMethodName = "AdsRevenueImpression";

    /**
     * Null until initialization succeeds, and while null, sends, the ready message and banner
     * positioning are all skipped.
     */
    private static Method unitySendMessage;
    private static final String AdsEventMethodName = "AdsEvent";
    private static final FAdsKitListener fAdsKitListener = new FAdsKitListener() {
        // Rewarded-ad readiness is not forwarded to Unity.
        @Override
        public void FAdsRewardedReady(boolean isReady) {

        }

        @Override
        public void FAdsBannerPosition(@NonNull View view, int width, int height) {
            // Uses the top/bottom choice last set by FAdsKitSetBannerOffset, which is bottom by
            // default.
            setBannerPosition(view, width, height, isBannerOnTop.get());
        }

        @Override
        public void FAdsShouldReward() {
            UnitySendMessage(RewardCallbackMethodName,"");
        }

        @Override
        public void FAdsKitStartedFullscreen() {
            UnitySendMessage(StartedFullscreenCallbackMethodName,"");
        }

        @Override
        public void FAdsKitEndedFullscreen() {
            UnitySendMessage(EndedFullscreenCallbackMethodName,"");
        }

        @Override
        public void FAdsEvent(@NonNull String eventName, @NonNull HashMap<String, String> eventParams, int serviceKey) {
            // Key 3 fans out to two messages tagged "firebase" and "adjust". Other keys get one
            // tag from getAnalyticsService, which yields "" for unrecognised keys.
            if (serviceKey == 3) {
                sendEventToUnityMessage(eventName, eventParams, "firebase");
                sendEventToUnityMessage(eventName, eventParams, "adjust");
            } else {
                sendEventToUnityMessage(eventName, eventParams, getAnalyticsService(serviceKey));
            }
        }
    };

    /**
     * Null URLs become "" so the JSON always holds both keys. The terms-of-use URL travels under
     * the "vendorListUrl" key. Before initialization this only logs.
     */
    public static void FAdsKitReady(String privacyPolicyUrl, String termsOfUseUrl) {
        if (FAdsKitProxyUnityPlugin.unitySendMessage != null) {
            if (privacyPolicyUrl == null) {
                privacyPolicyUrl = "";
            }
            if (termsOfUseUrl == null) {
                termsOfUseUrl = "";
            }
            JSONObject jso = new JSONObject();
            try {
                jso.put("privacyPolicyUrl", privacyPolicyUrl);
                jso.put("vendorListUrl", termsOfUseUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UnitySendMessage(InitCallbackMethodName, jso.toString());

        }
        Log("sendEventForUnityMessageFadsReady unitySendMessage:" + unitySendMessage);
    }

    /**
     * A gravity of 1 means top and any other value means bottom. The new values affect only later
     * FAdsBannerPosition callbacks, not a banner already laid out.
     */
    public synchronized static void FAdsKitSetBannerOffset(int bannerGravity, float offset) {
        FAdsKitProxyUnityPlugin.bannerOffset = offset;
        isBannerOnTop.set(bannerGravity == 1);
        Log("setBannerOffset from a client : " + FAdsKitProxyUnityPlugin.bannerOffset);
    }

    public synchronized static void FAdsKitSetLog(boolean isEnable) {
        isLogsEnable.set(isEnable);
    }

    /**
     * The listener is registered before the reflective lookup. If the player class is missing, the
     * listener stays registered but the bridge stays not ready, so a later call retries the
     * lookup.
     */
    public static void FAdsKitUnityInitialize(@NonNull final Activity activity) {
        if (activity == null) {
            return;
        }
        if (isInited()) {
            return;
        }
        try {
            FadsKitWrapper.FAdsKitSetDelegate(fAdsKitListener);
            Log("trying to get unity message method in FAdsUnityInitialize");
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            FAdsKitProxyUnityPlugin.unitySendMessage =
                    unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            Log("FAdsUnityInitialize UnitySendMessage OK");
            isUnityReady.set(true);
        } catch (Exception e) {
            e.printStackTrace();
            Log("FAdsUnityInitialize ERROR " + e.getLocalizedMessage());
        }
    }

    /**
     * Key 2 maps to "firebase" and 4 to "adjust_token", while 0, 1, 3 and any other value map to
     * "".
     */
    private static String getAnalyticsService(int serviceKey) {
        switch (serviceKey) {
            case 0:
            case 1:
            case 3:
            default:
                return "";
            case 2:
                return "firebase";
            case 4:
                return "adjust_token";
        }
    }


    private static void Log(@Nullable String msg) {
        if (isLogsEnable.get()) {
            Log.d("FadsProxyUnityPlugin: ", msg);
        }
    }

    /**
     * Invokes the static method with a null receiver. Any Throwable from the invocation is caught
     * and logged so it never propagates back into the SDK callback.
     */
    private static void UnitySendMessage(final String methodName, final String message) {
        Log("methodName:" + methodName + " args:" + message);
        try {
            if (FAdsKitProxyUnityPlugin.unitySendMessage != null) {
                unitySendMessage.invoke(null, UnityEventHandlerClassName, methodName, message);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log("EXCEPTION methodName:" + methodName);
        }
    }

    private static  boolean isInited() {
        return isUnityReady.get();
    }

    /**
     * Only tests whether the class loads, without resolving the method or changing any state, so
     * it can be called before initialization.
     */
    public static boolean isUnityPlayerClassExist() {
        boolean exist = false;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            exist = true;
            Log("unity message method OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log("failed to get unity message method, unity class not found");
        }
        return exist;
    }

    synchronized public static boolean isUnityReady() {
        final AtomicBoolean unityReady = FAdsKitProxyUnityPlugin.isUnityReady;
        Log(" isUnityReady: " + unityReady.get());
        return unityReady.get();
    }

    /**
     * Builds {"eventName","service","eventKeys":[...],"eventVals":[...]}, with null name, map or
     * service replaced by empty values. For example {a=1} gives eventKeys ["a"] and eventVals
     * ["1"].
     */
    private static void sendEventToUnityMessage(@Nullable String evname, @Nullable HashMap<String, String> values, @Nullable String evtype) {
        if (evname == null) {
            evname = "";
        }
        HashMap<String, String> mapParams;
        if (values == null) {
            mapParams = new HashMap<>();
        } else {
            mapParams = new HashMap<>(values);
        }
        if (evtype == null) {
            evtype = "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("eventName", evname);
            json.put("service", evtype);
            JSONArray keys = new JSONArray();
            JSONArray valuesArray = new JSONArray();
            // Both arrays are filled in one pass, so index i of eventVals belongs to index i of
            // eventKeys, even though HashMap order is unspecified.
            for (String k : mapParams.keySet()) {
                keys.put(k);
                String v = mapParams.get(k);
                valuesArray.put(v);
            }
            json.put("eventKeys", keys);
            json.put("eventVals", valuesArray);
        } catch (JSONException e) {
            e.printStackTrace();
            Log("FAdsEvent event ex");
        }

        UnitySendMessage(AdsEventMethodName, json.toString());
    }

    /**
     * The cast requires FrameLayout params, and anything else throws inside the try and is only
     * logged. The offset is truncated, so a ratio of 0.25 on a 50 px banner gives 12 px.
     */
    private static void setBannerPosition(View banner, int bannerWidth, int bannerHeight, boolean isTop) {
        try {
            if (FAdsKitProxyUnityPlugin.unitySendMessage != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
                int positionOffSet = 0;
                if (FAdsKitProxyUnityPlugin.bannerOffset != 0) {
                    float ratio = FAdsKitProxyUnityPlugin.bannerOffset;
                    positionOffSet = (int) (bannerHeight * ratio);
                }
                if (isTop) {
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    // The offset pushes the banner down from the top edge.
                    params.setMargins(0, positionOffSet, 0, 0);
                } else {
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    // The offset lifts the banner up from the bottom edge.
                    params.setMargins(0, 0, 0, positionOffSet);
                }
                Log("setBannerPosition from Fads in px: " + bannerWidth + " ; " + bannerHeight + "; offset: " + positionOffSet);
                // Reassigning the params makes the view apply the new gravity and margin.
                banner.setLayoutParams(params);
            }
        } catch (Exception e) {
            Log("EXCEPTION methodName:" + e.getLocalizedMessage());
        }
    }
}
