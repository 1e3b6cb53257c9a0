/*
 * Opens, on tap, the link returned by m.a for the click URL of the CardAdView passed to the
 * constructor.
 */
package com.garleno.sdk.ui.views;

import android.view.View;

import com.garleno.sdk.utils.m;

class ClickThroughListener implements View.OnClickListener {
    final CardAdView cardAdView;

    ClickThroughListener(CardAdView cardAdView) {
        this.cardAdView = cardAdView;
    }

    public void onClick(View v) {
        CardAdView.openLink(this.cardAdView, m.a(CardAdView.getClickUrl(this.cardAdView)));
    }
}
