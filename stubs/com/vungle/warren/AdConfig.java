// Stand-in for Vungle's ad settings (the Vungle SDK can't be had here).
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        /**
         * Vungle's AdSize also has VUNGLE_DEFAULT, which this stub leaves out.
         */
        VUNGLE_MREC(300, 250), BANNER_LEADERBOARD(728, 90), BANNER(320, 50), BANNER_SHORT(300, 50);

        private final int width;
        private final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public static boolean isBannerAdSize(AdSize size) {
            return size == BANNER || size == BANNER_SHORT || size == BANNER_LEADERBOARD;
        }
    }

    private int adOrientation;
    private AdSize adSize;

    public void setAdOrientation(int orientation) {
        adOrientation = orientation;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }
}
