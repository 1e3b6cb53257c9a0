/*
 * Requests Facebook Bidding Kit bids for banner, interstitial and rewarded formats and passes each
 * outcome to a listener kept in a static field, one field per format. Each create method stores
 * its listener, builds a bidder from the cached bidder token, and starts an asynchronous bid
 * request. Its callback reads the static field only when the response arrives, so a later call for
 * the same format replaces the listener that earlier pending bids report to. The token cache is
 * filled on a background thread by refreshBidderToken through updateToken. initialize and
 * isBiddingSupported set up the kit and check that it is present.
 */
package com.almedex.fadskit.sdk.ads.facebook;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.ads.CheckThatClassExists;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.SafeCallFunction;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Only static members and a private constructor, so all state here is shared by every caller in
 * the process.
 */
public final class FacebookBidding {

    /**
     * Holds the bidder token that every builder below reads. It starts null and is written from
     * the background task in updateToken. A bidder built before the first refresh finishes
     * therefore gets null.
     */
    public static AtomicReference<String> tokenReference = new AtomicReference<>(null);
    /**
     * Read inside the banner bid callbacks at response time, not when the bid was requested. A
     * pending request reports to whatever listener is stored here when its answer comes back.
     */
    @Nullable
    private static FadsCustomEventBanner.CustomEventBannerListener
            customEventBannerListener = null;
    @Nullable
    private static FadsCustomEventInterstitial.FadsCustomEventInterstitialListener
            customEventInterstitialListener = null;
    @Nullable
    private static FadsRewardedVideoListener rewardedVideoListener = null;

    private FacebookBidding() {
        super();
    }

    /**
     * Collects the bid response into a string map plus the raw bid object, and hands both to the
     * banner listener as a BiddingDataModel. liid_network is not used by the bidder; it is only
     * copied into the map as a string. If building the bidder or starting the request throws, the
     * error is logged and swallowed, and the listener gets no onBiddingError.
     */
    public static void createFbBidderBanner(@NonNull FadsCustomEventBanner.CustomEventBannerListener customEventBannerListener,
                                            @NonNull FacebookAdBidFormat bidFormat,
                                            @NonNull String appId,
                                            @NonNull String placementId,
                                            int liid_network,
                                            boolean isTestMode) {

        try {
            // The listener is stored before the request starts so the callback can find it. This
            // overwrites the listener of any banner request still pending.
            setCustomEventBannerListener(customEventBannerListener);
            // The token is read once, here. A token refreshed after this line does not reach this
            // bidder.
            BidderWithNotifier fbBidder = new FacebookBidder.Builder(
                    appId,
                    placementId,
                    bidFormat,
                    tokenReference.get()
            )
                    .setTestMode(isTestMode)
                    .buildWithNotifier();
            LogManager.Companion.log(LogMessages.BIDDING_TRY_TO_LOAD_BID.getText(),
                    "facebook", bidFormat);
            fbBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
                @Override
                public void handleBidResponse(@NonNull BidWithNotification bidWithNotification) {
                    // An exception while building the map or inside onBiddingLoaded is only
                    // logged, never forwarded to the listener.
                    try {
                        // A null listener at response time, for example after
                        // setCustomEventBannerListener(null), drops the bid silently.
                        if (FacebookBidding.customEventBannerListener != null) {
                            final HashMap<String, String> bidData = new HashMap<>();
                            bidData.put("appId", appId);
                            bidData.put("placementId", bidWithNotification.getPlacementId());
                            // Stored as the decimal string of the converted price from
                            // getFormattedBidPrice, not the raw value the kit returns.
                            bidData.put("bid_price", String.valueOf(getFormattedBidPrice(bidWithNotification)));
                            bidData.put("bid_name", bidWithNotification.getBidderName());
                            bidData.put("bid_currency", bidWithNotification.getCurrency());
                            bidData.put("bid_data_model", bidWithNotification.getPayload());
                            bidData.put("liid_network", String.valueOf(liid_network));

                            // The third constructor argument is null, and the AtomicBoolean is
                            // new, so it starts false.
                            FacebookBidding.customEventBannerListener.onBiddingLoaded(
                                    new BiddingDataModel(
                                            bidData,
                                            bidWithNotification,
                                            null,
                                            new AtomicBoolean()
                                    )
                            );
                        }
                    } catch (Throwable e) {
                        LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(),
                                e.getLocalizedMessage(), bidFormat);

                    }

                    // Runs after the try block whether the listener was notified, was null, or
                    // threw, so this log line alone does not show that the listener received the
                    // bid.
                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_OK.getText(), bidFormat);
                }

                @Override
                public void handleBidResponseFailure(String message) {
                    if (FacebookBidding.customEventBannerListener != null) {
                        FacebookBidding.customEventBannerListener.onBiddingError(
                                LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR,
                                message
                        );
                    }
                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(), message, bidFormat);
                }
            });
        } catch (Throwable e) {
            // Setup failures are logged without the bid format, unlike the response logs.
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(),
                    e.getLocalizedMessage());
        }
    }


    /**
     * Follows the same steps as createFbBidderBanner, but reports through the interstitial
     * listener field. A new call replaces the listener of any pending interstitial request.
     */
    public static void createFbBidderInter(@NonNull FadsCustomEventInterstitial.FadsCustomEventInterstitialListener customEventInterstitialListener,
                                           @NonNull FacebookAdBidFormat bidFormat,
                                           @NonNull String appId,
                                           @NonNull String placementId,
                                           int liid_network,
                                           boolean isTestMode) {


        try {
            // Stored first so the response callback below can find it. Any earlier pending
            // interstitial bid will now report here.
            setCustomEventInterstitialListener(customEventInterstitialListener);
            BidderWithNotifier fbBidder = new FacebookBidder.Builder(
                    appId,
                    placementId,
                    bidFormat,
                    tokenReference.get()
            )
                    .setTestMode(isTestMode)
                    .buildWithNotifier();

            LogManager.Companion.log(LogMessages.BIDDING_TRY_TO_LOAD_BID.getText(), "facebook", bidFormat);

            fbBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
                @Override
                public void handleBidResponse(@NonNull BidWithNotification bidWithNotification) {
                    try {
                        // Checked at response time, so clearing the interstitial listener before
                        // the answer arrives drops the bid.
                        if (FacebookBidding.customEventInterstitialListener != null) {
                            final HashMap<String, String> bidData = new HashMap<>();
                            bidData.put("appId", appId);
                            bidData.put("placementId", bidWithNotification.getPlacementId());
                            bidData.put("bid_price", String.valueOf(getFormattedBidPrice(bidWithNotification)));
                            bidData.put("bid_name", bidWithNotification.getBidderName());
                            bidData.put("bid_currency", bidWithNotification.getCurrency());
                            bidData.put("bid_data_model", bidWithNotification.getPayload());
                            bidData.put("liid_network", String.valueOf(liid_network));

                            FacebookBidding.customEventInterstitialListener.onBiddingLoaded(
                                    new BiddingDataModel(
                                            bidData,
                                            bidWithNotification,
                                            null,
                                            new AtomicBoolean()
                                    )
                            );
                        }
                    } catch (Throwable e) {
                        // Only logged, not sent to the listener. The OK log below still runs
                        // afterwards.
                        LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(),
                                e.getLocalizedMessage(), bidFormat);
                    }

                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_OK.getText(), bidFormat);
                }

                @Override
                public void handleBidResponseFailure(String message) {
                    if (FacebookBidding.customEventInterstitialListener != null) {
                        FacebookBidding.customEventInterstitialListener.onBiddingError(
                                LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR,
                                message
                        );
                    }

                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(), message, bidFormat);
                }
            });
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(),
                    e.getLocalizedMessage());
        }
    }


    /**
     * Follows the same steps as the banner and interstitial methods, but reports through the
     * rewarded video listener field, with the same overwrite rule for pending requests.
     */
    public static void createFbBidderReward(@NonNull FadsRewardedVideoListener rewardedVideoListener,
                                            @NonNull FacebookAdBidFormat bidFormat,
                                            @NonNull String appId,
                                            @NonNull String placementId,
                                            int liid_network,
                                            boolean isTestMode) {

        try {
            // Set before the bidder is built, so even a bidder that fails to build leaves this
            // listener in place.
            setRewardedVideoListener(rewardedVideoListener);

            BidderWithNotifier fbBidder = new FacebookBidder.Builder(
                    appId,
                    placementId,
                    bidFormat,
                    tokenReference.get()
            )
                    .setTestMode(isTestMode)
                    .buildWithNotifier();
            LogManager.Companion.log(LogMessages.BIDDING_TRY_TO_LOAD_BID.getText(), "facebook", bidFormat);
            fbBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
                @Override
                public void handleBidResponse(@NonNull BidWithNotification bidWithNotification) {
                    try {
                        // Checked at response time; a null listener means the bid is discarded
                        // with only the OK log written.
                        if (FacebookBidding.rewardedVideoListener != null) {
                            final HashMap<String, String> bidData = new HashMap<>();
                            bidData.put("appId", appId);
                            bidData.put("placementId", bidWithNotification.getPlacementId());
                            bidData.put("bid_price", String.valueOf(getFormattedBidPrice(bidWithNotification)));
                            bidData.put("bid_name", bidWithNotification.getBidderName());
                            bidData.put("bid_currency", bidWithNotification.getCurrency());
                            bidData.put("bid_data_model", bidWithNotification.getPayload());
                            bidData.put("liid_network", String.valueOf(liid_network));

                            FacebookBidding.rewardedVideoListener.onBiddingLoaded(
                                    new BiddingDataModel(
                                            bidData,
                                            bidWithNotification,
                                            null,
                                            new AtomicBoolean()
                                    )
                            );
                        }
                    } catch (Throwable e) {
                        LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(),
                                e.getLocalizedMessage(), bidFormat);
                    }

                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_OK.getText(), bidFormat);

                }

                @Override
                public void handleBidResponseFailure(String message) {
                    // The failure path has no try block, so an exception thrown by the listener is
                    // not caught here.
                    if (FacebookBidding.rewardedVideoListener != null) {
                        FacebookBidding.rewardedVideoListener.onBiddingError(
                                LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR,
                                message
                        );
                    }

                    LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_RESPONSE_BIDDER_ERROR.getText(), message, bidFormat);
                }
            });
        } catch (Throwable e) {
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(),
                    e.getLocalizedMessage());
        }
    }


    /**
     * Divides the kit's price by 100 and then by 1000. For example, a price of 250 gives 2.5 and
     * then 0.0025. Declaring it synchronized takes the FacebookBidding class lock, although the
     * method reads nothing but its argument.
     */
    synchronized static double getFormattedBidPrice(@NonNull BidWithNotification bidWithNotification) {
        return bidWithNotification.getPrice() / 100.0 / 1000.0;
    }


    /**
     * Initializes the kit only while it has no app context yet, so repeated calls after a
     * successful init do nothing. Exceptions are logged with the flag false; Errors are not caught
     * and reach the caller.
     */
    public static void initialize(@NonNull Context context) {
        try {
            if (BiddingKit.getAppContext() == null) {
                BiddingKit.init(context);
            }

        } catch (Exception e) {
            LogManager.Companion.log(
                    LogMessages.BIDDING_FACEBOOK_INITIALIZE.getText(),
                    false
            );
        }
    }

    /**
     * Returns true only when checkThatClassExists returns without throwing. A
     * NoClassDefFoundError, which occurs when the kit's classes are absent at run time, is logged
     * with true. Any other Exception is logged with false. Other Errors propagate.
     */
    public static boolean isBiddingSupported() {
        boolean isSupported = false;
        try {
            // Referencing BiddingKit.class is itself what can raise NoClassDefFoundError when the
            // library is missing, before checkThatClassExists is even reached.
            CheckThatClassExists.checkThatClassExists(BiddingKit.class.getCanonicalName());
            isSupported = true;
        } catch (NoClassDefFoundError e) {
            LogManager.Companion.log(
                    LogMessages.BIDDING_FACEBOOK_IS_SUPPORTED.getText(),
                    true
            );
        } catch (Exception e) {
            LogManager.Companion.log(
                    LogMessages.BIDDING_FACEBOOK_IS_SUPPORTED.getText(),
                    false
            );
        }
        return isSupported;
    }


    /**
     * With no cached token, the caller's listener is held until the background fetch ends. With a
     * cached token, the listener runs at once on the calling thread and a refresh for later
     * bidders starts in the background. If the service locator is null, updateToken schedules
     * nothing, so in the empty-token branch the listener is never called.
     */
    static void refreshBidderToken(Context context,
                                   SafeCallFunction onTokenUpdateListener) {
        // TextUtils.isEmpty is true for both null and the empty string, so either counts as no
        // token.
        if (TextUtils.isEmpty(tokenReference.get())) {
            updateToken(context, onTokenUpdateListener);
        } else {
            // Passing null here keeps the refresh from running the listener a second time.
            updateToken(context, null);
            if (onTokenUpdateListener != null) {
                onTokenUpdateListener.run();
            }
        }
    }

    /**
     * Accepts null, which clears the field; banner responses that arrive afterwards are then
     * ignored.
     */
    public static void setCustomEventBannerListener(
            @Nullable FadsCustomEventBanner.CustomEventBannerListener customEventBannerListener) {
        FacebookBidding.customEventBannerListener = customEventBannerListener;
    }

    /**
     * Accepts null, which makes pending interstitial responses get dropped when they arrive.
     */
    public static void setCustomEventInterstitialListener(
            @Nullable FadsCustomEventInterstitial.FadsCustomEventInterstitialListener
                    customEventInterstitialListener) {
        FacebookBidding.customEventInterstitialListener = customEventInterstitialListener;
    }

    /**
     * Accepts null, which makes pending rewarded responses get dropped when they arrive.
     */
    public static void setRewardedVideoListener(@Nullable FadsRewardedVideoListener rewardedVideoListener) {
        FacebookBidding.rewardedVideoListener = rewardedVideoListener;
    }

    /**
     * Schedules the token fetch on the service locator's background executor so that
     * BidderTokenProvider.getBidderToken runs off the calling thread. The listener, if given, runs
     * on that background thread.
     */
    private static void updateToken(Context context,
                                    @Nullable SafeCallFunction onTokenUpdateListener) {
        final FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (locator != null) {
            locator.taskExecutor().runOnBackgroundThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    try {
                        final String token = BidderTokenProvider.getBidderToken(context);
                        tokenReference.set(token);
                        // A null token still overwrites the cached value, and the listener runs
                        // either way, so refreshBidderToken's caller is never left waiting.
                        if (onTokenUpdateListener != null) {
                            onTokenUpdateListener.run();
                        }
                    } catch (Throwable e) {
                        // On failure the cached token keeps its old value, and the listener still
                        // runs before the error is logged, so a caller waiting on it can proceed
                        // with whatever token is cached.
                        if (onTokenUpdateListener != null) {
                            onTokenUpdateListener.run();
                        }
                        LogManager.Companion.log("refreshBidderToken cancel error FB %s",
                                e.getLocalizedMessage());
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }
}
