// Stand-in for Facebook Bidding Kit's bid with win/loss notification (the kit can't be had here).
package com.facebook.biddingkit.gen;

public interface BidWithNotification {
    void notifyLoss();
}
