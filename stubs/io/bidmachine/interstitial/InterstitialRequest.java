// Stand-in for BidMachine's interstitial request and its builder.
package io.bidmachine.interstitial;

import io.bidmachine.AdContentType;
import io.bidmachine.AdRequest;
import io.bidmachine.PriceFloorParams;

public class InterstitialRequest extends AdRequest<InterstitialRequest> {
    public interface AdRequestListener extends AdRequest.AdRequestListener<InterstitialRequest> {
    }

    final String placementId;
    final PriceFloorParams priceFloorParams;

    private InterstitialRequest(String placementId, PriceFloorParams priceFloorParams) {
        this.placementId = placementId;
        this.priceFloorParams = priceFloorParams;
    }

    public static class Builder {
        private String placementId;
        private PriceFloorParams priceFloorParams;
        private AdRequestListener listener;

        public Builder setPlacementId(String placementId) { this.placementId = placementId; return this; }
        public Builder setPriceFloorParams(PriceFloorParams params) { this.priceFloorParams = params; return this; }
        /**
         * The content type is dropped in this stub, while BidMachine uses it to limit the request
         * to static or video creatives.
         */
        public Builder setAdContentType(AdContentType type) { return this; }
        public Builder setListener(AdRequestListener listener) { this.listener = listener; return this; }

        public InterstitialRequest build() {
            InterstitialRequest request = new InterstitialRequest(placementId, priceFloorParams);
            request.setListener(listener);
            return request;
        }
    }
}
