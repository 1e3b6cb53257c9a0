// Stand-in for BidMachine's ad request: a request answers on a later main-looper turn with an
// auction result whose price is system property bidmachine.price (default 0.01).
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public abstract class AdRequest<SelfType extends AdRequest<SelfType>> {
    public interface AdRequestListener<RequestType> {
        void onRequestSuccess(RequestType request, AuctionResult result);

        void onRequestFailed(RequestType request, BMError error);

        void onRequestExpired(RequestType request);
    }

    private AdRequestListener<SelfType> listener;
    private AuctionResult auctionResult;

    protected void setListener(AdRequestListener<SelfType> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void request(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No auction runs here: BidMachine requests can fail or expire, but this one always
            // succeeds at the price in system property bidmachine.price.
            auctionResult = new AuctionResult(Double.parseDouble(System.getProperty("bidmachine.price", "0.01")));
            if (listener != null) listener.onRequestSuccess((SelfType) this, auctionResult);
        });
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }
}
