// Stand-in for BidMachine's SDK entry (io.bidmachine.BidMachine): starts on a later main-looper turn.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {
    private static boolean initialized;

    public interface InitializationCallback extends io.bidmachine.InitializationCallback {
    }

    public static void setLoggingEnabled(boolean enabled) { }
    public static void setTestMode(boolean testMode) { }

    public static void initialize(Context context, String sellerId, io.bidmachine.InitializationCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (callback != null) callback.onInitialized();
        });
    }

    /**
     * These setters are empty in this stub, while BidMachine keeps these consent settings and
     * sends them with its ad requests.
     */
    public static void setSubjectToGDPR(boolean subject) { }
    public static void setConsentConfig(boolean hasConsent, String consentString) { }
    public static boolean isInitialized() { return initialized; }
}
