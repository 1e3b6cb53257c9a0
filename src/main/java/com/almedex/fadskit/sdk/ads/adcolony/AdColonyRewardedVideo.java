/*
 * Adapts AdColony rewarded video to the kit's custom rewarded video contract.
 * checkAndInitializeSdk configures AdColony at most once per class, behind a class-wide lock,
 * while loadWithSdkInitialized validates the server extras again, stores the zone, and requests an
 * ad with a new AdColonyListener. That listener fills interstitialAdColony and the reward fields,
 * which showVideo, hasVideoAvailable and the reward getters then read. Each callback reaches the
 * kit only through a weakly held FadsRewardedVideoListener, so after onInvalidate, or once the
 * listener is collected, events are dropped.
 */
package com.almedex.fadskit.sdk.ads.adcolony;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.Json;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Rewarded video adapter that forwards AdColony load, show and reward events to a
 * FadsRewardedVideoListener. The listener is per instance; the zone id is static, so all instances
 * share it and the most recent load wins.
 */
public class AdColonyRewardedVideo extends FadsCustomEventRewardedVideo {
    private static final String ADAPTER_NAME = "AdColonyRewardedVideo";
    /**
     * Class-wide flag, read and written only inside the synchronized block; it becomes true only
     * after a successful configuration, so later calls return false without configuring again.
     */
    private static boolean sInitialized = false;
    /**
     * Weak reference, so this adapter does not keep the kit's listener alive; it is null before
     * the first load and after onInvalidate, and every callback checks both the reference and its
     * referent.
     */
    @Nullable
    private WeakReference<FadsRewardedVideoListener> listener;
    /**
     * Static, so a load on any instance replaces the zone used by all instances; it is overwritten
     * only after a load passes parameter validation.
     */
    @NonNull
    private static String mZoneId = "YOUR_CURRENT_ZONE_ID";

    /**
     * Set when a request is filled; hasVideoAvailable also requires that it is not expired.
     */
    @Nullable
    private com.adcolony.sdk.AdColonyInterstitial interstitialAdColony;

    /**
     * Kept for analytics: its network id is reported when a fill arrives with no live listener.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Filled by onReward and cleared by onInvalidate.
     */
    @Nullable
    private String rewardType = null;

    /**
     * The amount is stored as text, so an amount of 5 is kept as "5".
     */
    @Nullable
    private String rewardAmount = null;

    /**
     * Created by whichever of initialization, load or setUpGlobalSettings runs first, then reused.
     */
    private AdColonyAppOptions mAdColonyAppOptions;

    /**
     * Returns true only on the call that actually configures AdColony, and false when it is
     * already initialized or when app_id or a non-empty all_zone_ids list is missing; missing
     * values also report a load failure.
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull @NotNull Activity launcherActivity,
                                         @NonNull @NotNull Map<String, Object> localExtras,
                                         @NonNull @NotNull Map<String, String> serverExtras) throws Exception {
        // Stored before the initialized check, so even a skipped initialization updates the extras
        // used later for analytics.
        this.localExtras = localExtras;

        // Locking on the class makes the check and set of the static flag atomic across instances,
        // so two concurrent calls cannot both configure the SDK.
        synchronized (AdColonyRewardedVideo.class) {
            if (sInitialized) return false;

            final String clientOptions = serverExtras.get("clientoptions");
            final String appId = AdColonyAdapterConfiguration.getAdColonyParameter("app_id", serverExtras);
            String[] allZoneIds = null;
            // all_zone_ids arrives as a JSON array string; for example ["z1","z2"] becomes a
            // two-element array, and an absent value leaves null, which fails the check below.
            final String allZoneIdsString = AdColonyAdapterConfiguration.getAdColonyParameter("all_zone_ids", serverExtras);
            if (allZoneIdsString != null) {
                allZoneIds = Json.jsonArrayToStringArray(allZoneIdsString);
            }

            if (appId == null) {
                abortRequestForIncorrectParameter("app_id");
                return false;
            }

            // An empty array is rejected just like a missing one, and the failure is reported
            // under the zone_id key.
            if (allZoneIds == null || allZoneIds.length == 0) {
                abortRequestForIncorrectParameter("zone_id");
                return false;
            }

            if (mAdColonyAppOptions == null) {
                mAdColonyAppOptions = AdColonyAdapterConfiguration
                        .getAdColonyAppOptionsAndSetConsent();
            }

            AdColonyAdapterConfiguration
                    .checkAndConfigureAdColonyIfNecessary(launcherActivity, appId, allZoneIds);

            // Set only after validation and configuration succeed, so a failed call leaves a later
            // call free to try again.
            sInitialized = true;
            return true;
        }
    }

    /**
     * Repeats the initialization checks for each request, also requiring zone_id, then configures
     * AdColony if needed and requests an ad for that zone.
     */
    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity,
                                          @NonNull FadsRewardedVideoListener fadsRewardedVideoListener,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        // Set first, so the parameter failures below can report to this request's listener.
        listener = new WeakReference<>(fadsRewardedVideoListener);
        final String clientOptions = serverExtras.get("clientoptions");
        final String appId = AdColonyAdapterConfiguration.getAdColonyParameter("app_id", serverExtras);
        final String zoneId = AdColonyAdapterConfiguration.getAdColonyParameter("zone_id", serverExtras);
        String[] allZoneIds = null;
        final String allZoneIdsString = AdColonyAdapterConfiguration.getAdColonyParameter("all_zone_ids", serverExtras);
        if (allZoneIdsString != null) allZoneIds = Json.jsonArrayToStringArray(allZoneIdsString);

        if (appId == null) {
            abortRequestForIncorrectParameter("app_id");
            return;
        }

        if (zoneId == null || allZoneIds == null || allZoneIds.length == 0) {
            abortRequestForIncorrectParameter("zone_id");
            return;
        }

        // This updates the shared zone for every instance.
        mZoneId = zoneId;

        if (mAdColonyAppOptions == null) {
            mAdColonyAppOptions = AdColonyAdapterConfiguration
                    .getAdColonyAppOptionsAndSetConsent();
        }

        AdColonyAdapterConfiguration
                .checkAndConfigureAdColonyIfNecessary(activity, appId, allZoneIds);

        setUpGlobalSettings();

        // One object serves as both the request listener and the reward listener; because
        // setRewardListener is static, the latest load on any instance receives rewards.
        final AdColonyListener adColonyListener = new AdColonyListener();
        AdColony.setRewardListener(adColonyListener);
        AdColony.requestInterstitial(mZoneId, adColonyListener);
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    /**
     * Nulling the listener silences callbacks for this instance only.
     */
    @Override
    protected void onInvalidate() {
        // Destroys a loaded ad before its callbacks are silenced.
        if (interstitialAdColony != null) {
            cleanUp(interstitialAdColony);
        }

        listener = null;
        rewardAmount = null;
        rewardType = null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    /**
     * Shows the loaded video, or reports a playback error if none is available.
     */
    @Override
    public void showVideo() {
        // hasVideoAvailable already implies a non-null ad; the extra test keeps the show call
        // null-safe.
        if (hasVideoAvailable() && interstitialAdColony != null) {
            interstitialAdColony.show();
        } else {
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoPlaybackError(LogMessages.REWARDED_REQUEST_ERROR);
            }
            // This is logged only when no ad could be shown.
            LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(),getClass().getName(),listener);
        }
    }

    /**
     * Returns whether a loaded, not yet expired ad is available.
     */
    @Override
    public boolean hasVideoAvailable() {
        // An ad that AdColony reports as expired counts as unavailable even though the reference
        // is still held.
        return interstitialAdColony != null && !interstitialAdColony.isExpired();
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

    /**
     * Destroys the given interstitial if present.
     */
    private static void cleanUp(com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
        if (null != fadsHelperInstance) {
            fadsHelperInstance.destroy();
        }
    }

    /**
     * Sets up the AdColony app options if they have not been created yet.
     */
    private void setUpGlobalSettings() {
        // Set information into AdColony App Options.
        if (mAdColonyAppOptions == null) {
            mAdColonyAppOptions = AdColonyAdapterConfiguration
                    .getAdColonyAppOptionsAndSetConsent();
            // Options are pushed to AdColony only when they are created here; if an earlier step
            // already created them, this method does nothing.
            AdColony.setAppOptions(mAdColonyAppOptions);
        }
    }

    /**
     * Logs through the configuration helper, tells the current listener of a load failure if it is
     * still alive, and logs the offending key.
     */
    private void abortRequestForIncorrectParameter(final String paramKey) {
        AdColonyAdapterConfiguration.logAndFail("rewarded video request" + LogMessages.EMPTY_SPACE + paramKey);
        if (null != listener && listener.get() != null){
            listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
        }
        LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), paramKey);
    }

    /**
     * This inner class serves as a communication bridge between this video instance and the AdColony SDK.
     */
    private class AdColonyListener extends AdColonyInterstitialListener implements AdColonyRewardListener, CustomEventRewardedVideoListener {
        @Override
        public void onRequestFilled(@NonNull com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
            // Stored before the listener is notified, so a listener that reacts by calling
            // showVideo finds the ad.
            interstitialAdColony = fadsHelperInstance;
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoLoadSuccess();
            } else {
                // With no live listener the fill is still kept, but it is reported as a skipped
                // cached ad with the network id from localExtras.
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached", "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
            LogManager.Companion.log(LogMessages.REWARDED_CACHED.getText(), getClass().getName(),listener);
        }

        @Override
        public void onRequestNotFilled(@NonNull AdColonyZone zone) {
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            }
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), zone.isValid());
        }

        @Override
        public void onOpened(@NonNull com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoStarted();
            }
        }

        @Override
        public void onExpiring(@NonNull com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
            LogManager.Companion.log(LogMessages.AD_IS_EXPIRED.getText(), ADAPTER_NAME);
            if (listener != null && listener.get() != null){
                listener.get().onRewardedExpired();
            }
            // The expiring ad is destroyed after the listener has been told.
            cleanUp(fadsHelperInstance);
        }

        @Override
        public void onClicked(@NonNull com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoClicked();
            }
        }

        @Override
        public void onClosed(@NonNull com.adcolony.sdk.AdColonyInterstitial fadsHelperInstance) {
            if (listener != null && listener.get() != null){
                listener.get().onRewardedVideoClosed();
            }
        }

        @Override
        public void onReward(@NonNull AdColonyReward reward) {
            // Name and amount are stored even when success() is false, but completion is reported
            // only on success.
            rewardType = reward.getRewardName();
            rewardAmount = String.valueOf(reward.getRewardAmount());
            if (reward.success() && listener != null && listener.get() != null) {
                listener.get().onRewardedVideoCompleted();
            }
        }

        @NonNull
        private String getAdNetworkId() {
            return mZoneId;
        }
    }

}
