/*
 * Loads and shows a rewarded video through the Inneractive spot API and forwards its events to the
 * kit's rewarded listener. A load stores the listener and extras, takes the spot id from the
 * server extras, destroys any earlier spot, builds a new spot with a fullscreen unit controller
 * and requests an ad. The request callbacks report success, or a failure mapped to the kit's
 * messages. Showing goes ahead only when the spot reports ready; it wires events and video-content
 * listeners and then displays the ad on the service locator's current activity. After onInvalidate
 * the listener is null, so a late load success becomes a skipped-cached-ad analytics event
 * instead.
 */
package com.almedex.fadskit.sdk.ads.inneractive;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.fyber.inneractive.sdk.flow.x;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FyberRewardedVideo extends FadsCustomEventRewardedVideo {

    private final String ADAPTER_NAME = FyberRewardedVideo.class.getSimpleName();
    /**
     * Assigned only when the server extras hold both spotId and appId; otherwise it keeps its old
     * value, which is empty on the first load and the previous load's id after that.
     */
    private String mSpotId = "";
    @Nullable
    private InneractiveAdSpot mRewardedSpot = null;
    @Nullable
    private FadsRewardedVideoListener fadsRewardedVideoListener = null;
    @Nullable
    private Map<String, Object> localExtras = null;
    @Nullable
    private String creativeId = null;

    /**
     * Does no SDK setup of its own and always answers true.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                            @NonNull Map<String, Object> localExtras,
                                            @NonNull Map<String, String> serverExtras) throws Exception {
        return true;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity,
                                          @NonNull final FadsRewardedVideoListener listener,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        fadsRewardedVideoListener = listener;
        // Both keys are required, but only spotId is read. If either key is missing on the first
        // load, mSpotId stays empty and the load fails with ADAPTER_CONFIGURATION_ERROR.
        if (serverExtras.containsKey("spotId") && serverExtras.containsKey("appId")) {
            mSpotId = serverExtras.get("spotId");
        }
        if (TextUtils.isEmpty(mSpotId)) {
            listener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // release old one
            if (mRewardedSpot != null) {
                mRewardedSpot.destroy();
            }
            // The fullscreen unit controller is attached before the request because showVideo
            // later casts the spot's selected unit controller back to this type.
            mRewardedSpot = InneractiveAdSpotManager.get().createSpot();
            InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
            mRewardedSpot.addUnitController(controller);
            InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);
            mRewardedSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                @Override
                public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                    // Checks the field rather than the captured listener parameter, so a load that
                    // finishes after onInvalidate is recorded as a skipped cached ad instead of
                    // being delivered.
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
                    } else {
                        AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                                "ad_rewarded_skip_cached",
                                "rewarded",
                                AdsParamsExtractor.getLiidNetwork(localExtras),
                                null
                        );
                    }
                    // Logs with the captured listener parameter, which stays non-null even after
                    // invalidation has cleared the field.
                    LogManager.Companion.log(LogMessages.REWARDED_CACHED.getText(), getClass().getName(), listener);
                }

                @Override
                public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                    // Error mapping: CONNECTION_ERROR becomes NO_CONNECTION, CONNECTION_TIMEOUT
                    // becomes NETWORK_TIMEOUT, NO_FILL stays NO_FILL, and any other code becomes
                    // SERVER_ERROR. After invalidation the failure is only logged.
                    LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), inneractiveErrorCode);
                    if (fadsRewardedVideoListener != null) {
                        if (inneractiveErrorCode == InneractiveErrorCode.CONNECTION_ERROR) {
                            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.NO_CONNECTION);
                        } else if (inneractiveErrorCode == InneractiveErrorCode.CONNECTION_TIMEOUT) {
                            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.NETWORK_TIMEOUT);
                        } else if (inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
                            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.NO_FILL);
                        } else {
                            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.SERVER_ERROR);
                        }
                    }
                }
            });
            mRewardedSpot.requestAd(request);
        }
    }

    @Override
    protected void onInvalidate() {
        // Destroys the current spot and drops the listener, so later SDK callbacks for this
        // adapter reach no listener.
        if (mRewardedSpot != null) {
            mRewardedSpot.destroy();
        }
        fadsRewardedVideoListener = null;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // False before the first load; after that it follows the spot's own readiness.
        return mRewardedSpot != null ? mRewardedSpot.isReady() : false;
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Override
    protected void showVideo() {
        // The same readiness test as hasVideoAvailable, so show is attempted only on a spot that
        // has a loaded ad.
        if (mRewardedSpot != null && mRewardedSpot.isReady()) {
            final InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mRewardedSpot.getSelectedUnitController();
            controller.setEventsListener(new InneractiveFullscreenAdEventsListenerWithImpressionData() {
                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {
                    if (impressionData != null) {
                        creativeId = impressionData.getCreativeId();
                    }
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoStarted();
                    }
                }

                // Left empty, so an impression without data never signals onRewardedVideoStarted.
                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                }

                @Override
                public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoClicked();
                    }

                    LogManager.Companion.log(ADAPTER_NAME + " %s %s ", LogMessages.REWARDED_CLICK_TO_SHOW.getText(), " :onAdClicked");
                }

                @Override
                public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

                }

                @Override
                public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                }

                @Override
                public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                    // Every dismissal reports completion and then closure, in that order.
                    // Completion is not tied to playback progress, because onProgress and
                    // onCompleted below do nothing.
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoCompleted();
                        fadsRewardedVideoListener.onRewardedVideoClosed();
                    }
                }

                @Override
                public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

                }
            });

            // The content controller carries player events. Only player errors are forwarded to
            // the listener.
            final x<VideoContentListener> contentController = new InneractiveFullscreenVideoContentController();
            contentController.setEventsListener(new VideoContentListener() {
                @Override
                public void onPlayerError() {
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoPlaybackError(LogMessages.VIDEO_PLAYBACK_ERROR);
                    }
                }

                @Override
                public void onProgress(int totalSeconds, int position) {

                }

                @Override
                public void onCompleted() {

                }
            });
            // The content controller is attached before show, so player errors raised during
            // display are caught.
            controller.addContentController(contentController);
            FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // Showing uses the service locator's current activity, not the one passed to load. If
            // there is none, the failure goes out as a playback error with ACTIVITY_IS_NULL.
            if (serviceLocator != null && serviceLocator.getActivity() != null) {
                controller.show(serviceLocator.getActivity());
            } else if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoPlaybackError(LogMessages.ACTIVITY_IS_NULL);
            }
        } else if (fadsRewardedVideoListener != null) {
            // A missing or not-ready spot is reported as a load failure with
            // REWARDED_REQUEST_ERROR, not as a playback error.
            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
        }
        // Runs on every call, whichever branch was taken.
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), getClass().getName(), this.fadsRewardedVideoListener);
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        // Null until the first impression that carries data. A new load does not reset it.
        return creativeId;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        // This adapter supplies no revenue, reward amount or reward type. All three getters always
        // return null.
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
