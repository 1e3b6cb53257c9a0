/*
 * Holds one private timeout of 5000, named as milliseconds.
 */
package com.lanbezo.admobmediation.networks.bidmachine;

public final class BidMachineTimeout {
    private static final long TIMEOUT_MS = 5000;
}
