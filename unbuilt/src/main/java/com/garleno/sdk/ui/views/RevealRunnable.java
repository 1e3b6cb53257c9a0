/*
 * When run, sets the CardAdView held by the given Reveal to revealed.
 */
package com.garleno.sdk.ui.views;

class RevealRunnable implements Runnable {
    final CardAdView.Reveal reveal;

    RevealRunnable(CardAdView.Reveal reveal) {
        this.reveal = reveal;
    }

    public void run() {
        CardAdView.setRevealed(this.reveal.cardAdView, true);
    }
}
