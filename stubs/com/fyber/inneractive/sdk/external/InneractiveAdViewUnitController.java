// Stand-in for Fyber's banner unit controller (the Fyber SDK can't be had here): the bound container
// gets the ad's view, which reports its impression once attached.
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController<InneractiveAdViewEventsListenerWithImpressionData> {
    public void bindView(ViewGroup container) {
        container.addView(new View(container.getContext()) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (eventsListener != null) {
                    eventsListener.onAdImpression(spot);
                    eventsListener.onAdImpression(spot, new ImpressionData());
                }
            }
        });
    }
}
