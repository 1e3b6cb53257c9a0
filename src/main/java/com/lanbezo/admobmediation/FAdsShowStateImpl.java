/*
 * Single instance, enforced by the private constructor, that implements FAdsShowState. All of its
 * flags are static, so every caller reads and writes the same process-wide state.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.Nullable;

public final class FAdsShowStateImpl implements FAdsShowState {
    public static final  FAdsShowStateImpl INSTANCE = new FAdsShowStateImpl();

    private static boolean     suppressed = false;
    private static @Nullable Boolean      lastResult = null;
    private static boolean     enabled    = false;
    private static boolean     active     = false;

    @Override
    public void setResultTrue() {
        lastResult = true;
    }
    @Deprecated
    @Override
    public boolean canShow() {
        if (enabled) {
            // When enabled, a null or false lastResult gives false, and true with suppressed set
            // also gives false. Only true with no suppression gives true; for example, lastResult
            // true and suppressed false gives !true || false, which is false, so the result is
            // true.
            return !(lastResult == null ? false : lastResult) || suppressed ? false : true;
        }

        return true;
    }

    @Deprecated
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setSuppressed(boolean value) {
        suppressed = value;
    }

    @Override
    public void setResultFalse() {
        lastResult = false;
    }

    @Nullable
    @Override
    public Boolean getLastResult() {
        return lastResult;
    }

    @Deprecated
    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public boolean isSuppressed() {
        return suppressed;
    }

    @Override
    public void setActive(boolean value) {
        active = value;
    }

    private FAdsShowStateImpl() { }
}
