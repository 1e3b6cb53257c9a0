// Stand-in for Meta Audience Network's load configuration of an ad: its listener and the winning
// bid's payload, if any.
package com.facebook.ads;

public class AdLoadConfigBuilder<B extends AdLoadConfigBuilder<B>> {
    AdListener listener;
    String bid;

    @SuppressWarnings("unchecked")
    public B withAdListener(AdListener listener) {
        this.listener = listener;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B withBid(String bid) {
        this.bid = bid;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B build() {
        return (B) this;
    }
}
