package com.lanbezo.applovinmax;

/**
 * Declares a callback that receives one value of any type.
 */
public interface ResultCallback {
    void onResult( Object value);
}
