// Stand-in for ironSource's logger manager: keeps the debug level.
package com.ironsource.mediationsdk.logger;

public class IronSourceLoggerManager {
    private static final IronSourceLoggerManager LOGGER = new IronSourceLoggerManager();
    private int debugLevel;

    public static IronSourceLoggerManager getLogger() {
        return LOGGER;
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }
}
