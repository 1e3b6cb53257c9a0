// Stand-in for PubMatic's AdMob adapter (its version).
package com.google.ads.mediation.openwrap;

import com.google.android.gms.ads.VersionInfo;

public class AdMobOpenWrapAdapter {
    public VersionInfo getVersionInfo() {
        return new VersionInfo(0, 0, 0);
    }
}
