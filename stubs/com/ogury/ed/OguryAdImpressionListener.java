// Stand-in for Ogury's impression listener.
package com.ogury.ed;

public interface OguryAdImpressionListener {
    void onAdImpression();
}
