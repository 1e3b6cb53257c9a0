// Stand-in for Facebook Bidding Kit's bid with win/loss notification (the kit can't be had here).
package com.facebook.biddingkit.gen;

public interface BidWithNotification {
    String getPlacementId();

    /** The price in cents per thousand impressions. */
    double getPrice();

    String getBidderName();

    String getCurrency();

    String getPayload();

    void notifyWin();

    void notifyLoss();
}
