// Stand-in for BidMachine's interstitial request and its builder.
package io.bidmachine.interstitial;

import io.bidmachine.AdContentType;
import io.bidmachine.PriceFloorParams;

public class InterstitialRequest {
    final String placementId;
    final PriceFloorParams priceFloorParams;

    private InterstitialRequest(String placementId, PriceFloorParams priceFloorParams) {
        this.placementId = placementId;
        this.priceFloorParams = priceFloorParams;
    }

    public static class Builder {
        private String placementId;
        private PriceFloorParams priceFloorParams;

        public Builder setPlacementId(String placementId) { this.placementId = placementId; return this; }
        public Builder setPriceFloorParams(PriceFloorParams params) { this.priceFloorParams = params; return this; }
        public Builder setAdContentType(AdContentType type) { return this; }
        public InterstitialRequest build() { return new InterstitialRequest(placementId, priceFloorParams); }
    }
}
