// Stand-in for the Prebid SDK's video ad unit (see AdUnit): keeps the video parameters it is given.
package com.almedex.prebidsdk;

import java.util.List;

public class VideoBaseAdUnit extends AdUnit {
    Parameters parameters;

    VideoBaseAdUnit(String configId) {
        super(configId);
    }

    /**
     * This stub only keeps the parameters, while the Prebid SDK sends them with its bid request.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public static class Parameters {
        List<String> mimes;
        List<Signals.PlaybackMethod> playbackMethod;
        List<Signals.Protocols> protocols;
        List<Signals.Api> api;

        public void setMimes(List<String> mimes) {
            this.mimes = mimes;
        }

        public void setPlaybackMethod(List<Signals.PlaybackMethod> playbackMethod) {
            this.playbackMethod = playbackMethod;
        }

        public void setProtocols(List<Signals.Protocols> protocols) {
            this.protocols = protocols;
        }

        public void setApi(List<Signals.Api> api) {
            this.api = api;
        }
    }
}
