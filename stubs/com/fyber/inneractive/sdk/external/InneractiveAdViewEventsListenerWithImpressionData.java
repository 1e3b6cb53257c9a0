// Stand-in for Fyber's banner events (the Fyber SDK can't be had here).
package com.fyber.inneractive.sdk.external;

/**
 * InneractiveAdViewUnitController calls both impression overloads, in order, when its view is
 * attached.
 */
public interface InneractiveAdViewEventsListenerWithImpressionData {
    void onAdImpression(InneractiveAdSpot spot);
    void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);
    void onAdClicked(InneractiveAdSpot spot);
    void onAdWillOpenExternalApp(InneractiveAdSpot spot);
    void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);
    void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
    void onAdExpanded(InneractiveAdSpot spot);
    void onAdResized(InneractiveAdSpot spot);
    void onAdCollapsed(InneractiveAdSpot spot);
}
