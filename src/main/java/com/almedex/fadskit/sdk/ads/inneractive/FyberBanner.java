/*
 * Adapts an Inneractive ad spot to the FadsCustomEventBanner contract. loadBanner reads the spot
 * id from the server parameters, builds a fresh spot with a view unit controller and requests an
 * ad. On success, the request listener wraps the ad in a RelativeLayout created on the service
 * locator's activity. It then attaches an events listener that forwards clicks, expansion and
 * collapse and records the creative id, and reports onBannerLoaded, while failures are mapped from
 * InneractiveErrorCode to LogMessages values. onInvalidate destroys the spot and clears the
 * listener and view, so later callbacks see a null listener.
 */
package com.almedex.fadskit.sdk.ads.inneractive;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FyberBanner extends FadsCustomEventBanner {

    /**
     * Spot from the latest loadBanner call; replaced on each load and destroyed and nulled by
     * onInvalidate.
     */
    @Nullable
    private InneractiveAdSpot bannerSpot = null;
    @Nullable
    private CustomEventBannerListener eventBannerListener = null;
    /**
     * Kept so getLiid can be read later, including from the success callback when the skip event
     * is sent.
     */
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Null until a request succeeds with an activity available; this is what bannerView() hands to
     * the base class.
     */
    @Nullable
    private ViewGroup bannerView = null;
    /**
     * Set only when an impression arrives with ImpressionData, so it stays null before the first
     * such impression.
     */
    @Nullable
    private String creativeId = null;

    @Nullable
    @Override
    protected View bannerView() {
        return bannerView;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return creativeId;
    }

    @Override
    protected int getLiid() {
        // Reads the liid from the extras stored by the latest loadBanner call.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NonNull CustomEventBannerListener customEventBannerListener,
                              @NonNull Map<String, Object> localExtras,
                              @NonNull Map<String, String> serverParams) {

        // Stored before the spot id is validated, so getLiid and the callbacks use this load's
        // extras and listener even if it fails.
        this.localExtras = localExtras;
        this.eventBannerListener = customEventBannerListener;

        String spotID = null;
        // Both spotId and appId keys must be present, though only spotId is read; a map holding
        // spotId alone leaves spotID null and the load fails as a configuration error.
        if (serverParams.containsKey("spotId") && serverParams.containsKey("appId")) {
            spotID = serverParams.get("spotId");
        }
        // TextUtils.isEmpty covers both null and the empty string, so a present but blank spotId
        // fails the same way.
        if (TextUtils.isEmpty(spotID)) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, serverParams);
            customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Captured once here and read by the success callback, which checks the activity at
        // callback time rather than now.
        final FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // A repeated load destroys the previous spot first, so one adapter keeps at most one spot
        // alive.
        if (bannerSpot != null) {
            bannerSpot.destroy();
        }

        bannerSpot = InneractiveAdSpotManager.get().createSpot();

        // The success path casts the selected unit controller to InneractiveAdViewUnitController,
        // which relies on this being the controller added to the spot.
        InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();
        bannerSpot.addUnitController(controller);

        InneractiveAdRequest request = new InneractiveAdRequest(spotID);

        bannerSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                // Without an activity there is no context for the container view, so the load is
                // reported as failed instead of loaded.
                if (fadsKitServiceLocator == null || fadsKitServiceLocator.getActivity() == null) {
                    if (eventBannerListener != null) {
                        eventBannerListener.onBannerFailed(LogMessages.ACTIVITY_IS_NULL);
                    }
                    return;
                }
                bannerView = new RelativeLayout(fadsKitServiceLocator.getActivity());
                InneractiveAdViewUnitController selectedUnitController = (InneractiveAdViewUnitController) bannerSpot.getSelectedUnitController();
                selectedUnitController.setEventsListener(new InneractiveAdViewEventsListenerWithImpressionData() {
                    // Only the overload that carries ImpressionData does any work; this one is
                    // left empty.
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {
                        if (impressionData != null) {
                            // Overwritten on every impression, so getCreativeId returns the id
                            // from the most recent one.
                            creativeId = impressionData.getCreativeId();
                        }
                    }

                    @Override

                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerClicked();
                        }
                        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), customEventBannerListener);
                    }

                    // This and the next two callbacks only log, reusing the clicked message text
                    // with the event name or error message as detail; none of them reaches the
                    // listener.
                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), "onAdWillOpenExternalApp");
                    }

                    @Override
                    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), adDisplayError.getMessage());
                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), "onAdWillCloseInternalBrowser");
                    }

                    @Override
                    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerExpanded();
                        }
                    }

                    // Resizing is not forwarded to the listener.
                    @Override
                    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerCollapsed();
                        }
                    }
                });
                LogManager.Companion.log(LogMessages.BANNER_LOADED_IN_ADAPTER_SDK.getText(), getClass().getName(), "");
                // The ad is bound into the container before onBannerLoaded, so bannerView()
                // already holds the bound ad when the base class reacts.
                selectedUnitController.bindView(bannerView);
                // The listener is non-null after loadBanner and only onInvalidate clears it, so
                // null here means the adapter was invalidated mid-request; the ad is then not
                // delivered and an ad_banner_skip_cached event is sent with the liid.
                if (eventBannerListener != null) {
                    eventBannerListener.onBannerLoaded();
                } else {
                    AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), null);
                }
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), this.getClass().getName(), "onInneractiveFailedAdRequest", LogMessages.LOAD_FAILED.getText(), inneractiveErrorCode.name());

                // CONNECTION_ERROR, CONNECTION_TIMEOUT and NO_FILL map to their own messages; any
                // other code is reported as SERVER_ERROR.
                switch (inneractiveErrorCode) {
                    case CONNECTION_ERROR:
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerFailed(LogMessages.NO_CONNECTION);
                        }
                        break;
                    case CONNECTION_TIMEOUT:
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerFailed(LogMessages.NETWORK_TIMEOUT);
                        }
                        break;
                    case NO_FILL:
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerFailed(LogMessages.NO_FILL);
                        }
                        break;
                    default:
                        if (eventBannerListener != null) {
                            eventBannerListener.onBannerFailed(LogMessages.SERVER_ERROR);
                        }
                        break;
                }
            }
        });
        // If no spot is present, the load is logged and reported as a request error instead of
        // sending the request.
        if (bannerSpot != null) {
            bannerSpot.requestAd(request);
        } else {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverParams);
            if (eventBannerListener != null) {
                eventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Destroying and nulling the spot lets the next loadBanner start without an old spot;
        // clearing the listener makes in-flight callbacks stop reporting.
        if (bannerSpot != null) {
            bannerSpot.destroy();
            bannerSpot = null;
        }
        eventBannerListener = null;
        bannerView = null;
    }

    @Nullable
    @Override
    protected String revenue() {
        // No revenue value is reported for this network.
        return null;
    }
}
