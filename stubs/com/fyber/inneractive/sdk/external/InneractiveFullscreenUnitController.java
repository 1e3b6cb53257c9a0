// Stand-in for Fyber's full-screen unit controller (the Fyber SDK can't be had here): a show reports
// the impression, plays the video content, then reports dismissed.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

import com.fyber.inneractive.sdk.flow.x;

public class InneractiveFullscreenUnitController extends InneractiveUnitController<InneractiveFullscreenAdEventsListenerWithImpressionData> {
    private x<?> contentController;

    public void addContentController(x<?> controller) { contentController = controller; }

    public void show(Activity activity) {
        InneractiveAdSpot.MAIN.post(() -> {
            if (eventsListener == null) {
                return;
            }
            eventsListener.onAdImpression(spot);
            eventsListener.onAdImpression(spot, new ImpressionData());
            if (contentController instanceof InneractiveFullscreenVideoContentController) {
                ((InneractiveFullscreenVideoContentController) contentController).play();
            }
            eventsListener.onAdDismissed(spot);
        });
    }
}
