/*
 * Starts the ad module and serves its show calls. initConfig downloads the config off the main
 * thread and checks it by parsing into a throwaway FAdsParams. A usable download is stored;
 * otherwise the stored copy is read. applyConfig then runs on the main thread, fills params,
 * optionally starts the networks early, and posts MoPub's start. Once MoPub reports it has
 * finished, consent is applied, the game's listener may hand back another activity, and createAds
 * builds the banner layout, interstitial and rewarded objects, each wired to the internal events
 * listener. Show calls made before that point only log, and enable calls only record their flag
 * for createAds to apply.
 */
package com.almedex.fads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almedex.FAdsWaterfall;
import com.almedex.admobmediation.FAdsBannerSize;
import com.almedex.admobmediation.FAdsServiceDenyRules;
import com.almedex.applovinmax.AdFormat;
import com.almedex.applovinmax.FadsTasksManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ads module behind FAdsObject: loads the config, starts the networks and MoPub, then holds the
 * banner pair, the interstitial and the rewarded ad. Events go to the game's listener.
 */
class FAds {

    /**
     * Bound to the main looper. FAdsObject posts its calls through it, and applyConfig uses it to
     * delay MoPub's start.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This single instance is handed to every ad object, so they read the values applyConfig
     * parsed into it. isTablet is set before parsing so that isUsableConfig's scratch copy parses
     * with the same screen class.
     */
    private final FAdsParams params = new FAdsParams();
    /**
     * The game's listener, which may be null. Every forward in events checks it, so events raised
     * before setListener runs are not delivered to the game.
     */
    private FAdsListener listener;
    private Activity activity;
    /**
     * Kept from initConfig. Here it only appears in the config-loaded log line.
     */
    private String statUrl;
    /**
     * Read once, in applyConfig. setPreInitialization therefore has an effect only if it runs
     * before the downloaded or stored config is applied.
     */
    private boolean isPreInitialization;
    private boolean isTestDevice;

    /**
     * These four stay null until createAds runs after MoPub's start, which is why each show and
     * hide method checks them first.
     */
    private FrameLayout bannerLayout;
    private PreCachedBanner banner;
    private Interstitial interstitial;
    private RewardedVideo rewarded;
    /**
     * These record setXActive calls made before the ad objects exist; createAds reads them when it
     * builds the objects.
     */
    private boolean bannerEnabled = true;
    private boolean interstitialEnabled = true;
    private boolean rewardedEnabled = true;

    /**
     * Hands events on to the game, less those that the config's filter_events deny to their
     * service, and reports impressions' revenue to ironSource too.
     */
    private final FAdsListener events = new FAdsListener() {
        @Override
        public void onImpressionCallbackReceived(String data) {
            // The raw string is parsed as JSON for ironSource. A parse failure is only logged, and
            // the game still receives the unparsed string below.
            try {
                IronSourceNetwork.trackAdRevenueData(new JSONObject(data));
            } catch (Exception e) {
                FAdsUtils.writeLogs("impression data is not JSON: " + e.getLocalizedMessage());
            }
            if (listener != null) listener.onImpressionCallbackReceived(data);
        }

        @Override
        public void FAdsBannerPosition(View view, int screenSize, int height) {
            if (listener != null) listener.FAdsBannerPosition(view, screenSize, height);
        }

        // The fail-to-show timers are cancelled whether or not a listener is set or the event is
        // allowed. Forwarding is then gated by FAdsServiceDenyRules for the event's name and
        // service.
        @Override
        public void FAdsEvent(String name, HashMap<String, String> adData, String adNetworkType) {
            // The ad is on screen: its fail-to-show wait ends.
            if ("ad_interstitial_impression".equals(name) && interstitial != null) {
                interstitial.cancelTimerFailToShow();
            } else if ("ad_rewarded_impression".equals(name) && rewarded != null) {
                rewarded.cancelTimerFailToShow();
            }
            if (listener != null && FAdsServiceDenyRules.isAllowed(name, adNetworkType)) {
                listener.FAdsEvent(name, adData, adNetworkType);
            }
        }

        @Override
        public void FAdsShouldReward() {
            if (listener != null) listener.FAdsShouldReward();
        }

        @Override
        public Activity FAdsMoPubInitialized(String privacyPolicyUrl, String vendorListUrl) {
            // With no listener this returns null, and onMoPubInitialized then keeps the activity
            // it already has.
            return listener != null ? listener.FAdsMoPubInitialized(privacyPolicyUrl, vendorListUrl) : null;
        }
    };

    FAds() {
        // The constructor wires the internal listener into header bidding and the waterfall.
        // FAdsObject creates only one FAds, so this wiring happens once.
        HeaderBiddingEvents.setFAdsListenerWeakReference(events);
        FAdsWaterfall.setEventListener(new FAdsWaterfall.FAdsEventSender() {
            @Override
            public void sendEvent(AdFormat adFormat, String data, HashMap<String, String> eventParams, float time) {
                // A threshold of zero or less turns the event off; above it the load was long.
                float threshold = longTime(adFormat, data.endsWith("longwaterfall"));
                // For example, data "banner_longwaterfall" picks bannerLongWaterfall. With a
                // threshold of 3.0, a time of 4.2 sends the event and a time of 2.5 sends nothing.
                if (threshold > 0 && time > threshold) {
                    // The event goes through events rather than straight to the game, so the deny
                    // rules apply with FIREBASE as its service.
                    events.FAdsEvent(data, eventParams, FAdsService.FIREBASE.toString());
                }
            }

            @Override
            public void writeLog(AdFormat adFormat, String error) {
                FAdsUtils.writeLogs(error);
            }
        });
    }

    /**
     * Picks the threshold by ad format and by waterfall versus single request. Any other format
     * gets 0, and the fields themselves are 0 until a config sets them, so in both cases the event
     * stays off.
     */
    private float longTime(AdFormat adFormat, boolean waterfall) {
        switch (adFormat) {
            case BANNER:
                return waterfall ? params.bannerLongWaterfall : params.bannerLongRequest;
            case INTERSTITIAL:
                return waterfall ? params.interstitialLongWaterfall : params.interstitialLongRequest;
            case REWARDED_VIDEO:
                return waterfall ? params.rewardedLongWaterfall : params.rewardedLongRequest;
            default:
                return 0;
        }
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    boolean isLogEnabled() {
        return params.log;
    }

    void setListener(FAdsListener listener) {
        this.listener = listener;
    }

    void setPreInitialization(boolean isTestDevice) {
        this.isPreInitialization = true;
        this.isTestDevice = isTestDevice;
    }

    /**
     * Fetches the config from configUrl on the background thread and keeps it; when that fails the
     * kept one (or the app's asset) is used.
     */
    void initConfig(final Activity activity, final String configUrl, String statUrl) {
        this.activity = activity;
        this.statUrl = statUrl;
        // Network registration and this screen check run synchronously on the calling thread; only
        // the download and the file work go to the background.
        params.isTablet = FAdsObject.isTabletScreen(activity);
        final Context context = activity.getApplicationContext();
        FAdsNetworkManager.register(context);
        NetworkStateNotifier.updateNetworkState(context, true);
        FadsTasksManager.getInstance().executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                String config = download(configUrl);
                // A config is stored only if it parses to an initialised state. A null download or
                // unusable text leaves the stored copy in place and reads that copy instead.
                if (config != null && isUsableConfig(config)) {
                    FAdsUtils.writeToFile(context, config, null);
                } else {
                    config = FAdsUtils.readFromFile(context);
                }
                final String content = config;
                // The result is applied on the main thread because applyConfig posts to
                // mainHandler and later leads to views being created.
                FadsTasksManager.getInstance().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        applyConfig(content);
                    }
                });
            }
        });
    }

    /**
     * Parsing into a scratch FAdsParams keeps a bad download from overwriting params. The result
     * is true only if the parser set init.
     */
    private boolean isUsableConfig(String config) {
        FAdsParams check = new FAdsParams();
        check.isTablet = params.isTablet;
        FAdsUtils.initParams(check, config, null);
        return check.isInit();
    }

    /**
     * Reads the whole body line by line and ends every line with '\n'. Any exception, such as a
     * malformed URL or an IO error, is logged and turns into null. The stream is closed by
     * try-with-resources.
     */
    private static String download(String configUrl) {
        try {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(configUrl).openStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        } catch (Exception e) {
            FAdsUtils.writeLogsForce("config download failed: " + e);
            return null;
        }
    }

    private void applyConfig(String content) {
        FAdsUtils.initParams(params, content, null);
        // Without a usable config MoPub is never started and the ad objects are never created, so
        // later show calls keep logging.
        if (!params.isInit()) {
            FAdsUtils.writeLogsForce("no usable config");
            return;
        }
        FAdsUtils.writeLogs("config loaded, stat url " + statUrl);
        // Example: with pre-initialisation on and initTimeOutNetworksInitialization at 3000, MoPub
        // starts 3000 ms after the networks. Without pre-initialisation, or with no networks in
        // the config, it is posted with no delay.
        long delay = 0;
        if (isPreInitialization && params.initializationNetworks != null) {
            // If one of the network calls throws, the exception leaves applyConfig before MoPub's
            // start is posted.
            preInitializeNetworks();
            delay = params.initTimeOutNetworksInitialization;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initMoPub();
            }
        }, delay);
    }

    /**
     * The networks start before MoPub. A flag on disk marks the start, so that a launch that died
     * in it skips it next time.
     */
    private void preInitializeNetworks() {
        if (SafetyCatch.isFlagPreInitExistOnDisk(activity)) {
            return;
        }
        // Setting the state before the five calls and resetting it after them brackets the start.
        // An exception from any call leaves the flag on disk, so the next launch returns early at
        // the check above.
        SafetyCatch.setUpValueErrorState(activity);
        HashMap<String, Map<String, String>> networks = params.initializationNetworks;
        AdColonyNetwork.initialize(activity, networks);
        IronSourceNetwork.initialize(activity, networks);
        PangleNetwork.initialize(activity, networks, isTestDevice);
        VerizonNetwork.initialize(activity, networks);
        VungleNetwork.initialize(activity, networks);
        SafetyCatch.resetErrorState(activity);
    }

    private void initMoPub() {
        // The builder takes the banner ad unit. InMobi and Mintegral add their settings only when
        // the config names networks, and Amazon is started before initializeSdk.
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder(params.adUnitBanner);
        if (params.initializationNetworks != null) {
            InMobiSdkNetwork.initialize(builder, params.initializationNetworks);
            MintegralAdNetwork.initialize(builder, params.initializationNetworks);
        }
        if (params.isNeedInitAllAdapters) {
            SmaatoNetwork.smaatoConfiguration(builder);
        }
        AmazonNetwork.initializeAmazon(activity, params, params.isCcpaApply());
        MoPub.initializeSdk(activity, builder.build(), new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                onMoPubInitialized();
            }
        });
    }

    private void onMoPubInitialized() {
        PersonalInfoManager pim = MoPub.getPersonalInformationManager();
        // Consent stored by setConsent is granted again on every start, before the networks are
        // told about it.
        if (FAdsUtils.readBool(activity, FAdsUtils.CONSENT_GRANTED)) {
            pim.grantConsent();
        }
        updateNetworksConsent(pim);
        // The activity swap comes before createAds, so the banner layout and ad objects are
        // attached to the activity the game returns.
        Activity current = events.FAdsMoPubInitialized(pim.getPrivacyPolicyUrl(), pim.getVendorListUrl());
        if (current != null) {
            activity = current;
        }
        createAds();
    }

    private void createAds() {
        // 728x90 on a tablet, 320x50 on a phone.
        FAdsBannerSize size = params.isTablet ? new FAdsBannerSize(728, 90) : new FAdsBannerSize(320, 50);
        // The sizes are converted to pixels with the activity's density. The dp values are kept
        // because showBanner reports the height in dp.
        size.setBannerWidthPx(FAdsUtils.dpToPx(activity, size.getBannerWidthDp()));
        size.setBannerHeightPx(FAdsUtils.dpToPx(activity, size.getBannerHeightDp()));
        params.fAdsBannerSize = size;
        // The layout is added to the content view hidden and becomes visible only in showBanner.
        bannerLayout = new FrameLayout(activity);
        bannerLayout.setVisibility(View.INVISIBLE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(bannerLayout);
        banner = new PreCachedBanner(activity, bannerLayout, params, events);
        banner.setActive(bannerEnabled);
        interstitial = new Interstitial(activity, params, events);
        if (!interstitialEnabled) interstitial.setActive(false);
        rewarded = new RewardedVideo(activity, params, events);
        rewarded.setActive(rewardedEnabled);
    }

    void setConsent(Activity activity) {
        // The flag is stored first because the personal info manager is null before MoPub starts.
        // In that case onMoPubInitialized grants the consent later from the stored flag.
        FAdsUtils.storeBool(activity, FAdsUtils.CONSENT_GRANTED, true);
        PersonalInfoManager pim = MoPub.getPersonalInformationManager();
        if (pim != null) {
            pim.grantConsent();
            updateNetworksConsent(pim);
        }
    }

    private void updateNetworksConsent(PersonalInfoManager pim) {
        boolean canCollect = pim.canCollectPersonalInformation();
        AdColonyNetwork.updateGDPR(pim);
        // gdprApplies can be null; Boolean.TRUE.equals treats null as false.
        InMobiSdkNetwork.updateGDPR(canCollect, Boolean.TRUE.equals(pim.gdprApplies()));
        PangleNetwork.updateGDPR(canCollect);
    }

    void showBanner(String placement, String tag) {
        if (banner == null) {
            FAdsUtils.writeLogs("banner show before the SDK started");
            return;
        }
        FAdsBannerSize size = params.fAdsBannerSize;
        // The game gets the layout, the screen width in pixels and the banner height in dp, so it
        // can position the banner before it is shown.
        events.FAdsBannerPosition(bannerLayout, activity.getResources().getDisplayMetrics().widthPixels, size.getBannerHeightDp());
        bannerLayout.setVisibility(View.VISIBLE);
        banner.setPlacement(placement);
        banner.setAnalyticsTag(tag);
        banner.setVisibility(View.VISIBLE);
    }

    void hideBanner() {
        // Before createAds this does nothing.
        if (banner != null) {
            banner.setVisibility(View.INVISIBLE);
            bannerLayout.setVisibility(View.INVISIBLE);
        }
    }

    void setBannerActive(boolean enable) {
        // The flag is kept for createAds, and an existing banner is switched at once.
        bannerEnabled = enable;
        if (banner != null) banner.setActive(enable);
    }

    void setInterstitialActive(boolean enable) {
        interstitialEnabled = enable;
        if (interstitial != null) interstitial.setActive(enable);
    }

    void setRewardedActive(boolean enable) {
        rewardedEnabled = enable;
        if (rewarded != null) rewarded.setActive(enable);
    }

    /**
     * An interstitial shows when one is loaded and the config's pauses have passed: since the last
     * interstitial (delay_interstitial_interstitial) and since the last rewarded ad
     * (delay_rewarded_interstitial).
     */
    boolean showInterstitial(String placement, String tag) {
        if (interstitial == null || !interstitial.isLoaded()) {
            FAdsUtils.writeLogs("interstitial is not ready");
            return false;
        }
        // Timestamps are compared in milliseconds. Example: with delayInterstitial at 30000 and
        // the last interstitial shown 20000 ms ago, this returns false without showing.
        long now = System.currentTimeMillis();
        if (now - interstitial.getTimeStampInterstitial() < params.delayInterstitial
                || (rewarded != null && now - rewarded.getTimeStampRewarded() < params.delayRewarded)) {
            FAdsUtils.writeLogs("interstitial is paused after the last ad");
            return false;
        }
        interstitial.setPlacement(placement);
        interstitial.setAnalyticsTag(tag);
        // The show-called mark is set before show(). The returned value is show()'s own result.
        interstitial.isShowCalled(true);
        return interstitial.show();
    }

    void showRewarded(String placement, String tag) {
        if (rewarded == null) {
            FAdsUtils.writeLogs("rewarded show before the SDK started");
            return;
        }
        // The show call is made even when nothing is loaded; isShowCalled only records whether an
        // ad was loaded at that moment.
        rewarded.isShowCalled(rewarded.isRewardedLoaded());
        rewarded.showRewarded(placement, tag);
    }

    /**
     * The config's values and the ad units. Fields are read and set directly by the package.
     */
    static class FAdsParams {
        /**
         * Set through setInit by the config parser. isInit gates both the download check and
         * applyConfig.
         */
        boolean init;
        boolean isTablet;
        boolean log;

        String adUnitBanner = "";
        String adUnitInterstitial = "";
        String adUnitRewarded = "";
        FAdsBannerSize fAdsBannerSize;

        /**
         * The thresholds start at 0, which keeps the long-load events off until the config sets
         * them.
         */
        float bannerLongWaterfall;
        float interstitialLongWaterfall;
        float rewardedLongWaterfall;
        float bannerLongRequest;
        float interstitialLongRequest;
        float rewardedLongRequest;

        /**
         * These defaults stay in force unless the config sets other values.
         */
        long bannerDelayLoad = 5000;
        long bannerShowTime = 15000;
        boolean bannerShowTimeExt;
        /**
         * These pauses are compared against millisecond differences in showInterstitial; at 0
         * there is no pause.
         */
        long delayInterstitial;
        long delayRewarded;
        long[] bannerRequestDelay;
        long[] interstitialRequestDelay;
        long[] rewardedRequestDelay;

        String pubNativeAppId = "";
        String inneractiveAppId = "";
        String oguryAppId = "";
        boolean isNeedInitAllAdapters;
        long initTimeOutNetworksInitialization;
        /**
         * Null when the config names no networks. applyConfig and initMoPub then skip their
         * network steps.
         */
        HashMap<String, Map<String, String>> initializationNetworks;

        String amazonAppKey = "";
        String amazonBannerSlotUUID = "";
        String amazonInterstitialSlotUUID = "";
        boolean amazonIsStatic;
        boolean amazonTest;
        long amazonLimitRequest;
        boolean ccpaApply;
        boolean ccpaOptOut;

        /**
         * The add methods merge with putAll, so a later entry for the same key replaces an earlier
         * one. The getters return these maps themselves.
         */
        private final HashMap<String, HashMap<String, String>> bannerBidders = new HashMap<>();
        private final HashMap<String, HashMap<String, String>> interstitialBidders = new HashMap<>();
        private final HashMap<String, HashMap<String, String>> rewardedBidders = new HashMap<>();

        boolean isInit() {
            return init;
        }

        void setInit(boolean init) {
            this.init = init;
        }

        boolean isLog() {
            return log;
        }

        HashMap<String, HashMap<String, String>> getBannerBidders() {
            return bannerBidders;
        }

        HashMap<String, HashMap<String, String>> getInterstitialBidders() {
            return interstitialBidders;
        }

        HashMap<String, HashMap<String, String>> getRewardedBidders() {
            return rewardedBidders;
        }

        void addBannerBidders(HashMap<String, HashMap<String, String>> bidders) {
            bannerBidders.putAll(bidders);
        }

        void addInterstitialBidders(HashMap<String, HashMap<String, String>> bidders) {
            interstitialBidders.putAll(bidders);
        }

        void addRewardedBidders(HashMap<String, HashMap<String, String>> bidders) {
            rewardedBidders.putAll(bidders);
        }

        FAdsBannerSize getfAdsBannerSize() {
            return fAdsBannerSize;
        }

        String getAmazonAppKey() {
            return amazonAppKey;
        }

        void setAmazonAppKey(String amazonAppKey) {
            this.amazonAppKey = amazonAppKey;
        }

        String getAmazonBannerSlotUUID() {
            return amazonBannerSlotUUID;
        }

        void setAmazonBannerSlotUUID(String amazonBannerSlotUUID) {
            this.amazonBannerSlotUUID = amazonBannerSlotUUID;
        }

        String getAmazonInterstitialSlotUUID() {
            return amazonInterstitialSlotUUID;
        }

        void setAmazonInterstitialSlotUUID(String amazonInterstitialSlotUUID) {
            this.amazonInterstitialSlotUUID = amazonInterstitialSlotUUID;
        }

        long getAmazonLimitRequest() {
            return amazonLimitRequest;
        }

        void setAmazonLimitRequest(long amazonLimitRequest) {
            this.amazonLimitRequest = amazonLimitRequest;
        }

        boolean isAmazonTest() {
            return amazonTest;
        }

        void setAmazonTest(boolean amazonTest) {
            this.amazonTest = amazonTest;
        }

        void setAmazonIsStatic(boolean amazonIsStatic) {
            this.amazonIsStatic = amazonIsStatic;
        }

        boolean isCcpaApply() {
            return ccpaApply;
        }

        boolean isCcpaOptOut() {
            return ccpaOptOut;
        }
    }
}
