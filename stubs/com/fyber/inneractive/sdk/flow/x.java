// Stand-in for the Fyber SDK's content controllers' base (com.fyber.inneractive.sdk.flow.x, the
// name the SDK's build gives it): its events listener.
package com.fyber.inneractive.sdk.flow;

public class x<L> {
    protected L eventsListener;

    public void setEventsListener(L listener) { eventsListener = listener; }
}
