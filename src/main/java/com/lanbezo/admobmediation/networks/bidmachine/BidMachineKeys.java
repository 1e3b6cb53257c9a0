/*
 * Exposes three public strings: a seller ID key, a test-flag key and a network name.
 */
package com.lanbezo.admobmediation.networks.bidmachine;

import org.jetbrains.annotations.NotNull;

public final class BidMachineKeys {

    @NotNull
    public static final String SELLER_ID = "sellerId";

    @NotNull
    public static final String IS_TEST = "isTest";

    @NotNull
    public static final String NETWORK_NAME = "bidmachine";
}
