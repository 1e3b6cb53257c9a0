package com.almedex.fads;

/**
 * Receives a bidder's keywords, or null when it has none.
 */
interface FunctionBiddingCallback {
    void invoke(String keywords);
}
