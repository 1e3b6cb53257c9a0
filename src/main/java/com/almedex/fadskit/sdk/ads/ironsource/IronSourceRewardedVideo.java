/*
 * Adapts the IronSource demand-only rewarded video API to the kit's custom rewarded-video base
 * class and relays each IronSource callback to the stored FadsRewardedVideoListener. A load stores
 * the listener and applies consent through checkAndInitializeSdk. It then picks the instance id
 * from params, registers this object as IronSource's demand-only listener and requests a video.
 * Availability checks and showing then use that same instance id. Every callback checks for a null
 * listener, because onInvalidate clears it, and a load success that arrives with no listener is
 * sent as a skipped-cached-ad analytics event. The lifecycle listener passes activity pause and
 * resume on to IronSource.
 */
package com.almedex.fadskit.sdk.ads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.CommonExtensionsKt;
import com.almedex.fadskit.sdk.common.system.FadsKitBaseLifecycleListener;
import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class IronSourceRewardedVideo extends FadsCustomEventRewardedVideo implements ISDemandOnlyRewardedVideoListener {
    /**
     * Key looked up in params to choose which IronSource instance this adapter loads and shows.
     */
    private final String INSTANCE_ID_KEY = "instanceId";
    private final String ADAPTER_NAME = IronSourceRewardedVideo.class.getSimpleName();

    @NonNull
    private String mInstanceId = "0";

    @Nullable
    private FadsRewardedVideoListener listener = null;
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Returned by getLifecycleListener; onInvalidate sets this field to null, so
     * getLifecycleListener returns null from then on.
     */
    private FadsKitLifecycleListener fadsKitLifecycleListener = new FadsKitBaseLifecycleListener() {
        @Override
        public void onPause(@NonNull Activity activity) throws Exception {
            IronSource.onPause(activity);
        }

        @Override
        public void onResume(@NonNull Activity activity) throws Exception {
            IronSource.onResume(activity);
        }
    };

    /**
     * Stores the extras for later analytics and, when GDPR applies, passes the stored consent
     * state (given or refused) to IronSource. It always returns false and needs
     * both the service locator and its activity before touching consent.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> params) throws Exception {
        this.localExtras = localExtras;
        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (serviceLocator != null && serviceLocator.getActivity() != null) {
            if (serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply") == true) {
                IronSource.setConsent(serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented") == true);
            }
        }
        return false;
    }

    @Override
    protected FadsKitLifecycleListener getLifecycleListener() {
        return fadsKitLifecycleListener;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // Availability is checked per instance id, so a check made before any load queries the
        // default "0".
        return IronSource.isISDemandOnlyRewardedVideoAvailable(mInstanceId);
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> params) throws Exception {
        this.listener = listener;
        // Runs again on every load so the stored extras and the consent state are refreshed; its
        // false result is ignored.
        checkAndInitializeSdk(activity, localExtras, params);

        // An absent or empty instanceId keeps the previous value: a first load without the key
        // uses "0", and a later load with "5" switches to "5".
        if (!TextUtils.isEmpty(params.get(INSTANCE_ID_KEY))) {
            mInstanceId = params.get(INSTANCE_ID_KEY);
        }
        // The listener is registered before the load call, so the load result callbacks for this
        // request reach this object.
        IronSource.setISDemandOnlyRewardedVideoListener(this);
        IronSource.loadISDemandOnlyRewardedVideo(activity, mInstanceId);
    }

    @Override
    protected void onInvalidate() {
        // With the listener cleared, later IronSource callbacks only log, except load success,
        // which sends the skipped-cached event.
        listener = null;
        fadsKitLifecycleListener = null;
        // The removal runs inside CommonExtensionsKt.trySafety; the anonymous Function0 returns
        // Unit.INSTANCE to satisfy the Kotlin function type.
        CommonExtensionsKt.trySafety(new Function0<Object>() {
            @Override
            public Object invoke() {
                IronSource.removeRewardedVideoListener();
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        if (listener != null) {
            listener.onRewardedVideoClicked();
        }
        LogManager.Companion.log(ADAPTER_NAME + " %s %s %s", LogMessages.REWARDED_CLICK_TO_SHOW.getText(),  instanceId , " :onRewardedVideoAdClicked");
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        if (listener != null) {
            listener.onRewardedVideoClosed();
        }
        LogManager.Companion.log(ADAPTER_NAME +  "%s %s %s", instanceId , LogMessages.REWARDED_STATE_CLOSED, listener);
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        if (listener != null) {
            // Every load failure reaches the listener as the generic REWARDED_REQUEST_ERROR,
            // whatever IronSource reported; the IronSource message is only logged, and only when
            // the error is non-null.
            listener.onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
        }
        if (ironSourceError != null) {
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        if (listener != null) {
            listener.onRewardedVideoLoadSuccess();
        } else {
            // A load that completes after invalidation is counted as a skipped cached ad, using
            // the liid taken from the extras stored at load time.
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached",
                    "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), null);
        }
        LogManager.Companion.log(LogMessages.REWARDED_CACHED.getText(), this.getClass().getName(), listener);
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        if (listener != null) {
            // IronSource "opened" maps to the kit's "started", and "rewarded" maps to "completed".
            listener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        if (listener != null) {
            listener.onRewardedVideoCompleted();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        IronSourceAdapterConfiguration.getErrorCode(ironSourceError);
        if (listener != null) {
            // A show failure reaches the listener as a playback error with the same generic
            // REWARDED_REQUEST_ERROR.
            listener.onRewardedVideoPlaybackError(LogMessages.REWARDED_REQUEST_ERROR);
        }
        LogManager.Companion.log(ADAPTER_NAME + "  %s %s %s", LogMessages.REWARDED_LOAD_FAILED.getText(), ironSourceError.getErrorMessage(), listener);
    }

    @Override
    protected void showVideo() {
        // No availability check is made here; isReady reports availability for this same instance
        // id.
        IronSource.showISDemandOnlyRewardedVideo(mInstanceId);
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), this.getClass().getName(), listener);
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        // This adapter supplies no creative id, revenue, reward amount or reward type; all four
        // getters return null.
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return null;
    }
}
