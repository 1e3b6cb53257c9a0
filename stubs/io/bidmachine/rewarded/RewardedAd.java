// Stand-in for BidMachine's rewarded ad: a load wins on a later main-looper turn at system property
// bidmachine.price (default 0.01); a show reports shown, impression and the reward, then close.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.AuctionResult;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedListener listener;
    private AuctionResult auctionResult;
    private boolean shown;

    public RewardedAd(Context context) {
    }

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public boolean isLoaded() {
        return auctionResult != null;
    }

    public boolean canShow() {
        return auctionResult != null && !shown;
    }

    public void load(RewardedRequest request) {
        handler.post(() -> {
            auctionResult = new AuctionResult(Double.parseDouble(System.getProperty("bidmachine.price", "0.01")));
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public void show() {
        RewardedListener showing = listener;
        if (showing == null || !canShow()) return;
        // No ad is displayed here: BidMachine shows a full-screen ad, but this stub queues
        // impression, reward and close, always finished, with no user input.
        shown = true;
        showing.onAdShown(this);
        handler.post(() -> showing.onAdImpression(this));
        handler.post(() -> showing.onAdRewarded(this));
        handler.post(() -> showing.onAdClosed(this, true));
    }

    public void destroy() {
        listener = null;
        auctionResult = null;
    }
}
