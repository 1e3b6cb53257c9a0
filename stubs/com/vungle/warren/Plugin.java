// Stand-in for Vungle's wrapper information (the Vungle SDK can't be had here).
package com.vungle.warren;

public class Plugin {
    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
    }
}
