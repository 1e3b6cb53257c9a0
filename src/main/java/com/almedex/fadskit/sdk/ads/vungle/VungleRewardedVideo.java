/*
 * Adapts Vungle rewarded ads to the kit's rewarded-video contract. checkAndInitializeSdk only
 * records local extras and returns false. loadWithSdkInitialized validates the placement id from
 * server extras and checks that the shared router reports the SDK initialized or initializing. It
 * then calls Vungle.loadAd with a per-instance AdConfig and this object as callback. SDK callbacks
 * go to a weakly held listener: load success, started on onAdViewed, completed on onAdRewarded,
 * closed on the single-argument onAdEnd, and load failure on onError or any show failure. When no
 * listener is reachable, onAdLoad sends a skipped-cached analytics event instead.
 */
package com.almedex.fadskit.sdk.ads.vungle;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class VungleRewardedVideo extends FadsCustomEventRewardedVideo implements LoadAdCallback, PlayAdCallback {
    /**
     * Used as the adapter name in the click and load-failure log lines.
     */
    private static final String ADAPTER_NAME = VungleRewardedVideo.class.getSimpleName();

    /**
     * Per instance, so each instance's callbacks go to the listener of its own load. It is
     * held weakly and may be collected at any time, which is why each use re-checks get().
     */
    @Nullable
    private WeakReference<FadsRewardedVideoListener> listener;

    private static final String APP_ID_KEY = "appId";
    private static final String VUNGLE_DEFAULT_APP_ID = "appId";
    private static final String PLACEMENT_ID_KEY = "placementId";
    /**
     * mPlacementId starts as this constant, so calling hasVideoAvailable before any load asks the
     * SDK about this literal id.
     */
    private static final String VUNGLE_NETWORK_ID_DEFAULT = "placementId";
    @NonNull
    private String mPlacementId = VUNGLE_NETWORK_ID_DEFAULT;
    /**
     * Static and reassigned by each constructor to the same router singleton.
     */
    @Nullable
    private static VungleRouter sVungleRouter;
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Reset on load and on invalidate; showVideo plays only while it is false.
     */
    private final AtomicBoolean isBiddingAd = new AtomicBoolean(false);

    public VungleRewardedVideo() {
        sVungleRouter = VungleRouter.getInstance();

    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        return false;
    }

    private String creativeId = null;
    /**
     * getCreativeId returns the last value set here, or null if none.
     */
    public void creativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    @Nullable
    protected String getCreativeId() {
        return creativeId;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // Checks that an ad is cached and playable for the current id; isReady uses the same
        // answer.
        return sVungleRouter != null && sVungleRouter.isAdPlayableForPlacement(mPlacementId);
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    /**
     * Passes when the key is present and its value is non-empty. A present key with a null value
     * fails but still leaves mPlacementId null. The id is stored even when the check fails, e.g.
     * an empty string is stored but rejected.
     */
    private boolean validateIdsInServerExtras(Map<String, String> serverExtras) {
        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            mPlacementId = placementId;
            if (placementId != null && !placementId.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity, @NonNull final FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Wrapped before validation so a configuration failure can still reach the caller's
        // listener.
        this.listener = new WeakReference<>(listener);

        // For example, server extras without the key leave mPlacementId at its previous value,
        // fail validation and report ADAPTER_CONFIGURATION_ERROR without loading.
        if (!validateIdsInServerExtras(serverExtras)) {
            if (this.listener != null && this.listener.get() != null) {
                this.listener.get().onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        // isVungleInitialized is also true while init is in progress, so a load can be issued
        // before the SDK's onSuccess.
        if (sVungleRouter != null && sVungleRouter.isVungleInitialized()) {
            // Mutates the single per-instance config, which showVideo passes to playAd.
            config.setAdOrientation(2);
            isBiddingAd.set(false);
            Vungle.loadAd(mPlacementId, config, VungleRewardedVideo.this);
        } else {
            if (this.listener != null && this.listener.get() != null) {
                this.listener.get().onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
            LogManager.Companion.log(LogMessages.LOAD_FAILED.getText(), ADAPTER_NAME, LogMessages.NETWORK_NO_FILL.getText());
        }
    }

    /**
     * Instance field initializers run during construction, so this config is ready before
     * loadWithSdkInitialized can use it even though it is declared after it.
     */
    private final AdConfig config = new AdConfig();

    @Override
    protected void showVideo() {

        // Show failures, whether no playable ad or a null id, are reported through
        // onRewardedVideoLoadFailure with SHOW_FAILED.
        if ( hasVideoAvailable()) {
            if (!isBiddingAd.get()) {
                if (mPlacementId != null) {
                    Vungle.playAd(mPlacementId, config, VungleRewardedVideo.this);
                } else {
                    if (listener != null && listener.get() != null) {
                        listener.get().onRewardedVideoLoadFailure(LogMessages.SHOW_FAILED);
                    }
                }
            }
        } else {
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.SHOW_FAILED);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Clearing the listener silences callbacks for this instance only.
        isBiddingAd.set(false);
        listener = null;
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    @Override
    @Nullable
    protected String getRewardType() {
        // No reward type or amount is taken from Vungle; the reward event carries none.
        return null;
    }

    @Override
    @Nullable
    protected String getRewardAmount() {
        return null;
    }

    @Override
    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
    }

    @Override
    public void onAdEnd(String placementId) {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoClosed();
        }
    }

    @Override
    public void onAdStart(@NonNull String placementId) {
        // первый кадр показа объявления
    }

    @Override
    public void onAdViewed(String placementId) {
        // событие показа
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoStarted();
        }
    }

    @Override
    public void onAdClick(String placementId) {
        // нажатие
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoClicked();
        }
        LogManager.Companion.log(LogMessages.CLICKED.getText(), ADAPTER_NAME);
    }

    @Override
    public void onAdRewarded(String placementId) {
        //начислить вознаграждение
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoCompleted();
        }
    }

    @Override
    public void onAdLeftApplication(String placementId) {
    }

    @Override
    public void onError(String placementId, @NonNull VungleException exception) {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED);
        }
        LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), exception.getLocalizedMessage());
    }

    @Override
    public void onAdLoad(String placementId) {
        // The listener is missing after onInvalidate or once the weak reference is collected;
        // localExtras then comes from checkAndInitializeSdk.
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoLoadSuccess();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_rewarded_skip_cached",
                    "rewarded",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null
            );
        }
    }
}
