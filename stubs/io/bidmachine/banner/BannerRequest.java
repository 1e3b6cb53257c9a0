// Stand-in for BidMachine's BannerRequest.
package io.bidmachine.banner;

import io.bidmachine.AdRequest;

public class BannerRequest extends AdRequest<BannerRequest> {
    public interface AdRequestListener extends AdRequest.AdRequestListener<BannerRequest> {
    }

    private BannerSize size;

    public static class Builder {
        private final BannerRequest request = new BannerRequest();

        public Builder setSize(BannerSize size) {
            // The size is never read in this stub, while BidMachine requests a banner of this
            // size.
            request.size = size;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            request.setListener(listener);
            return this;
        }

        public BannerRequest build() {
            return request;
        }
    }
}
