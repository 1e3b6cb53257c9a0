/*
 * Starts the Ogury SDK only when an asset key is present, building its configuration from the
 * application context and tagging it with the mediation version as monitoring info. Returns
 * whether start was called.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.content.Context;
import android.text.TextUtils;

import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

class OguryCustomWrapper {

    public static boolean start(Context context, String assetKey) {
        if (!TextUtils.isEmpty(assetKey)) {
            OguryConfiguration configuration = new OguryConfiguration.Builder(
                    context.getApplicationContext(),
                    assetKey)
                    .putMonitoringInfo(
                            "fadskit_mediation_version",
                            "1.8.9")
                    .build();
            Ogury.start(configuration);
            return true;
        }
        return false;
    }
}
