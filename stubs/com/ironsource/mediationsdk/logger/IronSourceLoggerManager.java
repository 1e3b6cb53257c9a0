// Stand-in for ironSource's logger manager (com.ironsource.mediationsdk.logger.IronSourceLoggerManager): keeps the debug level.
package com.ironsource.mediationsdk.logger;

public class IronSourceLoggerManager {
    private static final IronSourceLoggerManager INSTANCE = new IronSourceLoggerManager();
    private int debugLevel;

    public static IronSourceLoggerManager getLogger() { return INSTANCE; }
    public void setDebugLevel(int level) { debugLevel = level; }
}
