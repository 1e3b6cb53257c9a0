/*
 * Declares ten ad lifecycle callbacks, from request and load through display, click and hide to
 * revenue, expand and collapse. Each one receives a raw HashMap.
 */
package com.lanbezo.applovinmax;

import java.util.HashMap;

public interface FAdsEventReporter {

    void onAdRequested(HashMap map);

    void onAdLoaded(HashMap map);
    void onAdLoadFailed(HashMap map);

    void onAdDisplayed(HashMap map);

    void onAdDisplayFailed(HashMap map);

    void onAdClicked(HashMap map);

    void onAdHidden(HashMap map);

    void onAdRevenuePaid(HashMap map);

    void onAdExpanded(HashMap map);

    void onAdCollapsed(HashMap map);

}
