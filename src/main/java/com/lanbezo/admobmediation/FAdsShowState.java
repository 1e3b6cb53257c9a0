package com.lanbezo.admobmediation;

import org.jetbrains.annotations.Nullable;

/**
 * Shared state that decides whether an ad may be shown.
 */
public interface FAdsShowState {

    /**
     * Marks the last result true. canShow and getLastResult read it.
     */
    void setResultTrue();

    /**
     * Controlling whether the ad can be shown depending on mediation
     *
     * @return True if mediation is disabled.
     * If mediation is enabled, true only when the last result is true and showing is not suppressed.
     */
    @Deprecated
    boolean canShow();

    /**
     * Whether canShow applies the result and suppression checks.
     */
    @Deprecated
    boolean isEnabled();

    /**
     * Independent of canShow; nothing here ties the two together.
     */
    boolean isActive();

    /**
     * Prevents the ad from being shown.
     *
     * @param value True if showing is undesirable.
     */
    void setSuppressed(boolean value);

    /**
     * Sets the last result to false.
     */
    void setResultFalse();

    /**
     * Allows to execute actions depending on whether an ad is shown.
     *
     * @return True after setResultTrue was called, false after setResultFalse, null before either.
     */
    @Nullable Boolean getLastResult();

    /**
     * While false, canShow returns true whatever the result or suppression.
     */
    @Deprecated
    void setEnabled(boolean value);
    /**
     * Prevents the ad from being shown.
     *
     * @return True if showing is undesirable.
     */
    boolean isSuppressed();

    void setActive(boolean value);
}
