// Stand-in for Fyber's unit controllers' base (the Fyber SDK can't be had here): the events
// listener of a spot's ad.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController<L> {
    public static class AdDisplayError extends Exception {
    }

    InneractiveAdSpot spot;
    L eventsListener;

    public void setEventsListener(L listener) { eventsListener = listener; }
}
