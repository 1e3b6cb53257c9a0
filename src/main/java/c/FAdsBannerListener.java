package c;

import com.lanbezo.applovinmax.FAdsApplovinMaxListener;

import java.util.HashMap;

/**
 * Receives banner load outcomes and, through onSizeChanged, the x and y of touches on the banner.
 */
public interface FAdsBannerListener {
    void onLoadSuccess(FAdsApplovinMaxListener bannerInternal, HashMap<String, Object> data);

    void onSizeChanged(float x, float y);

    void onLoadFailure(FAdsApplovinMaxListener bannerInternal, HashMap<String, Object> data);


}
