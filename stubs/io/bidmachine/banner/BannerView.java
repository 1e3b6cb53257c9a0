// Stand-in for BidMachine's banner view: a load wins on a later main-looper turn at system property
// bidmachine.price (default 0.01); once attached to a window it reports shown and impression.
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import io.bidmachine.AuctionResult;

public class BannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;
    private AuctionResult auctionResult;

    public BannerView(Context context) {
        super(context);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public void load(BannerRequest request) {
        handler.post(() -> {
            auctionResult = new AuctionResult(Double.parseDouble(System.getProperty("bidmachine.price", "0.01")));
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public void destroy() {
        listener = null;
        auctionResult = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && auctionResult != null) {
            listener.onAdShown(this);
            listener.onAdImpression(this);
        }
    }
}
