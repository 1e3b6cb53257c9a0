// Stand-in for the Prebid SDK's settings: keeps what it is given (the stand-in's ad units ask no
// server).
package com.almedex.prebidsdk;

import android.content.Context;

import org.prebid.mobile.Host;

import java.util.List;

public class PrebidMobile {
    private static Context applicationContext;
    private static boolean shareGeoLocation;
    private static Host prebidServerHost;
    private static List<ExternalUserId> externalUserIds;
    private static String prebidServerAccountId;
    private static boolean pbsDebug;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setShareGeoLocation(boolean share) {
        shareGeoLocation = share;
    }

    /**
     * Settings are only stored in this stub, while the Prebid SDK uses them when it asks its
     * server for bids.
     */
    public static void setPrebidServerHost(Host host) {
        prebidServerHost = host;
    }

    public static void setExternalUserIds(List<ExternalUserId> ids) {
        externalUserIds = ids;
    }

    public static void setPrebidServerAccountId(String accountId) {
        prebidServerAccountId = accountId;
    }

    public static void setPbsDebug(boolean debug) {
        pbsDebug = debug;
    }
}
