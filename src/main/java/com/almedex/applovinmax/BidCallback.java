/*
 * Single-method callback that receives a bid price string and its bid object.
 */
package com.almedex.applovinmax;

@FunctionalInterface
public interface BidCallback {
    void onResult(String bidPrice, Object bid);
}
