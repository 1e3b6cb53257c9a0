// Stand-in for Verizon's ActivityStateManager (the Verizon Ads SDK can't be had here): keeps each
// activity's state.
package com.verizon.ads;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class ActivityStateManager {
    public enum ActivityState { RESUMED }

    private final Map<Activity, ActivityState> states = new WeakHashMap<>();

    public void setState(Activity activity, ActivityState state) {
        states.put(activity, state);
    }
}
