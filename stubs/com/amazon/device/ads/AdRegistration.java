// Stand-in for Amazon Publisher Services' registration (com.amazon.device.ads.AdRegistration): keeps the app key and settings.
package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdRegistration {
    private static String appKey;
    private static boolean logging;
    private static boolean testing;
    private static boolean geoLocation;
    private static final List<SlotGroup> slotGroups = new ArrayList<>();
    private static CMPFlavor cmpFlavor;
    private static ConsentStatus consentStatus;

    public enum CMPFlavor { CMP_NOT_DEFINED }

    public enum ConsentStatus { CONSENT_NOT_DEFINED, EXPLICIT_YES, EXPLICIT_NO }

    /**
     * This stub only keeps the key and returns nothing, unlike APS, whose getInstance returns the
     * registration.
     */
    public static void getInstance(String key, Context context) { appKey = key; }
    public static boolean isInitialized() { return appKey != null; }
    /**
     * These three ignore their argument in this stub, unlike APS, which applies them to its ads.
     */
    public static void setAdNetworkInfo(DTBAdNetworkInfo info) { }
    public static void setMRAIDSupportedVersions(String[] versions) { }
    public static void setMRAIDPolicy(MRAIDPolicy policy) { }
    public static void enableLogging(boolean enable) { logging = enable; }
    public static void enableTesting(boolean enable) { testing = enable; }
    public static void useGeoLocation(boolean enable) { geoLocation = enable; }
    public static boolean isConsentStatusUnknown() { return consentStatus == null || consentStatus == ConsentStatus.CONSENT_NOT_DEFINED; }
    public static void setCMPFlavor(CMPFlavor flavor) { cmpFlavor = flavor; }
    public static void setConsentStatus(ConsentStatus status) { consentStatus = status; }

    public static void addSlotGroup(SlotGroup group) { slotGroups.add(group); }

    /** A named group of slots that a request bundle names. */
    public static class SlotGroup {
        private final String name;
        private final List<DTBAdSize> slots = new ArrayList<>();

        public SlotGroup(String name) { this.name = name; }

        public void addSlot(DTBAdSize size) { slots.add(size); }
    }
}
