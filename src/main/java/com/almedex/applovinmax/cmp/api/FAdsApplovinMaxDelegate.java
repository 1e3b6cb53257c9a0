/*
 * Interface with one no-argument callback method, for use as a listener.
 */
package com.almedex.applovinmax.cmp.api;

public interface FAdsApplovinMaxDelegate {
    void FAdsApplovinMaxSdkInitialized();
}
