// Stand-in for the MibeFen SDK's debug settings.
package com.mibefen.sdk.configuration;

public class AHSdkDebug {
    private final boolean debug;
    private boolean blockAll;

    public AHSdkDebug(boolean debug) { this.debug = debug; }

    public AHSdkDebug withBlockAll(boolean blockAll) {
        this.blockAll = blockAll;
        return this;
    }

    boolean isBlockAll() { return debug && blockAll; }
}
