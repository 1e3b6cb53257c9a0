/*
 * Forwards each tap on its view to CardAdView.onAdClick for the card given at construction.
 */
package com.garleno.sdk.ui.views;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final CardAdView cardAdView;

    DismissClickListener(CardAdView cardAdView) {
        this.cardAdView = cardAdView;
    }

    public void onClick(View v) {
        CardAdView.onAdClick(this.cardAdView);
    }
}
