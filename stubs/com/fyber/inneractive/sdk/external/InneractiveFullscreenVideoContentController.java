// Stand-in for Fyber's full-screen video content controller (the Fyber SDK can't be had here): the
// video plays to its end.
package com.fyber.inneractive.sdk.external;

import com.fyber.inneractive.sdk.flow.x;

public class InneractiveFullscreenVideoContentController extends x<VideoContentListener> {
    void play() {
        if (eventsListener != null) {
            eventsListener.onCompleted();
        }
    }
}
