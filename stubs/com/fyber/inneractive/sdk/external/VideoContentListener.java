// Stand-in for Fyber's video content events (the Fyber SDK can't be had here).
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalSeconds, int position);
    void onCompleted();
    void onPlayerError();
}
