/*
 * Wraps one custom event interstitial, built from a class name, and turns its callbacks into
 * InterstitialState updates on an ObservableManager. The constructor creates the listener and the
 * custom event. setServiceLocator must be called before loadInterstitial, or the load is reported
 * as failed. Every callback moves to the UI thread through TaskExecutor and publishes a state only
 * while the locator is set. Atomic flags on the adapter drop repeated loaded, failed, impression
 * and bidding events. showInterstitial does nothing until the loaded flag is set.
 */
package com.almedex.fadskit.sdk.interstitial;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.common.ObservableManager;
import com.almedex.fadskit.sdk.common.TaskExecutor;
import com.almedex.fadskit.sdk.common.system.ObjectActivity;
import com.almedex.fadskit.sdk.factories.FadsCustomEventInterstitialFactory;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.models.InterstitialState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class FadsCustomEventInterstitialAdapter {
    @NonNull
    private final TaskExecutor taskExecutor;
    @Nullable
    private FadsCustomEventInterstitial customEventInterstitial;
    @NonNull
    private String className = "";
    /**
     * Set by the loaded callback and cleared by dismissed or expired. It gates showInterstitial
     * and interstitialLoadedStateLoaded, and it also blocks a later FAILED state.
     */
    @NonNull
    private final AtomicBoolean isInterstitialLoaded = new AtomicBoolean();
    /**
     * Only the constructor resets this flag, so an adapter publishes at most one FAILED state.
     */
    @NonNull
    private final AtomicBoolean isInterstitialFailed = new AtomicBoolean(false);
    @NonNull
    private Map<String, String> serverExtras = new TreeMap<>();
    @NonNull
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Volatile because setServiceLocator may write it on one thread while the callbacks read it on
     * the UI thread.
     */
    @Nullable
    private volatile ObservableManager fadsKitServiceLocator = null;
    @Nullable
    private volatile WeakReference<FadsCustomEventInterstitial.FadsCustomEventInterstitialListener> fadsCustomEventInterstitialListener = null;
    /**
     * Strong reference to the listener that the WeakReference above points to. Without it, the
     * weak reference could be cleared, and loadBidding and loadInterstitial would silently skip
     * their loads.
     */
    @Nullable
    private volatile FadsCustomEventInterstitial.FadsCustomEventInterstitialListener listenerHolder = null;
    /**
     * The bidding flags and the impression flag are only reset in the constructor. Each of them
     * lets through at most one event per adapter, even across the new listeners that loadBidding
     * creates.
     */
    @NonNull
    private final AtomicBoolean isInterBiddingError = new AtomicBoolean(false);
    @NonNull
    private final AtomicBoolean isInterBiddingLoaded = new AtomicBoolean(false);
    @NonNull
    private final AtomicBoolean isImpressionReceived = new AtomicBoolean(false);

    public FadsCustomEventInterstitialAdapter(@NonNull String className,
                                              @NonNull final Map<String, Object> localExtras,
                                              @NonNull final Map<String, String> serverExtras,
                                              @NonNull final TaskExecutor taskExecutor) {
        this.className = className;
        // Copies the server extras into a TreeMap, so keys print in sorted order in logs and later
        // changes to the caller's map are not seen. localExtras, by contrast, keeps the caller's
        // map.
        this.serverExtras = new TreeMap<>(serverExtras);
        this.localExtras = localExtras;
        this.taskExecutor = taskExecutor;
        // Any Throwable here, including a failure in the factory, is logged and swallowed. The
        // adapter still exists, with customEventInterstitial possibly null.
        try {
            isInterstitialLoaded.set(false);
            isInterstitialFailed.set(false);
            isInterBiddingLoaded.set(false);
            isInterBiddingError.set(false);
            isImpressionReceived.set(false);
            listenerHolder = fadsCustomEventInterstitial();
            fadsCustomEventInterstitialListener = new WeakReference<>(listenerHolder);
            customEventInterstitial = FadsCustomEventInterstitialFactory.create(className);
            // fadsKitServiceLocator is always null during construction, so this call registers
            // nothing. Registration happens when addLifeCycleManager is called again after
            // setServiceLocator.
            addLifeCycleManager();
            LogManager.Companion.log(LogMessages.INTERSTITIAL_TRY_TO_CREATE_ADAPTER.getText(), className, serverExtras.toString());
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_ADAPTER_FAILED.getText(), className, serverExtras.toString(), e);
        }
    }

    /**
     * Builds the listener that the custom event calls. Each callback posts its state change to the
     * UI thread. All listeners built here share the adapter's flags, so callbacks from an older
     * listener and a newer one are deduplicated together.
     */
    @NonNull
    private FadsCustomEventInterstitial.FadsCustomEventInterstitialListener fadsCustomEventInterstitial() {
        return new FadsCustomEventInterstitial.FadsCustomEventInterstitialListener() {
            @Override
            public void onInterstitialLoaded() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // A second loaded callback is ignored until dismissed or expired clears
                        // the flag. Revenue and creative id are read from the custom event at the
                        // moment the load is reported.
                        if (fadsKitServiceLocator != null && !isInterstitialLoaded.get()) {
                            isInterstitialLoaded.set(true);
                            String revenue = null, creativeId = null;
                            if (customEventInterstitial != null) {
                                revenue = customEventInterstitial.getRevenue();
                                creativeId = customEventInterstitial.getCreativeId();
                            }
                            isInterstitialLoaded.set(true);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.LOADED, className, null, revenue, creativeId));
                            LogManager.Companion.log(LogMessages.INTERSTITIAL_REQUEST_SUCCESS.getText(), className, revenue, creativeId, serverExtras.toString());
                        }
                        return Unit.INSTANCE;
                    }

                });
                // Runs on the calling thread right away, whether or not the posted block later
                // publishes a state.
                LogManager.Companion.log(LogMessages.CURRENT_INTERSTITIAL_STATE.getText(), InterstitialLoadingState.LOADED, className);
            }

            @Override
            public void onInterstitialFailed(@NonNull final LogMessages errorCode) {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // A failure that arrives after a successful load is dropped, so a loaded
                        // ad is not downgraded to FAILED.
                        if (fadsKitServiceLocator != null && !isInterstitialFailed.get() && !isInterstitialLoaded.get()) {
                            isInterstitialFailed.set(true);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.FAILED, className, errorCode, null, null));
                        }
                        return Unit.INSTANCE;
                    }

                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_REQUEST_FAILED.getText(), className, serverExtras.toString(), errorCode.getText());
            }

            @Override
            public void onInterstitialShown() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Shown and clicked are not deduplicated: each call publishes a new state
                        // while the locator is set.
                        if (fadsKitServiceLocator != null) {
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.SHOWN, className, null, null, null));
                        }
                        return Unit.INSTANCE;
                    }

                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_SHOWN.getText(), className, serverExtras.toString());
            }

            @Override
            public void onInterstitialClicked() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (fadsKitServiceLocator != null) {
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.CLICKED, className, null, null, null));
                        }
                        return Unit.INSTANCE;
                    }

                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_CLICKED.getText(), className, serverExtras.toString());
            }

            // Leaving the application produces neither a state change nor a log entry.
            @Override
            public void onLeaveApplication() {
            }

            @Override
            public void onInterstitialDismissed() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (fadsKitServiceLocator != null) {
                            // Clearing the loaded flag makes showInterstitial a no-op until a new
                            // loaded callback arrives, and lets that callback publish LOADED
                            // again.
                            isInterstitialLoaded.set(false);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.DISMISSED, className, null, null, null));
                        }
                        return Unit.INSTANCE;
                    }

                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_DISMISSED.getText(), className, localExtras.toString(), serverExtras.toString(), fadsKitServiceLocator);
            }

            @Override
            public void onInterstitialExpired() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (fadsKitServiceLocator != null) {
                            // Expiry clears the loaded flag just like dismissal, so an expired ad
                            // can no longer be shown.
                            isInterstitialLoaded.set(false);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.EXPIRED, className, null, null, null));
                        }
                        return Unit.INSTANCE;
                    }
                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_EXPIRED.getText(), className, serverExtras.toString());
            }

            @Override
            public void onInterstitialImpression() {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (fadsKitServiceLocator != null) {
                            // Only the first impression carries revenue and creative id into an
                            // IMPRESSION state. The log line below still runs for every impression
                            // while the locator is set.
                            if (!isImpressionReceived.get()) {
                                isImpressionReceived.set(true);
                                String revenue = null, creativeId = null;
                                if (customEventInterstitial != null) {
                                    revenue = customEventInterstitial.getRevenue();
                                    creativeId = customEventInterstitial.getCreativeId();
                                }
                                fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                        InterstitialLoadingState.IMPRESSION, className, null, revenue, creativeId));
                            }
                            LogManager.Companion.log(LogMessages.INTERSTITIAL_IMPRESSION.getText(), className, serverExtras.toString());
                        }
                        return Unit.INSTANCE;
                    }
                });
            }

            @Override
            public void onBiddingError(@NonNull final LogMessages error, @NonNull String message) {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Errors share the BIDDING state with success but carry the error code and
                        // no model. The two bidding flags are independent, so one adapter can
                        // publish both.
                        if (fadsKitServiceLocator != null && !isInterBiddingError.get()) {
                            isInterBiddingError.set(true);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(null,
                                    InterstitialLoadingState.BIDDING, className, error, null, null));
                        }
                        return Unit.INSTANCE;
                    }
                });
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(), className, message, localExtras.toString(), serverExtras.toString());
            }

            @Override
            public void onBiddingLoaded(@NonNull final BiddingDataModel biddingDataModel) {
                taskExecutor.runOnUiThread(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Unlike the other callbacks, this one logs only when it actually
                        // publishes, and the model is passed through as-is.
                        if (fadsKitServiceLocator != null && !isInterBiddingLoaded.get()) {
                            isInterBiddingLoaded.set(true);
                            fadsKitServiceLocator.setInterstitialLoadingState(new InterstitialState(biddingDataModel,
                                    InterstitialLoadingState.BIDDING, className, null, null, null));
                            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_OK.getText(), className, biddingDataModel, localExtras.toString(), serverExtras.toString());
                        }
                        return Unit.INSTANCE;
                    }

                });
            }
        };
    }

    /**
     * Hands the custom event's lifecycle listener to the locator. It needs both the locator and
     * the custom event to be set, and it logs instead of throwing on failure.
     */
    public void addLifeCycleManager() {
        try {
            if (fadsKitServiceLocator != null && customEventInterstitial != null) {
                fadsKitServiceLocator.addLifeCycleManager(customEventInterstitial.getLifecycleListener());
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.LIFECYCLE_LISTENER_STATE_IS.getText(), e.getLocalizedMessage());
        }
    }

    @Nullable
    public FadsCustomEventInterstitial customEventInterstitial() {
        return customEventInterstitial;
    }

    /**
     * True only when the loaded callback has fired since the last dismiss or expire, the custom
     * event still exists, and it reports itself ready.
     */
    public boolean interstitialLoadedStateLoaded() {
        return isInterstitialLoaded.get() && customEventInterstitial != null && customEventInterstitial.isReady();
    }

    public void loadBidding() {
        try {
            // A new listener replaces the one made in the constructor. It is kept in listenerHolder
            // and exposed through a WeakReference, and the loads below pass what that reference returns.
            listenerHolder = fadsCustomEventInterstitial();
            // The WeakReference is read right back. It is non-null here because listenerHolder
            // keeps the listener strongly reachable.
            fadsCustomEventInterstitialListener = new WeakReference<>(listenerHolder);
            FadsCustomEventInterstitial.FadsCustomEventInterstitialListener fadsBannerDisplayListener = fadsCustomEventInterstitialListener.get();
            if (fadsBannerDisplayListener != null) {
                customEventInterstitial.loadBidding(fadsBannerDisplayListener, localExtras, serverExtras);
                LogManager.Companion.log(LogMessages.INTERSTITIAL_REQUEST_TO_LOAD_BIDDING.getText(), className, localExtras, serverExtras);
            }
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR.getText(), className, serverExtras, e.getLocalizedMessage());
        }
    }

    /**
     * Loads only when both the locator and the activity behind the wrapper are present. Otherwise
     * it reports SERVICE_LOCATOR_ACTIVITY_ERROR through the listener.
     */
    public void loadInterstitial(@NonNull final ObjectActivity activity) {
        try {
            if (fadsKitServiceLocator != null && activity.getActivity() != null) {
                if (fadsCustomEventInterstitialListener != null && fadsCustomEventInterstitialListener.get() != null) {
                    customEventInterstitial.loadInterstitial(activity.getActivity(), fadsCustomEventInterstitialListener.get(), localExtras, serverExtras);
                }
            } else if (fadsCustomEventInterstitialListener != null && fadsCustomEventInterstitialListener.get() != null) {
                fadsCustomEventInterstitialListener.get().onInterstitialFailed(LogMessages.SERVICE_LOCATOR_ACTIVITY_ERROR);
            }
            // Logged on every path that does not throw, including the failure path above.
            LogManager.Companion.log(LogMessages.INTERSTITIAL_REQUEST_TO_LOAD.getText(), className, serverExtras.toString());
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.INTERNAL_ERROR.getText(), className, e.getLocalizedMessage(), serverExtras.toString());
        }
    }

    /**
     * Prefers telling the custom event about the loss. Only when it is null, for example after
     * onInvalidate or a failed construction, does it fall back to the bid's own notification. A
     * null model is then ignored.
     */
    public void notifyBidderLoss(final BiddingDataModel biddingDataModel) {
        try {
            if (customEventInterstitial != null) {
                customEventInterstitial.notifyBidderLoss();
            } else {
                if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
                    biddingDataModel.getBidWithNotification().notifyLoss();
                }
            }
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.getText(), className, e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing once the custom event is gone. With no try/catch, any exception from the custom
     * event reaches the caller.
     */
    public void notifyBidderWin(final BiddingDataModel biddingDataModel) {
        if (customEventInterstitial != null) {
            customEventInterstitial.notifyBidderWin(biddingDataModel);
        }
    }

    @MainThread
    public void onInvalidate() {
        if (customEventInterstitial != null) {
            try {
                customEventInterstitial.onInvalidate();
                // The reference is cleared only after the custom event's onInvalidate returns
                // normally. If it throws, the reference stays and a later call tries again.
                customEventInterstitial = null;
                LogManager.Companion.log(LogMessages.ON_INVALIDATE_OK.getText(), className, serverExtras);
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.getText(), className, serverExtras);
            }
        }
    }

    /**
     * Unlike onInvalidate, this keeps the custom event reference, so the adapter can still load,
     * show and notify bidders afterwards.
     */
    public void onInvalidateBidding() {
        try {
            if (customEventInterstitial != null) {
                customEventInterstitial.onInvalidateBidding();
                LogManager.Companion.log(LogMessages.ON_INVALIDATE_BIDDING_OK.getText(), className, serverExtras);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.getText(), className, serverExtras);
        }
    }

    /**
     * Must be called before loadInterstitial. Until then, every callback's state update is
     * dropped.
     */
    public void setServiceLocator(@NonNull ObservableManager fadsKitServiceLocator) {
        this.fadsKitServiceLocator = fadsKitServiceLocator;
    }

    /**
     * Returns silently when the ad is not loaded or has been invalidated. The SHOWN state is
     * published later by the custom event's callback, not here.
     */
    public void showInterstitial() {
        if (!isInterstitialLoaded.get() || customEventInterstitial == null) {
            return;
        }
        try {
            customEventInterstitial.showInterstitial();
            LogManager.Companion.log(LogMessages.INTERSTITIAL_CLICK_TO_SHOW.getText(), className, serverExtras.toString());
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.INTERNAL_ERROR.getText(), className, serverExtras.toString(), e.getLocalizedMessage());
        }
    }

}
