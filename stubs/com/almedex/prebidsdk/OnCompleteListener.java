// Stand-in for the Prebid SDK's OnCompleteListener (the Prebid SDK can't be had here).
package com.almedex.prebidsdk;

public interface OnCompleteListener {
    void onComplete(ResultCode resultCode);
}
