// Stand-in for MoPub's MoPub entry class (the MoPub SDK can't be had here): initialization ends on a
// later main-looper turn (an empty ad unit id never ends it), and then the consent manager exists.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, final SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(configuration.adUnitId)) {
                    Log.w("MoPub", "initializeSdk: no ad unit id");
                    return;
                }
                Log.d("MoPub", "initialized, adapters " + configuration.additionalNetworks + " " + configuration.mediatedNetworkConfigurations);
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
