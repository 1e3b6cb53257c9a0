// Stand-in for Facebook Bidding Kit's bidder whose bids notify their win or loss.
package com.facebook.biddingkit.bidders;

public interface BidderWithNotifier {
    void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
