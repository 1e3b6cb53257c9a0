// Stand-in for Chartboost's banner view (the Chartboost SDK can't be had here): a grey box of the
// size's height; a cache answers as a full-screen ad's does (see Ad); a show of a cached banner
// reports shown and the impression.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Banner extends FrameLayout {
    public enum BannerSize {
        STANDARD(50), LEADERBOARD(90);

        final int height;

        BannerSize(int height) {
            this.height = height;
        }
    }

    private final BannerCallback callback;
    private boolean cached;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        this.callback = callback;
        setBackgroundColor(Color.GRAY);
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
    }

    public boolean isCached() {
        return cached;
    }

    public void cache() {
        Ad.cache(callback, () -> cached = true);
    }

    public void show() {
        if (cached) {
            Ad.MAIN.post(() -> {
                callback.onAdShown(new ShowEvent(), null);
                callback.onImpressionRecorded(new ImpressionEvent());
            });
        }
    }

    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
