/*
 * Routes Chartboost SDK callbacks to this kit's interstitial and rewarded-video listeners through
 * one shared delegate. ChartboostShared holds a single ChartboostSingletonDelegate plus one static
 * listener per ad format; callers register listeners through the setters and give getDelegate() to
 * the SDK. Each callback first runs the ChartboostDelegate super method, then forwards an event if
 * the matching listener is set, and load failures are also logged. Because the listeners are
 * static fields that each setter overwrites, only the last registered listener of each kind hears
 * events, whatever the location string.
 */
package com.almedex.fadskit.sdk.ads.chartboost;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

class ChartboostShared {

    /**
     * Created once when the class loads and never reassigned here, so getDelegate returns the same
     * instance on every call.
     */
    private static volatile ChartboostSingletonDelegate sDelegate = new ChartboostSingletonDelegate();
    /**
     * Both listeners stay null until set, and every forwarding callback checks for null, so events
     * that arrive before registration are dropped. Setting null stops forwarding.
     */
    private static FadsCustomEventInterstitial.FadsCustomEventInterstitialListener customEventInterstitialListener = null;
    private static FadsRewardedVideoListener fadsRewardedVideoListener = null;

    public static ChartboostSingletonDelegate getDelegate() {
        return sDelegate;
    }


    /**
     * Replaces any earlier interstitial listener; there is no mapping by location, so two
     * interstitial adapters would share whichever listener was set last.
     */
    public static void setCustomEventInterstitialListener(
            FadsCustomEventInterstitial.FadsCustomEventInterstitialListener customEventInterstitialListener) {
        ChartboostShared.customEventInterstitialListener = customEventInterstitialListener;
    }

    public static void setFadsRewardedVideoListener(FadsRewardedVideoListener fadsRewardedVideoListener) {
        ChartboostShared.fadsRewardedVideoListener = fadsRewardedVideoListener;
    }


    /**
     * Receives every SDK callback and translates it into the kit's listener calls; callbacks the
     * kit does not use only defer to the superclass.
     */
    public static class ChartboostSingletonDelegate extends ChartboostDelegate {

        @Override
        public void didCacheInterstitial(String location) {
            super.didCacheInterstitial(location);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialLoaded();
            }
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            super.didCacheRewardedVideo(location);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            super.didClickInterstitial(location);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialClicked();
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            super.didClickRewardedVideo(location);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoClicked();
            }
        }

        /**
         * For interstitials, close is the event reported as dismissed, while
         * didDismissInterstitial below forwards nothing.
         */
        @Override
        public void didCloseInterstitial(String location) {
            super.didCloseInterstitial(location);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialDismissed();
            }
        }

        /**
         * Rewarded close forwards nothing; onRewardedVideoClosed is sent from
         * didDismissRewardedVideo instead, the reverse of the interstitial mapping.
         */
        @Override
        public void didCloseRewardedVideo(String location) {
            super.didCloseRewardedVideo(location);
        }

        @Override
        public void didCompleteInterstitial(String location) {
            super.didCompleteInterstitial(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            super.didCompleteRewardedVideo(location, reward);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoCompleted();
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            super.didDismissInterstitial(location);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            super.didDismissRewardedVideo(location);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoClosed();
            }
        }

        /**
         * One display callback produces two listener events, shown and then impression, in that
         * order.
         */
        @Override
        public void didDisplayInterstitial(String location) {
            super.didDisplayInterstitial(location);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialShown();
                customEventInterstitialListener.onInterstitialImpression();
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            super.didDisplayRewardedVideo(location);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoStarted();
            }
        }

        /**
         * Failure is reported with the generic LOAD_FAILED message, so the listener does not
         * receive the SDK's specific error.
         */
        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            super.didFailToLoadInterstitial(location, error);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.LOAD_FAILED);
            }
            // Logging runs whether or not a listener is set; the SDK error enum's constant name is
            // recorded under the tag ChartboostInterstitial.
            LogManager.Companion.log(LogMessages.LOAD_FAILED.getText(), "ChartboostInterstitial", error.name());
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            super.didFailToLoadRewardedVideo(location, error);
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
            }
            // Same pattern as the interstitial failure, but the log tag is the callback name
            // rather than an ad type name.
            LogManager.Companion.log(LogMessages.LOAD_FAILED.getText(), "didFailToLoadRewardedVideo", error.name());
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            super.didFailToRecordClick(location, error);
        }

        @Override
        public void didInitialize() {
            super.didInitialize();
        }

        /**
         * The should hooks return the superclass results, leaving the SDK's decisions to request
         * and display ads unchanged.
         */
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return super.shouldDisplayInterstitial(location);
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return super.shouldDisplayRewardedVideo(location);
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return super.shouldRequestInterstitial(location);
        }

        @Override
        public void willDisplayInterstitial(String location) {
            super.willDisplayInterstitial(location);
        }

        @Override
        public void willDisplayVideo(String location) {
            super.willDisplayVideo(location);
        }
    }
}
