package c;

import com.lanbezo.applovinmax.FAdsApplovinMaxListener;

import java.util.HashMap;

/**
 * Receives banner load outcomes and size changes, with width and height as floats.
 */
public interface FAdsBannerListener {
    void onLoadSuccess(FAdsApplovinMaxListener bannerInternal, HashMap<String, Object> data);

    void onSizeChanged(float width, float height);

    void onLoadFailure(FAdsApplovinMaxListener bannerInternal, HashMap<String, Object> data);


}
