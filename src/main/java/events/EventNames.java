package events;

/**
 * The names of one ad format's request, impression, fail-to-play and fail-to-show events (the
 * lanbezo V3 engine's FAdsParams makes them).
 */
public class EventNames {
    private String request;
    private String impression;
    private String failToPlay;
    private String failToShow;

    public EventNames(String request, String impression, String failToPlay, String failToShow) {
        this.request = request;
        this.impression = impression;
        this.failToPlay = failToPlay;
        this.failToShow = failToShow;
    }

    /**
     * A later config names the format: each event keeps its suffix under that prefix.
     */
    public void update(String format) {
        if (format == null || format.isEmpty()) {
            return;
        }
        request = "ad_" + format + "_request";
        impression = "ad_" + format + "_impression";
        failToPlay = "ad_" + format + "_failtoplay";
        failToShow = "ad_" + format + "_failtoshow";
    }
}
