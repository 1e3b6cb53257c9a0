/*
 * Adapts an Inneractive full-screen ad spot to FadsCustomEventInterstitial in two phases.
 * loadInterstitial validates the spot id, replaces any previous spot with one holding a
 * full-screen unit controller and requests an ad, reporting loaded or a mapped failure.
 * showInterstitial checks readiness, then attaches an events listener and a video content
 * controller to the selected unit controller and shows it on the service locator's activity;
 * impressions, clicks and dismissal are forwarded from there. onInvalidate destroys the spot and
 * clears the listener, so later callbacks are dropped or, for a finished load, counted as a
 * skipped cached ad.
 */
package com.almedex.fadskit.sdk.ads.inneractive;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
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

public class FyberInterstitial extends FadsCustomEventInterstitial {

    /**
     * Spot from the latest load; null before any load and after onInvalidate, either of which
     * makes isReady false.
     */
    @Nullable
    private InneractiveAdSpot mInterstitialSpot = null;
    @Nullable
    private FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener = null;
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Filled from impression data once the ad is shown, so it stays null until the first
     * impression.
     */
    @Nullable
    private String creativeId = null;

    @Override
    @androidx.annotation.Nullable
    protected String getCreativeId() {
        return creativeId;
    }


    @Override
    protected boolean isReady() {
        // With no spot this is false without asking the SDK; once a spot exists, the SDK's own
        // readiness decides.
        return mInterstitialSpot != null && mInterstitialSpot.isReady();
    }

    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> serverParams)

    {
        // Stored before validation, so a failing load still leaves this call's listener and extras
        // in place.
        this.localExtras = localExtras;
        this.fadsCustomEventInterstitialListener = fadsCustomEventInterstitialListener ;

        String spotID = null;
        // Both spotId and appId keys must be present, though only spotId is read; missing either
        // one leaves spotID null.
        if (serverParams.containsKey("spotId") && serverParams.containsKey("appId")) {
            spotID = serverParams.get("spotId");
        }

        // A null or empty spot id fails before any spot is touched, so a spot from an earlier load
        // is neither destroyed nor replaced.
        if (TextUtils.isEmpty(spotID)){
            fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // A repeated load destroys the previous spot, so only one spot stays alive per adapter.
        if (mInterstitialSpot != null) {
            mInterstitialSpot.destroy();
        }

        mInterstitialSpot = InneractiveAdSpotManager.get().createSpot();

        // showInterstitial casts the selected unit controller to
        // InneractiveFullscreenUnitController, which relies on this being the controller added
        // here.
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
        mInterstitialSpot.addUnitController(controller);

        InneractiveAdRequest request = new InneractiveAdRequest(spotID);

        mInterstitialSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {


                // The listener is read through the outer instance at callback time, so a load that
                // finishes after onInvalidate sends ad_interstitial_skip_cached with the liid from
                // the extras instead of reporting loaded.
                if (FyberInterstitial.this.fadsCustomEventInterstitialListener != null) {
                    FyberInterstitial.this.fadsCustomEventInterstitialListener.onInterstitialLoaded();
                } else {
                    AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                            "ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
                }
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                // The raw error code is logged before it is mapped to a LogMessages value.
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), inneractiveErrorCode);
                // CONNECTION_ERROR, CONNECTION_TIMEOUT and NO_FILL get their own messages; any
                // other code is reported as SERVER_ERROR.
                if (inneractiveErrorCode == InneractiveErrorCode.CONNECTION_ERROR) {
                    if (FyberInterstitial.this.fadsCustomEventInterstitialListener != null) {
                        FyberInterstitial.this.fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.NO_CONNECTION);
                    }
                } else if (inneractiveErrorCode == InneractiveErrorCode.CONNECTION_TIMEOUT) {
                    if (FyberInterstitial.this.fadsCustomEventInterstitialListener != null) {
                        FyberInterstitial.this.fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.NETWORK_TIMEOUT);
                    }
                } else if (inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
                    if (FyberInterstitial.this.fadsCustomEventInterstitialListener != null) {
                        FyberInterstitial.this.fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.NO_FILL);
                    }
                } else {
                    if (FyberInterstitial.this.fadsCustomEventInterstitialListener != null) {
                        FyberInterstitial.this.fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.SERVER_ERROR);
                    }
                }
            }
        });

        // Sent only after the request listener is set, so the outcome of this request is handled
        // by it.
        mInterstitialSpot.requestAd(request);

    }

    @Override
    protected void onInvalidate() {
        // Destroying and nulling the spot makes isReady false; clearing the listener silences
        // callbacks still pending.
        if (mInterstitialSpot != null) {
            mInterstitialSpot.destroy();
            mInterstitialSpot = null;
        }
        fadsCustomEventInterstitialListener = null;
    }

    @Override
    protected void showInterstitial() {
        LogManager.Companion.log(this.getClass().getCanonicalName() + "show interstital called");
        // Showing needs a ready spot; otherwise, for example after a failed load, the listener
        // gets INTERSTITIAL_REQUEST_FAILED and nothing is shown.
        if (mInterstitialSpot != null && mInterstitialSpot.isReady()) {
            InneractiveFullscreenUnitController selectedUnitController = (InneractiveFullscreenUnitController) mInterstitialSpot.getSelectedUnitController();

            // The events listener is attached at show time rather than at load, and it reads the
            // listener field each time an event fires.
            selectedUnitController.setEventsListener(new InneractiveFullscreenAdEventsListenerWithImpressionData() {
                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {

                }

                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {

                    if (impressionData != null) {
                        // Overwritten on each impression, so getCreativeId returns the id from the
                        // latest one.
                        creativeId = impressionData.getCreativeId();
                    }

                    // A single impression callback drives both onInterstitialShown and
                    // onInterstitialImpression, in that order.
                    if (fadsCustomEventInterstitialListener != null) {
                        fadsCustomEventInterstitialListener.onInterstitialShown();
                        fadsCustomEventInterstitialListener.onInterstitialImpression();
                    }
                }

                @Override
                public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                    if (fadsCustomEventInterstitialListener != null) {
                        fadsCustomEventInterstitialListener.onInterstitialClicked();
                    }
                }

                // External app, display error and internal browser events are not forwarded to the
                // listener.
                @Override
                public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                }

                @Override
                public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                }

                @Override
                public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                    if (fadsCustomEventInterstitialListener != null) {
                        fadsCustomEventInterstitialListener.onInterstitialDismissed();
                    }
                }

                @Override
                public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

                }
            });
            x<VideoContentListener> videoContentController = new InneractiveFullscreenVideoContentController();
            // Video progress, completion and player errors are ignored; the content controller is
            // added with an empty listener.
            videoContentController.setEventsListener(new VideoContentListener() {
                @Override
                public void onProgress(int totalSeconds, int position) {

                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onPlayerError() {

                }
            });
            selectedUnitController.addContentController(videoContentController);

            // The activity is checked only after both listeners are attached; without one, the
            // show fails with ACTIVITY_IS_NULL and the ad stays unshown.
            FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            if (serviceLocator == null || serviceLocator.getActivity() == null) {
                if (fadsCustomEventInterstitialListener != null) {
                    fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.ACTIVITY_IS_NULL);
                }
                return;
            }
            selectedUnitController.show(serviceLocator.getActivity());
        } else {
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
            }
        }
    }

    @Override
    @androidx.annotation.Nullable
    protected String getRevenue() {
        // No revenue value is reported for this network.
        return null;
    }
}
