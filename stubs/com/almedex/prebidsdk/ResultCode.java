// Stand-in for the Prebid SDK's ResultCode (the Prebid SDK can't be had here).
package com.almedex.prebidsdk;

public enum ResultCode {
    SUCCESS,
    INVALID_CONFIG_ID
}
