// Stand-in for Vungle's settings (the Vungle SDK can't be had here).
package com.vungle.warren;

public class VungleSettings {
    public static class Builder {
        public VungleSettings build() {
            return new VungleSettings();
        }
    }
}
