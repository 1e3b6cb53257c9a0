/*
 * Holds the key string for the bidmachine network; never instantiated.
 */
package com.almedex.applovinmax;

final class NetworksKeys {

    static final String NETWORK_BID_MACHINE = "bidmachine";

    private NetworksKeys() {
        //not using
    }
}
