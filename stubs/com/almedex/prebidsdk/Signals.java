// Stand-in for the Prebid SDK's Signals (the Prebid SDK can't be had here): the creative APIs a
// banner supports.
package com.almedex.prebidsdk;

public class Signals {
    public enum Api {
        VPAID_1, VPAID_2, MRAID_1, ORMMA, MRAID_2, MRAID_3, OMID_1
    }
}
