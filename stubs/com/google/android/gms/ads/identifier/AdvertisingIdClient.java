// Stand-in for Play services' AdvertisingIdClient (Play services can't be had here): the device's
// advertising id is a random UUID kept in the app's preferences; tracking is limited when the
// system property "adid.limit" is true.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        if (context == null) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        SharedPreferences prefs = context.getSharedPreferences("adid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id, Boolean.getBoolean("adid.limit"));
    }

    /** The id here is never a fake debug id. */
    public static boolean getIsAdIdFakeForDebugLogging(Context context) {
        return false;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
