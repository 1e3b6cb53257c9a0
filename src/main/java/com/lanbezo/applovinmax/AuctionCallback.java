/*
 * Declares a callback that receives a String key and a value of any type.
 */
package com.lanbezo.applovinmax;

public interface AuctionCallback {
    void onResult(String key, Object value);
}
