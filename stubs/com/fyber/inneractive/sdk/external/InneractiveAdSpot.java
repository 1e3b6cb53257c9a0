// Stand-in for Fyber's ad spot (the Fyber SDK can't be had here): a request answers on a later
// main-looper turn, no fill for an empty spot id.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * A request succeeds when the spot id is non-empty and ignores the unit controller.
 */
public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private InneractiveUnitController<?> unitController;
    private RequestListener requestListener;
    private boolean ready;

    public void addUnitController(InneractiveUnitController<?> controller) {
        unitController = controller;
        controller.spot = this;
    }

    public InneractiveUnitController<?> getSelectedUnitController() { return unitController; }

    public void setRequestListener(RequestListener listener) { requestListener = listener; }

    public void requestAd(InneractiveAdRequest request) {
        MAIN.post(() -> {
            // A request made before setRequestListener, or still pending at destroy, is dropped
            // without changing ready.
            if (requestListener == null) {
                return;
            }
            ready = !TextUtils.isEmpty(request.spotId);
            if (ready) {
                requestListener.onInneractiveSuccessfulAdRequest(this);
            } else {
                requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() { return ready; }

    public void destroy() {
        ready = false;
        requestListener = null;
    }
}
