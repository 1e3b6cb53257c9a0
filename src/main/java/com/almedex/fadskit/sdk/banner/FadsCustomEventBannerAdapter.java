/*
 * Wraps one custom-event banner created by class name through FadsCustomEventBannerFactory. It
 * turns the banner's load, bidding, click and expand callbacks into BannerState updates pushed to
 * an ObservableManager. setServiceLocator must be called for callbacks to deliver anything:
 * without a manager each callback only logs, and loadBidding does not reach the banner. Most
 * callbacks hop to the UI thread through TaskExecutor, where atomic flags reset by loadAd make
 * each outcome deliver at most once per request. If the factory fails, the banner stays null and
 * the accessors fall back to null or -1.
 */
package com.almedex.fadskit.sdk.banner;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.ObservableManager;
import com.almedex.fadskit.sdk.common.TaskExecutor;
import com.almedex.fadskit.sdk.factories.FadsCustomEventBannerFactory;
import com.almedex.fadskit.sdk.factories.FadsInternalCustomEventBannerListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BannerState;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.models.LoadingState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@SuppressWarnings("unused")
public class FadsCustomEventBannerAdapter implements FadsInternalCustomEventBannerListener {

    @NonNull
    private final String className;
    /**
     * Null when the factory threw, and the private accessors then return null or -1 instead of
     * calling it.
     */
    @Nullable
    private FadsCustomEventBanner customEventBanner;
    private Map<String, Object> localExtras = new HashMap<>();
    private Map<String, String> serverExtras = new HashMap<>();
    /**
     * Volatile so a locator set on one thread is seen by callbacks that read it on another.
     */
    @Nullable
    private volatile ObservableManager serviceLocator = null;
    private final TaskExecutor taskExecutor;

    /**
     * Reset only by loadAd. They drop repeated callbacks so each outcome is delivered once per
     * load, and a delivered load also suppresses a later failure.
     */
    private final AtomicBoolean isBannerLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isBannerFailed = new AtomicBoolean(false);
    private final AtomicBoolean isBannerBiddingLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isBannerBiddingError = new AtomicBoolean(false);


    public FadsCustomEventBannerAdapter(@NonNull String className,
                                        @NonNull Map<String, Object> localExtras,
                                        @NonNull Map<String, String> serverExtras,
                                        @NonNull TaskExecutor taskExecutor) {
        this.className = className;
        this.serverExtras = serverExtras;
        this.localExtras = localExtras;
        this.taskExecutor = taskExecutor;
        // Any Throwable from the factory, including a class that cannot be created, is caught, so
        // construction itself never throws.
        try {
            customEventBanner = FadsCustomEventBannerFactory.create(className);
            LogManager.Companion.log(LogMessages.BANNER_TRY_TO_CREATE_ADAPTER.getText(), className);
        } catch (Throwable e) {
            customEventBanner = null;
            LogManager.Companion.log(LogMessages.CUSTOM_EVENT_CLASS_NAME_ERROR.getText(), className, localExtras, serverExtras, e.getLocalizedMessage());
        }
    }

    @Nullable
    private View bannerView() {
        return customEventBanner == null ? null : customEventBanner.bannerView();
    }

    @Nullable
    private String getCreativeId() {
        return customEventBanner == null ? null : customEventBanner.getCreativeId();
    }

    /**
     * -1 when no banner exists, whereas onBiddingLoaded uses 0 as its own fallback.
     */
    private int getLiid() {
        return customEventBanner == null ? -1 : customEventBanner.getLiid();
    }

    @Nullable
    private String revenue() {
        return customEventBanner == null ? null : customEventBanner.revenue();
    }

    /**
     * Reads the volatile field once into a local, so a concurrent setServiceLocator(null) between
     * the check and the call cannot cause a NullPointerException.
     */
    private void deliverState(@NonNull BannerState state) {
        final ObservableManager locator = serviceLocator;
        if (locator != null) {
            locator.setBannerLoadingState(state);
        }
    }

    @Nullable
    @VisibleForTesting
    public FadsCustomEventBanner customEventBanner() {
        return customEventBanner;
    }

    @Nullable
    public BiddingDataModel getBiddingModel() {
        return customEventBanner != null ? customEventBanner.biddingDataModel() : null;
    }

    /**
     * Clears all four flags before requesting, so results of this request are delivered even after
     * an earlier one finished. With no banner, the call throws inside the try and is logged as
     * BANNER_REQUEST_ERROR.
     */
    public void loadAd() {
        try {
            isBannerLoaded.set(false);
            isBannerFailed.set(false);
            isBannerBiddingLoaded.set(false);
            isBannerBiddingError.set(false);
            customEventBanner.loadBanner(this, localExtras, serverExtras);
            LogManager.Companion.log(LogMessages.BANNER_REQUEST_TO_LOAD.getText(), className, localExtras, serverExtras);
        } catch (Throwable throwable) {
            LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), className, localExtras, serverExtras, "loadAd");
        }
    }

    /**
     * Reaches the banner only when a locator is set. Bidding flags are not cleared here, only by
     * loadAd.
     */
    public void loadBidding() {
        try {
            if (serviceLocator != null) {
                customEventBanner.loadBidding(this, localExtras, serverExtras);
            }
            LogManager.Companion.log(LogMessages.TRY_BANNER_LOAD_BIDDING_OK.getText(), className, localExtras, serverExtras);
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.BANNER_TRY_TO_LOAD_BIDDING_ERROR.getText(), className, localExtras, serverExtras, e.getLocalizedMessage());
        }
    }

    /**
     * With a banner, the loss notice goes through it. Only without a banner does it fall back to
     * the model's own bid notification, if the model has one.
     */
    public void notifyBidderLoss(BiddingDataModel dataModel) {
        try {
            if (customEventBanner != null) {
                customEventBanner.notifyBidderLoss();
            } else if (dataModel != null && dataModel.getBidWithNotification() != null) {
                dataModel.getBidWithNotification().notifyLoss();
            }
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.getText(), className, e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when the banner could not be created.
     */
    public void notifyBidderWin(BiddingDataModel model) {
        if (customEventBanner != null) {
            customEventBanner.notifyBidderWin(model);
        }
    }


    // region INTERNAL SERVICE LOCATOR METHODS

    @Override
    public void onBannerCollapsed() {
    }

    @Override
    public void onBannerClicked() {
        // Delivery is queued on the UI thread while the log below runs at once on the caller's
        // thread, so the log can come before the state change.
        if (serviceLocator != null) {
            taskExecutor.runOnUiThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    deliverState(new BannerState(null, null, LoadingState.CLICKED,
                            null, className, getLiid(), null, null, null));
                    return Unit.INSTANCE;
                }
            });
            LogManager.Companion.log(LogMessages.BANNER_CLICKED.getText(), className, localExtras, serverExtras);
        } else LogManager.Companion.log(
                LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, localExtras, serverExtras);
    }

    @Override
    public void onBannerExpanded() {
        if (serviceLocator != null) {
            // Unlike the other callbacks, this delivers directly on the calling thread and through
            // the field, not through deliverState.
            serviceLocator.setBannerLoadingState(new BannerState(null, null, LoadingState.EXPANDED,
                    null, className, getLiid(), null, null, null));
            LogManager.Companion.log(LogMessages.BANNER_EXPANDED.getText(), localExtras, serverExtras);
        } else LogManager.Companion.log(
                LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, localExtras, serverExtras);
    }

    @Override
    public void onBannerFailed(final LogMessages errorCode) {
        if (serviceLocator != null) {
            taskExecutor.runOnUiThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // FAILED is delivered only if neither a failure nor a load has been delivered
                    // since loadAd. For example, a failure reported after a successful load is
                    // ignored.
                    if (!isBannerFailed.get()) {
                        if (!isBannerLoaded.get()) {
                            isBannerFailed.set(true);
                            deliverState(new BannerState(null, errorCode, LoadingState.FAILED,
                                    null, className, getLiid(), null, null, null));
                            LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), className, localExtras, serverExtras, errorCode.getText());
                        }
                    }
                    return Unit.INSTANCE;
                }
            });
        } else LogManager.Companion.log(LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, localExtras, serverExtras);
    }

    @Override
    public void onBannerLoaded() {
        if (serviceLocator != null) {
            taskExecutor.runOnUiThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // The flag is set before reading the view. If the view is null, the flag is
                    // cleared and onBannerFailed(BANNER_IS_EMPTY) queues a new UI task, which then
                    // sees no load and delivers FAILED.
                    if (!isBannerLoaded.get()) {
                        isBannerLoaded.set(true);
                        final View banner = bannerView();
                        final int liId = getLiid();
                        final String creativeId = getCreativeId();
                        final String revenue = revenue();
                        LogManager.Companion.log(LogMessages.BANNER_REQUEST_SUCCESS.getText(), className, revenue, creativeId, localExtras, serverExtras);

                        if (banner == null) {
                            isBannerLoaded.set(false);
                            onBannerFailed(LogMessages.BANNER_IS_EMPTY);
                        } else {
                            deliverState(new BannerState(banner, null, LoadingState.LOADED,
                                    null, className, liId, creativeId, null, revenue));
                        }
                    }
                    return Unit.INSTANCE;
                }
            });
        } else LogManager.Companion.log(LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, localExtras, serverExtras);
    }

    @Override
    public void onBiddingError(final LogMessages errorCode, final String bidderName) {
        if (serviceLocator != null) {
            taskExecutor.runOnUiThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Only the first bidding error per loadAd is reported. It is delivered as a
                    // BIDDING state with a null model, whereas onBiddingLoaded passes the model it
                    // received.
                    if (!isBannerBiddingError.get()) {
                        isBannerBiddingError.set(true);
                        deliverState(new BannerState(null, null, LoadingState.BIDDING,
                                null, className, getLiid(), null, null, null));
                        LogManager.Companion.log(LogMessages.BANNER_LOAD_BIDDING_ERROR.getText(),
                                className, bidderName, serverExtras, errorCode);
                    }
                    return Unit.INSTANCE;
                }
            });

        } else LogManager.Companion.log(LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, bidderName, serverExtras);
    }

    @Override
    public void onBiddingLoaded(final BiddingDataModel biddingDataModel) {
        if (serviceLocator != null) {
            taskExecutor.runOnUiThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (!isBannerBiddingLoaded.get()) {
                        isBannerBiddingLoaded.set(true);

                        // The liid comes from "liid_network" in the bidding values via
                        // AdsParamsExtractor when present, otherwise 0. The banner's own getLiid
                        // is not used here.
                        final int liId = biddingDataModel != null
                                && biddingDataModel.getBiddingValues() != null
                                && biddingDataModel.getBiddingValues().containsKey("liid_network")
                                ? AdsParamsExtractor.getLiidNetwork(biddingDataModel.getBiddingValues())
                                : 0;
                        deliverState(new BannerState(null, null, LoadingState.BIDDING,
                                biddingDataModel, className, liId, null, null, null));
                        LogManager.Companion.log(LogMessages.TRY_BANNER_LOAD_BIDDING_OK.getText(), className, localExtras, serverExtras);
                    }
                    return Unit.INSTANCE;
                }
            });
        } else LogManager.Companion.log(LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR.getText(), className, localExtras, serverExtras);
    }

    /**
     * Exceptions from the banner are logged, not rethrown, and no flags are reset.
     */
    public void onInvalidate() {
        try {
            if (customEventBanner != null) {
                customEventBanner.onInvalidate();
                LogManager.Companion.log(LogMessages.ON_INVALIDATE_OK.getText(), className, customEventBanner);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.getText(), className, serverExtras);
        }
    }

    /**
     * Exceptions are logged under the same ON_INVALIDATE_ERROR_FAILED message as onInvalidate, so
     * the two cannot be told apart in the log.
     */
    public void onInvalidateBidding() {
        try {
            if (customEventBanner != null) {
                customEventBanner.onInvalidateBidding();
                LogManager.Companion.log(LogMessages.ON_INVALIDATE_BIDDING_OK.getText(), className, serverExtras);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.getText(), className, serverExtras);
        }
    }

    /**
     * Passing null detaches, and later callbacks then only log SERVICE_LOCATOR_ACTIVITY_ERROR.
     * Already queued UI tasks read the field again through deliverState, so detaching before they
     * run drops their delivery.
     */
    @Override
    public void setServiceLocator(@Nullable ObservableManager observableManager) {
        serviceLocator = observableManager;
    }
    // endregion
}
