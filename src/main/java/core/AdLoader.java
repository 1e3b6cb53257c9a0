/*
 * Declares a single ad-load request whose outcome goes to the given listener.
 */
package core;

import com.lanbezo.applovinmax.FAdsApplovinMaxListener;

public interface AdLoader {
    void loadAd(String adUnitId, String placement, String customData, Double value, FAdsApplovinMaxListener listener);
}
