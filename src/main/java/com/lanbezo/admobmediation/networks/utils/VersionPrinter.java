package com.lanbezo.admobmediation.networks.utils;

/**
 * Prints the version of a network.
 */
public interface VersionPrinter {

    /** Prints version. */
    void print();
}
