// Stand-in for BidMachine's AdMob adapter helper: puts the auction's price into the AdMob request.
package com.google.ads.mediation.bidmachine;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public class BidMachineUtils {
    public static void appendRequest(AdRequest.Builder builder, io.bidmachine.AdRequest<?> request) {
        Bundle bundle = new Bundle();
        if (request.getAuctionResult() != null) bundle.putDouble("bm_pf", request.getAuctionResult().getPrice());
        builder.addNetworkExtrasBundle(BidMachineUtils.class, bundle);
    }
}
