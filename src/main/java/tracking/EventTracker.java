package tracking;

import java.util.List;

/**
 * Keeps each format's list that FAdsParams is given (the lanbezo V3 engine).
 */
public class EventTracker {
    private List banner;
    private List interstitial;
    private List rewarded;

    public void setBanner(List list) {
        banner = list;
    }

    public void setInterstitial(List list) {
        interstitial = list;
    }

    public void setRewarded(List list) {
        rewarded = list;
    }
}
