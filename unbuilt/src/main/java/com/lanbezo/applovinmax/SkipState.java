/*
 * Holds skip flags in static fields behind the single instance INSTANCE, so every holder shares
 * the same state. isAllowed is true while featureEnabled is false. Otherwise it requires that
 * markSkippedClosed has been called and that the user has not skipped.
 */
package com.lanbezo.applovinmax;

public final class SkipState implements SkipStateHolder {

    public static final SkipState INSTANCE = new SkipState();
    private static boolean featureEnabled = false;
    private static boolean userSkipped = false;
    private static boolean skippedClosed = false;
    private static boolean debugEnabled = false;

    private SkipState() {}

    @Override
    public void setUserSkipped( boolean value) {
        userSkipped = value;
    }

    @Override
    public void resetSkippedClosed() {
        skippedClosed = false;
    }

    @Override
    public boolean isSkippedClosed() {
        return skippedClosed;
    }

    @Override
    public void markSkippedClosed() {
        skippedClosed = true;
    }

    @Override
    public boolean isAllowed() {
        if (!featureEnabled) {
            return true;
        }
        return skippedClosed && !userSkipped;
    }

    @Override
    public boolean isUserSkipped() {
        return userSkipped;
    }

    @Override
    public  void setDebugEnabled( boolean isDebugEnabled) {
        debugEnabled = isDebugEnabled;
    }
}
