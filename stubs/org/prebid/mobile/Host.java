// Stand-in for Prebid Mobile's server host (the Prebid SDK can't be had here): a custom host's URL.
package org.prebid.mobile;

public enum Host {
    CUSTOM;

    private String hostUrl;

    public void setHostUrl(String url) {
        hostUrl = url;
    }
}
