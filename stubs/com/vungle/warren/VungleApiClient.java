// Stand-in for Vungle's API client's wrapper frameworks (the Vungle SDK can't be had here).
package com.vungle.warren;

public class VungleApiClient {
    public enum WrapperFramework { vunglehbs }
}
