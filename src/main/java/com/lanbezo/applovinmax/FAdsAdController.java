/*
 * Declares controls for one ad: enabling, loading, bidding and showing, plus queries for loaded
 * and ready status.
 */
package com.lanbezo.applovinmax;

public interface FAdsAdController {

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void load();

    void setBidding(boolean bid);

    boolean isLoaded();

    void show();

    boolean isReady();

}
