/*
 * Bridges a Unity game and the ad SDK facade. Unity calls the public methods on the singleton,
 * which forward to static FAdsObject calls using the stored activity. SDK callbacks come back
 * through a listener that turns them into strings or JSON and passes them to Unity's
 * UnitySendMessage, which is found by reflection and aimed at the FAdsManager object.
 * FAdsUnityInitialize must run first, since it stores the activity and resolves that reflective
 * method. Banner placement uses the position and offset last set through setBannerPosition.
 */
package com.almedex.fadsproxy;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almedex.fads.FAdsListener;
import com.almedex.fads.FAdsObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAdsUnityPlugin {
    private static FAdsUnityPlugin instance;
    private static final String UnityEventHandlerClassName = "FAdsManager";
    private static final String InitCallbackMethodName = "SdkInitialized";
    private static final String AdsEventMethodName = "AdsEvent";
    private static final String AdsImpressionCallbackMethodName = "AdsRevenueImpression";
    private static final String RewardCallbackMethodName = "ShouldReward";

    private static float density = -1;
    private static int bannerHeightPx = -1;

    private static Method unitySendMessage;

    /**
     * Creates the single instance lazily, on the first call.
     */
    public static FAdsUnityPlugin getInstance() {
        if (instance == null) {
            instance = new FAdsUnityPlugin();
        }
        return instance;
    }

    private Activity activity;

    private Activity getActivity() {
        return activity;
    }

    private boolean inited;

    /**
     * The guard runs before the null check, so a first call with a null activity still sets
     * inited, and every later call then returns at once without storing an activity or registering
     * a listener.
     */
    public void FAdsUnityInitialize(final Activity activity) {
        if (inited) {
            return;
        }

        inited = true;
        if (activity == null) {
            return;
        }

        this.activity = activity;
        try {
            Log("trying to get unity message method");
            // Looks up the static UnitySendMessage(String, String, String) on UnityPlayer by name;
            // if the lookup fails, the error is logged and the field stays as it was.
            unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class);
            Log("unity message method OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log("failed to get unity message method, unity class not found");
        }

        // The listener reads bannerOnTop and bannerOffset each time a banner is positioned, so a
        // later setBannerPosition call applies to the next positioning.
        FAdsObject.setListener(new FAdsListener() {
            @Override
            public void onImpressionCallbackReceived(String params) {
                if ((params != null) && (!params.isEmpty())) {
                    UnitySendMessage(AdsImpressionCallbackMethodName, params);
                } else {
                    Log("onImpressionCallbackReceived null or empty data");
                }
            }

            @Override
            public void FAdsBannerPosition(View view, int screenSize, int height) {
                // Height arrives in dp and is converted to pixels. The margin is that pixel height
                // times bannerOffset, truncated: for example, 100 px with an offset of 0.5 gives a
                // 50 px gap from the top or bottom edge.
                int bannerHeightPx = FAdsObject.dpToPx(getActivity(), height);
                FrameLayout.LayoutParams params;
                if (bannerOnTop) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeightPx, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    params.setMargins(0, (int) (bannerHeightPx * bannerOffset), 0, 0);
                } else {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeightPx, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    params.setMargins(0, 0, 0, (int) (bannerHeightPx * bannerOffset));
                }
                view.setLayoutParams(params);
            }

            @Override
            public void FAdsEvent(String name, HashMap<String, String> adData, String adNetworkType) {
                Log("FAdsEvent " + name);
                JSONObject jsonObject = new JSONObject();
                // Nulls become empty strings, so the JSON always carries both the eventName and
                // service keys.
                if (null == name) {
                    name = "";
                }
                if (null == adNetworkType) {
                    adNetworkType = "";
                }

                try {
                    jsonObject.put("eventName", name);
                    jsonObject.put("service", adNetworkType);
                    // The map is flattened into two parallel arrays whose entries pair by index in
                    // keySet order, so {"a":"1"} becomes eventKeys ["a"] and eventVals ["1"]. With
                    // a null map, both keys are left out.
                    if (adData != null) {
                        JSONArray keysArray = new JSONArray();
                        JSONArray valuesArray = new JSONArray();
                        for (String key : adData.keySet()) {
                            keysArray.put(key);
                            valuesArray.put(adData.get(key));
                        }
                        jsonObject.put("eventKeys", keysArray);
                        jsonObject.put("eventVals", valuesArray);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log("FAdsEvent event ex");
                }

                // Sent even after a JSONException, carrying whatever fields were put before it.
                UnitySendMessage(AdsEventMethodName, jsonObject.toString());
            }

            public void FAdsShouldReward() {
                Log("FAdsMoPubInitialized");
                // The reward signal has no payload, so an empty string is passed.
                UnitySendMessage(RewardCallbackMethodName, "");
            }

            // Sends the two URLs as a JSON object to SdkInitialized and hands the stored activity
            // back to the caller.
            public Activity FAdsMoPubInitialized(String privacyPolicyUrl, String vendorListUrl) {
                Log("FAdsMoPubInitialized");

                if (privacyPolicyUrl == null) {
                    privacyPolicyUrl = "";
                }

                if (vendorListUrl == null) {
                    vendorListUrl = "";
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("privacyPolicyUrl", privacyPolicyUrl);
                    json.put("vendorListUrl", vendorListUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnitySendMessage(InitCallbackMethodName, json.toString());

                return getActivity();
            }
        });

        Log("FAdsUnityInitialized");
    }

    private boolean bannerOnTop = false;
    private float bannerOffset = 0;

    public String getVersion() {
        return "1.9.2.4";
    }

    public void FAdsInitializeConfig(String configUrl, String statUrl) {
        FAdsObject.initializeConfig(getActivity(), configUrl, statUrl);
    }

    public String GetConnectionType() {
        return FAdsObject.getConnectionName(getActivity());
    }

    /**
     * Maps the tri-state answer to an int for Unity: unknown (null) is 0, true is 1, and false is
     * -1.
     */
    public int isGDPRApplicable() {
        Boolean b = FAdsObject.isGDPRApplicable();
        if (b == null) {
            return 0;
        }

        return b ? 1 : -1;
    }

    /**
     * Only position 1 puts the banner at the top; any other value puts it at the bottom. The
     * offset is a multiple of the banner height, not a pixel count.
     */
    public void setBannerPosition(int position, float offset) {
        bannerOnTop = (position == 1);
        bannerOffset = offset;
    }

    public void BannerShow(String unitId, String placement) {
        FAdsObject.bannerShow(getActivity(), unitId, placement);
    }

    public void BannerHide() {
        FAdsObject.bannerHide();
    }

    public void ShowInterstitial(String finalPlacementId, String placement) {
        FAdsObject.interstitialShow(finalPlacementId, placement);
    }

    public void ShowRewarded(String unitId, String placement) {
        FAdsObject.rewardedShow(unitId, placement);
    }

    public void GrantConsent() {
        FAdsObject.grantConsent(getActivity());
    }

    public void EnableBanner(boolean enable) {
        FAdsObject.fadsEnableBanner(getActivity(), enable);
    }

    public void EnableInterstitial(boolean enable) {
        FAdsObject.fadsEnableInterstitial(getActivity(), enable);
    }

    public void EnableRewarded(boolean enable) {
        FAdsObject.fadsEnableRewarded(getActivity(), enable);
    }

    public boolean IsTablet() {
        return FAdsObject.isTabletScreen(getActivity());
    }

    /**
     * Invokes the static method with a null receiver, targeting the FAdsManager object; reflection
     * and argument errors are logged rather than thrown.
     */
    private void UnitySendMessage(String methodName, String data) {
        Log("methodName:" + methodName + " args:" + data);
        try {
            unitySendMessage.invoke(null, UnityEventHandlerClassName, methodName, data);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            e.printStackTrace();
            Log("EXCEPTION methodName:" + methodName);
        }
    }


    /**
     * Writes only when FAdsObject.isLog() is true; otherwise plugin messages are dropped.
     */
    public static void Log(String message) {
        if (FAdsObject.isLog()) {
            Log.v("FAdsPlugin", message);
        }
    }

    public static void PreInitializationNetworks(boolean isTestDevice) {
        FAdsObject.preInitializationNetworks(isTestDevice);
    }


    /**
     * Reads density from the current activity's display. It falls back to the scale factor
     * of DisplayMetrics.DENSITY_DEFAULT (1.0) when no activity has been stored.
     */
    private static float getScreenDensity() {
        final DisplayMetrics metrics = new DisplayMetrics();
        // Goes through getInstance, so calling this before any instance exists creates one whose
        // activity is still null.
        final Activity activity = getInstance().getActivity();
        float density;
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        } else {
            Log.w("FAdsWrapper", "getScreenDensity: Activity was null, so using default screen density.");
            density = 1f;
        }
        return density;
    }
}
