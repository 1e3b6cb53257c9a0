// Stand-in for BidMachine's interstitial: a load wins at the request's highest floor on a later main-looper turn (empty floors fail; a request without floors wins at system property bidmachine.price, default 0.01); a show reports impression then close.
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.bidmachine.AuctionResult;
import io.bidmachine.utils.BMError;
import java.util.Collections;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;
    private AuctionResult auctionResult;

    public InterstitialAd(Context context) { }

    public void setListener(InterstitialListener listener) { this.listener = listener; }
    public AuctionResult getAuctionResult() { return auctionResult; }
    public boolean canShow() { return auctionResult != null; }
    public boolean isLoaded() { return auctionResult != null; }
    /**
     * This is always false in this stub, whereas BidMachine ads expire after a time limit.
     */
    public boolean isExpired() { return false; }

    public void load(InterstitialRequest request) {
        handler.post(() -> {
            if (listener == null) return;
            if (request.priceFloorParams == null) {
                auctionResult = new AuctionResult(Double.parseDouble(System.getProperty("bidmachine.price", "0.01")));
                listener.onAdLoaded(this);
                return;
            }
            if (request.priceFloorParams.getPriceFloors().isEmpty()) {
                listener.onAdLoadFailed(this, new BMError("No fill"));
                return;
            }
            auctionResult = new AuctionResult(Collections.max(request.priceFloorParams.getPriceFloors()));
            listener.onAdLoaded(this);
        });
    }

    public void show() {
        if (listener == null) return;
        if (auctionResult == null) {
            listener.onAdShowFailed(this, new BMError("Not loaded"));
            return;
        }
        // Nothing is displayed here: the impression fires at once and close follows on the next
        // turn, whereas BidMachine opens a full-screen ad that the user closes.
        listener.onAdImpression(this);
        handler.post(() -> { if (listener != null) listener.onAdClosed(this, true); });
    }

    public void destroy() {
        listener = null;
        auctionResult = null;
    }
}
