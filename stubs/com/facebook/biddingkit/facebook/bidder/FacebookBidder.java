// Stand-in for Facebook Bidding Kit's Audience Network bidder (the kit can't be had here): a bid
// answers on a later main-looper turn at system property facebook.bid.price (cents per thousand
// impressions, default 300); it fails while Bidding Kit is not initialized or without a bidder token.
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

/**
 * Makes bids locally from the builder's fields, and the payload is just those fields joined with
 * slashes.
 */
public class FacebookBidder implements BidderWithNotifier {
    public static class Builder {
        private final String appId;
        private final String placementId;
        private final FacebookAdBidFormat format;
        private final String token;
        /**
         * Stored but never read, so test mode changes nothing in this stub.
         */
        private boolean testMode;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String token) {
            this.appId = appId;
            this.placementId = placementId;
            this.format = format;
            this.token = token;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public BidderWithNotifier buildWithNotifier() {
            return new FacebookBidder(this);
        }
    }

    private final Builder request;

    private FacebookBidder(Builder request) {
        this.request = request;
    }

    @Override
    public void retrieveBidWithNotificationCompleted(BidResponseCallback callback) {
        // Both checks run on the later turn, so Bidding Kit can still be initialized after this
        // call.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (BiddingKit.getAppContext() == null) {
                callback.handleBidResponseFailure("Bidding Kit is not initialized");
            } else if (TextUtils.isEmpty(request.token)) {
                callback.handleBidResponseFailure("no bidder token");
            } else {
                callback.handleBidResponse(bid(Double.parseDouble(System.getProperty("facebook.bid.price", "300"))));
            }
        });
    }

    private BidWithNotification bid(double price) {
        return new BidWithNotification() {
            @Override
            public String getPlacementId() {
                return request.placementId;
            }

            @Override
            public double getPrice() {
                return price;
            }

            @Override
            public String getBidderName() {
                return "FACEBOOK_BIDDER";
            }

            @Override
            public String getCurrency() {
                return "USD";
            }

            @Override
            public String getPayload() {
                return request.appId + "/" + request.placementId + "/" + request.format + "/" + price;
            }

            @Override
            public void notifyWin() {
                // Win and loss only write a log line; nothing is sent anywhere.
                Log.d("BiddingKit", "win " + getPayload());
            }

            @Override
            public void notifyLoss() {
                Log.d("BiddingKit", "loss " + getPayload());
            }
        };
    }
}
