// Stand-in for Fyber's ad request (the Fyber SDK can't be had here).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    final String spotId;

    public InneractiveAdRequest(String spotId) { this.spotId = spotId; }
}
