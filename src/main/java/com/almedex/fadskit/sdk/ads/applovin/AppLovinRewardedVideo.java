/*
 * Adapts the AppLovin incentivized interstitial to the kit's rewarded-video contract, forwarding
 * SDK callbacks to a weakly held FadsRewardedVideoListener. A load runs loadWithSdkInitialized,
 * which applies privacy flags, resolves the zone, obtains an SDK instance and preloads with this
 * object as load listener, so adReceived or failedToReceiveAd reports the outcome. showVideo
 * passes this object to the SDK for every show callback; videoPlaybackEnded stores fullyWatched,
 * which adHidden later reads to decide whether Completed precedes Closed. userRewardVerified fills
 * the reward fields returned by the getters, and onInvalidate clears the listener, reward fields
 * and ad.
 */
package com.almedex.fadskit.sdk.ads.applovin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Rewarded Ad Implementation for AppLovin SDK.
 */
public class AppLovinRewardedVideo extends FadsCustomEventRewardedVideo implements AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdClickListener,
        AppLovinAdVideoPlaybackListener,
        AppLovinAdRewardListener {

    /**
     * Prefix put in front of this adapter's log messages.
     */
    private static final String ADAPTER_NAME = AppLovinRewardedVideo.class.getSimpleName();
    /**
     * Weak: once it is collected callbacks are dropped, or in adReceived and failedToReceiveAd
     * end up in the catch.
     */
    @Nullable
    private WeakReference<FadsRewardedVideoListener> listener;

    /**
     * Server-extras key for the zone; a missing or empty value falls back to DEFAULT_ZONE during
     * load.
     */
    private static final String ZONE_ID_SERVER_EXTRAS_KEY = "zone_id";
    private static final String DEFAULT_TOKEN_ZONE = "token";
    private static final String DEFAULT_ZONE = "";
    @Nullable
    private AppLovinIncentivizedInterstitial incentivizedInterstitial;
    /**
     * rewardType and rewardAmount are set only by userRewardVerified and reset by onInvalidate, so
     * they stay null until a reward is verified.
     */
    @Nullable
    private String rewardType = null;
    @Nullable
    private String rewardAmount = null;
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Reset to false at each show and overwritten by videoPlaybackEnded; adHidden reads it.
     */
    private boolean fullyWatched;

    /**
     * Replaced on every load by the server-extras zone, or by "" when that is null or empty.
     */
    private String serverExtrasZoneId = DEFAULT_ZONE;

    private static AppLovinIncentivizedInterstitial createIncentivizedInterstitialAd(final String zoneId, final AppLovinSdk sdk)
    {
        // The empty zone and the "token" zone both create the SDK's zone-less incentivized
        // interstitial; any other string is used as the zone id, e.g. "token" gives create(sdk)
        // while "abc" gives create("abc", sdk).
        return (DEFAULT_ZONE.equals(zoneId) || DEFAULT_TOKEN_ZONE.equals(zoneId)) ? AppLovinIncentivizedInterstitial.create(sdk) : AppLovinIncentivizedInterstitial.create(zoneId, sdk);
    }

    @Override
    public void adClicked(final AppLovinAd ad)
    {
        // The listener is null before the first load and after onInvalidate, and get() is null
        // once the referent is collected; either case drops the click.
        if (listener == null || listener.get() == null) return;
        listener.get().onRewardedVideoClicked();
        LogManager.Companion.log(ADAPTER_NAME + " %s %s", ad.getZoneId(), LogMessages.CLICKED.getText());
    }

    @Override
    public void adDisplayed(final AppLovinAd ad)
    {
        if (listener == null || listener.get() == null) return;
        listener.get().onRewardedVideoStarted();
    }

    @Override
    public void adHidden(final AppLovinAd ad)
    {
        // Completed is sent only when the last playback ended fully watched; Closed is sent on
        // every hide.
        if (fullyWatched) {
            if (listener == null || listener.get() == null) return;
            listener.get().onRewardedVideoCompleted();
        }
        if (listener == null || listener.get() == null) return;
        listener.get().onRewardedVideoClosed();
    }

    @Override
    public void adReceived(final AppLovinAd ad)
    {
        try {
            // Any exception thrown here, including from onRewardedVideoLoadSuccess itself, is
            // treated as an ad with nobody to take it and reported as a skipped cached ad, tagged
            // with the network read from localExtras.
            listener.get().onRewardedVideoLoadSuccess();
            LogManager.Companion.log(LogMessages.REWARDED_CACHED.getText(), getClass().getName(), listener);
        } catch (Exception e) {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_rewarded_skip_cached", "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            LogManager.Companion.log(LogMessages.INTERNAL_ERROR.getText(), getClass().getName(),
                    e.getLocalizedMessage(), " adReceived");
        }
    }

    @Override
    public void userOverQuota(final AppLovinAd ad, final Map response)
    {
        // Over-quota and rejected rewards are only logged; rewardType and rewardAmount keep their
        // earlier values.
        LogManager.Companion.log(ADAPTER_NAME + " %s", " user has already received the maximum allocated rewards for the day.");
    }

    @Override
    public void userRewardRejected(final AppLovinAd ad, final Map response)
    {
        LogManager.Companion.log(ADAPTER_NAME + " %s", " reward was detected as fraudulent and not awarded.");
    }

    @Override
    public void validationRequestFailed(final AppLovinAd ad, final int responseCode)
    {
        // A failed reward validation is only logged with its response code.
        LogManager.Companion.log(ADAPTER_NAME + " %s %s", " reward validation request failed with code", responseCode);
    }

    /**
     * Stores localExtras for later analytics and pushes privacy flags to AppLovin before any load.
     * Consent is set only when the GDPR-apply flag is on, and do-not-sell is only ever set to
     * true. With no locator or activity, nothing is applied.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        if ( locator != null && locator.getActivity() != null ) {
            if (locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
                AppLovinPrivacySettings.setHasUserConsent(locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"),
                        locator.getActivity().getApplicationContext());
            }
            if(locator.fadsKitRepository().getBoolean("isCCPAisOptOut"))
            {
                AppLovinPrivacySettings.setDoNotSell(
                        true,
                        locator.getActivity().getApplicationContext());
            }
        }
        // Returns false on every path; loadWithSdkInitialized ignores the result.
        return false;
    }

    //
    // Called by the SDK when an ad could not be loaded for any reason.
    //
    @Override
    public void failedToReceiveAd(final int errorCode)
    {
        // Notify listener.
        LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), errorCode);
        try {
            // No null check here; a null listener or cleared referent raises an exception that the
            // catch logs.
            listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_STATE_LOADING_ERROR);
        } catch (Throwable th) {
            LogManager.Companion.log(LogMessages.INTERNAL_ERROR.getText(), getClass().getName(), th, " failedToReceiveAd");
        }
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return rewardType;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return rewardAmount;
    }

    @Override
    protected boolean hasVideoAvailable()
    {
        // Readiness comes from the SDK's own preload state; the field is null before load and
        // after onInvalidate, which gives false.
        return incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay();
    }

    @Override
    protected boolean isReady()
    {
        return hasVideoAvailable();
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity launcherActivity,
                                          @NonNull FadsRewardedVideoListener iListener,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtrasMap) throws Exception {
        // Each load replaces the listener, so callbacks from an earlier preload reach the newest
        // listener.
        listener = new WeakReference<>(iListener);
        // Privacy settings are applied before the preload below, so they cover this request.
        checkAndInitializeSdk(launcherActivity, localExtras, serverExtrasMap);
        // If the referent is already gone, empty extras do not stop the load; the zone lookup then
        // yields null, which becomes DEFAULT_ZONE.
        if(serverExtrasMap.isEmpty() && listener.get() != null) {
            listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            return;
        }

        // Load ad.
        this.serverExtrasZoneId = serverExtrasMap.get(ZONE_ID_SERVER_EXTRAS_KEY);
        this.serverExtrasZoneId = !TextUtils.isEmpty(serverExtrasZoneId) ? serverExtrasZoneId
                : DEFAULT_ZONE;

        // Null only when the manifest has no valid SDK key and no key is configured in
        // AppLovinAdapterConfiguration.
        final AppLovinSdk appLovinSdk = retrieveSdk(launcherActivity.getApplicationContext());
        if (appLovinSdk == null) {
            if (listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_STATE_LOADING_ERROR);
            }
            return;
        }

        // The results of this preload arrive later through adReceived or failedToReceiveAd.
        incentivizedInterstitial = createIncentivizedInterstitialAd(this.serverExtrasZoneId, appLovinSdk);

        // Load reward ad
        incentivizedInterstitial.preload(this);
    }

    @Nullable
    private static AppLovinSdk retrieveSdk(@NonNull final Context context)
    {
        // A valid manifest key selects the default instance; otherwise the manually configured key
        // is used, and an empty key yields null.
        if (!AppLovinAdapterConfiguration.androidManifestContainsValidSdkKey(context)) {
            // Manual integration path

            final String sdkKey = AppLovinAdapterConfiguration.getSdkKey();
            if (!TextUtils.isEmpty(sdkKey)) {
                // Builds an instance bound to that key with fresh default settings.
                return AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(context), context);
            }
            return null;
        }

        return AppLovinSdk.getInstance(context);
    }

    @Override
    protected void onInvalidate() {
        // fullyWatched, localExtras and serverExtrasZoneId are not reset here. After this,
        // listener callbacks become no-ops, except adReceived and failedToReceiveAd, which fall
        // into their catch blocks.
        listener=null;
        rewardType = null;
        rewardAmount = null;
        incentivizedInterstitial = null;
    }

    @Override
    protected void showVideo() {
        // When no ad is ready, the failure goes out as a load failure carrying a playback-error
        // message rather than as a playback error.
        if (!hasVideoAvailable() || incentivizedInterstitial == null) {
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.VIDEO_PLAYBACK_ERROR);
            }
        } else {
            // Clears the previous playback's result so a stale true cannot trigger Completed for
            // this show.
            fullyWatched = false;
            FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
            // Without a current activity nothing is shown and a playback error is reported.
            if ( locator != null && locator.getActivity() != null ) {
                LogManager.Companion.log(LogMessages.REWARDED_CLICK_SHOW_VIEW.getText(), "showVideo", ADAPTER_NAME);

                // This object receives the reward, playback, display and click callbacks of this
                // show.
                incentivizedInterstitial.show(locator.getActivity(), this, this,
                        this, this);
            } else if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoPlaybackError(LogMessages.ACTIVITY_IS_NULL);
            }
        }
        // Logged on every path, including when nothing was shown.
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), getClass().getName(), listener);
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    //
    // Called by the SDK when an video begins play.
    //
    @Override
    public void videoPlaybackBegan(final AppLovinAd ad)
    {
        LogManager.Companion.log(ADAPTER_NAME + " Interstitial video playback began");
    }

    //
    // Called by the SDK when an video ends play.
    //
    @Override
    public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched)
    {
        // Only the last reported playback counts; adHidden uses it to decide whether Completed is
        // sent.
        this.fullyWatched = fullyWatched;
        LogManager.Companion.log(ADAPTER_NAME + "Interstitial video playback ended at playback percent: ", percentViewed);
    }

    @Override
    public void userRewardVerified(final AppLovinAd ad, final Map response) {
        // Reads the verified reward from the response map; missing keys leave null, and values are
        // converted to text, e.g. an amount of 10 becomes "10".
        final Object currency = response.get("currency");
        final Object amount = response.get("amount");
        rewardType = currency != null ? currency.toString() : null;
        rewardAmount = amount != null ? amount.toString() : null;
    }
}
