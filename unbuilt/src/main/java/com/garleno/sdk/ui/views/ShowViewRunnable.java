/*
 * When run, makes the overlay view of the given CardAdView visible; the 0 passed is View.VISIBLE.
 */
package com.garleno.sdk.ui.views;

class ShowViewRunnable implements Runnable {
    final CardAdView cardAdView;

    ShowViewRunnable(CardAdView cardAdView) {
        this.cardAdView = cardAdView;
    }

    public void run() {
        CardAdView.getOverlayView(cardAdView).setVisibility(0);
    }
}
