// Stand-in for BidMachine's RewardedRequest.
package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;

public class RewardedRequest extends AdRequest<RewardedRequest> {
    public interface AdRequestListener extends AdRequest.AdRequestListener<RewardedRequest> {
    }

    public static class Builder {
        private final RewardedRequest request = new RewardedRequest();

        public Builder setListener(AdRequestListener listener) {
            request.setListener(listener);
            return this;
        }

        public RewardedRequest build() {
            return request;
        }
    }
}
