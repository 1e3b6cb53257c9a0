// Stand-in for the Prebid SDK's Signals (the Prebid SDK can't be had here): the creative APIs, video
// playback methods and protocols an ad unit supports.
package com.almedex.prebidsdk;

public class Signals {
    public enum Api {
        VPAID_1, VPAID_2, MRAID_1, ORMMA, MRAID_2, MRAID_3, OMID_1
    }

    public enum PlaybackMethod {
        AutoPlaySoundOff
    }

    public enum Protocols {
        VAST_1_0, VAST_2_0, VAST_2_0_Wrapper
    }
}
