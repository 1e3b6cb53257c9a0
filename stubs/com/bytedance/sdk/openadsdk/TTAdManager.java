// Stand-in for Pangle's ad manager: makes ad loaders; the stand-in takes part in no auction, so it
// has no bidding token.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public String getBiddingToken() {
        return null;
    }
}
