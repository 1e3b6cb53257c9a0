package com.lanbezo.admobmediation;

import androidx.annotation.Nullable;

/**
 * The user's privacy answers as the engine last heard them: the GDPR consent (null until given),
 * whether CCPA applies and whether the user opted out of the sale of data.
 */
public final class FAdsPersonalManager {
    public static final FAdsPersonalManager INSTANCE = new FAdsPersonalManager();

    @Nullable
    private volatile Boolean lastResult;
    private volatile boolean active;
    private volatile boolean suppressed;

    @Nullable
    public Boolean getLastResult() {
        return lastResult;
    }

    public void setResultTrue() {
        lastResult = true;
    }

    public void setResultFalse() {
        lastResult = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /** Personal data may be collected once consent is granted, unless the user opted out. */
    public boolean canShow() {
        return Boolean.TRUE.equals(lastResult) && !suppressed;
    }
}
