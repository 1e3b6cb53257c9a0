// Stand-in for BidMachine's InterstitialRequest.
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;

public class InterstitialRequest extends AdRequest<InterstitialRequest> {
    public interface AdRequestListener extends AdRequest.AdRequestListener<InterstitialRequest> {
    }

    public static class Builder {
        private final InterstitialRequest request = new InterstitialRequest();

        public Builder setListener(AdRequestListener listener) {
            request.setListener(listener);
            return this;
        }

        public InterstitialRequest build() {
            return request;
        }
    }
}
