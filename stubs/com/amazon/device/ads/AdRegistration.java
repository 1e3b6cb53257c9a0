// Stand-in for Amazon Publisher Services' AdRegistration: keeps the app key, settings and slot groups.
package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdRegistration {
    private static final AdRegistration INSTANCE = new AdRegistration();
    private static final List<SlotGroup> slotGroups = new ArrayList<>();
    private static String appKey;
    private static boolean logging;
    private static boolean testing;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;

    public static AdRegistration getInstance(String key, Context context) {
        appKey = key;
        return INSTANCE;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void addSlotGroup(SlotGroup group) {
        slotGroups.add(group);
    }

    public static class SlotGroup {
        private final String name;
        private final List<DTBAdSize> slots = new ArrayList<>();

        public SlotGroup(String name) {
            this.name = name;
        }

        public void addSlot(DTBAdSize size) {
            slots.add(size);
        }
    }
}
