// Stand-in for Unity's UnityPlayer (the engine's view, which can't be had here): a plain view that
// keeps the current activity and prints what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static Context currentContext;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        currentContext = context;
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    public boolean injectEvent(MotionEvent event) {
        return true;
    }

    public View getView() {
        return this;
    }
}
