/*
 * Keeps process-wide wrapper settings in static fields, so code running before or after SDK setup
 * can read what the host configured. Every accessor is static synchronized on the class, so any
 * write and any read are serialized against each other. The ad-type and log flags stay null until
 * their setter runs, which lets callers tell "never set" apart from false. clearData returns every
 * field to that unset state, except the two URL fields, which go back to an empty string instead
 * of null.
 */
package com.almedex.fadskit.sdk.initialization;

import android.util.Pair;

import com.almedex.fadskit.sdk.api.FAdsKitConsentDelegate;
import com.almedex.fadskit.sdk.api.FAdsKitListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state; the protected constructor only permits subclassing, and every member is
 * static.
 */
public final class FadsWrapperState {
    /**
     * Each flag setter swaps in a new AtomicBoolean rather than updating the old one, so a
     * reference a caller took earlier keeps the old value.
     */
    @Nullable
    private static AtomicBoolean FAdsKitEnableLogs = null;
    @Nullable
    private static AtomicBoolean FAdsKitBannerEnable = null;
    @Nullable
    private static AtomicBoolean FAdsKitInterstitialEnable = null;
    @Nullable
    private static AtomicBoolean FAdsKitRewardedEnable = null;
    @Nullable
    private static AtomicBoolean FAdsKitSetPad = null;

    @Nullable
    private static volatile FAdsKitListener listener;
    @Nullable
    private static String consentAdUnit;
    @Nullable
    private static volatile FAdsKitConsentDelegate consentDelegate;
    @Nullable
    private static String userId;
    /**
     * Last requested banner visibility paired with its placement; null until
     * fAdsKitBannerSetVisible is called, and null again after clearData.
     */
    @Nullable
    private static volatile Pair<Boolean, String> FAdsKitBannerSetVisible = null;

    /**
     * Start as empty strings rather than null, though the setters accept and store whatever they
     * are given, including null.
     */
    private static volatile String fAdsKitSetURLConfig = new String("");
    private static volatile String fAdsKitSetURLStat = new String("");

    protected FadsWrapperState() {
    }

    /**
     * Resets everything, including the listener and consent delegate, so anything registered
     * before this call must be registered again afterwards.
     */
    public static synchronized void clearData() {
        FAdsKitEnableLogs = null;
        FAdsKitBannerEnable = null;
        FAdsKitInterstitialEnable = null;
        FAdsKitRewardedEnable = null;
        FAdsKitSetPad = null;
        listener = null;
        consentAdUnit = null;
        consentDelegate = null;
        userId = null;
        FAdsKitBannerSetVisible = null;
        fAdsKitSetURLConfig = new String("");
        fAdsKitSetURLStat = new String("");
    }

    /**
     * Each call replaces the previous pair, so only the latest request is kept: calling with
     * (true, "a") and then (false, "b") leaves (false, "b").
     */
    public static synchronized void fAdsKitBannerSetVisible(boolean visible, String placement) {
        FAdsKitBannerSetVisible = new Pair<>(visible, placement);
    }

    public static synchronized void fadsKitSetUserId(@Nullable String userId) {
        FadsWrapperState.userId = userId;
    }

    /**
     * Returns the stored instance itself, so a caller calling set() on it changes the value other
     * readers see, until the next setFAdsKitBannerEnable replaces it.
     */
    @Nullable
    public static synchronized AtomicBoolean getFAdsKitBannerEnable() {
        return FAdsKitBannerEnable;
    }

    @Nullable
    public static synchronized Pair<Boolean, String> getFAdsKitBannerSetVisible() {
        return FAdsKitBannerSetVisible;
    }

    @Nullable
    public static synchronized AtomicBoolean getFAdsKitEnableLogs() {
        return FAdsKitEnableLogs;
    }

    @Nullable
    public static synchronized AtomicBoolean getFAdsKitInterstitialEnable() {
        return FAdsKitInterstitialEnable;
    }

    @Nullable
    public static synchronized AtomicBoolean getFAdsKitRewardedEnable() {
        return FAdsKitRewardedEnable;
    }

    @Nullable
    public static synchronized AtomicBoolean getFAdsKitSetPad() {
        return FAdsKitSetPad;
    }

    @Nullable
    public static synchronized FAdsKitListener getListener() {
        return listener;
    }

    @Nullable
    public static synchronized String readConsentAdUnit() {
        return consentAdUnit;
    }

    @Nullable
    public static synchronized FAdsKitConsentDelegate readFAdsKitConsentDelegate() {
        return consentDelegate;
    }

    @Nullable
    public static synchronized  String readFAdsKitSetURLConfig() {
        return fAdsKitSetURLConfig;
    }

    @Nullable
    public static synchronized  String readFAdsKitSetURLStat() {
        return fAdsKitSetURLStat;
    }

    @Nullable
    public static synchronized String readUserId() {
        return userId;
    }

    public static synchronized void setApConsentAdUnit(String consentAdUnit) {
        FadsWrapperState.consentAdUnit = consentAdUnit;
    }

    public static synchronized void setFAdsKitBannerEnable(boolean isEnable) {
        FAdsKitBannerEnable = new AtomicBoolean(isEnable);
    }

    public static synchronized void setFAdsKitConsentSetDelegate(FAdsKitConsentDelegate consentDelegate) {
        FadsWrapperState.consentDelegate = consentDelegate;
    }

    public static synchronized void setFAdsKitEnableLogs(boolean logs) {
        FAdsKitEnableLogs = new AtomicBoolean(logs);
    }

    public static synchronized void setFAdsKitInterstitialEnable(boolean isEnable) {
        FAdsKitInterstitialEnable = new AtomicBoolean(isEnable);
    }

    public static synchronized void setFAdsKitRewardedEnable(boolean isEnable) {
        FAdsKitRewardedEnable = new AtomicBoolean(isEnable);
    }

    public static synchronized void setFAdsKitSetPad(boolean isPad) {
        FAdsKitSetPad = new AtomicBoolean(isPad);
    }

    public static synchronized void setListener(@Nullable FAdsKitListener listener) {
        FadsWrapperState.listener = listener;
    }


    public static synchronized void setUpfAdsKitSetURLConfig(String fAdsKitSetURLConfig) {
        FadsWrapperState.fAdsKitSetURLConfig = fAdsKitSetURLConfig;
    }

    public static synchronized void setUpfAdsKitSetURLStat(String fAdsKitSetURLStat) {
        FadsWrapperState.fAdsKitSetURLStat = fAdsKitSetURLStat;
    }

}
