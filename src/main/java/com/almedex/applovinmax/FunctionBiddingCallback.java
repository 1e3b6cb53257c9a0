/*
 * Receives a bidding result string and cached data, either possibly null.
 */
package com.almedex.applovinmax;

@FunctionalInterface
public interface FunctionBiddingCallback {
    void invoke(String result, Object cacheData);
}
