// Stand-in for MoPub's AdViewController (the MoPub SDK can't be had here): holds the last answer
// of a view's ad requests.
package com.mopub.mobileads;

import com.mopub.network.AdResponse;

public class AdViewController {
    AdResponse adResponse;

    public AdResponse getAdResponse() {
        return adResponse;
    }
}
