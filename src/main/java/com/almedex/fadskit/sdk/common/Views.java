package com.almedex.fadskit.sdk.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * View helpers for the network adapters.
 */
public final class Views {
    private Views() {
    }

    /**
     * Detaches the view from its parent, if it has one.
     */
    public static void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
