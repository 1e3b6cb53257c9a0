/*
 * Tracks whether the app is in the foreground by listening to activity lifecycle events through
 * one shared instance. register() must get the Application before any callbacks arrive. A started
 * activity marks the app foreground. A stopped activity marks it background only when the process
 * has lost foreground importance and no started ad session's view has window focus. Every change
 * goes through setBackground. That method pushes the new state to the active sessions in
 * AdSessionRegistry and to an optional listener, but only while the monitor is enabled.
 */
package com.dravavo.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Collection;

public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public static ForegroundMonitor instance = new ForegroundMonitor();

    /**
     * enabled gates notifications only; inBackground is still updated while disabled.
     */
    public boolean enabled;
    public boolean inBackground;
    public StateListener listener;

    public static ForegroundMonitor getInstance() {
        return instance;
    }

    public void register(Context context) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any activity start counts as foreground, with no check of the process state.
        setBackground(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The app counts as in the background only if the process is no longer in the
        // foreground and no started session's view still has window focus.
        ActivityManager.RunningAppProcessInfo processInfo = getProcessInfo();
        // IMPORTANCE_FOREGROUND is the only value treated as foreground; every other importance
        // level counts as background.
        boolean inBackProcess = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        boolean noFocus = true;
        Collection<AdSession> plugins = AdSessionRegistry.getInstance().getAllSessions();
        for (AdSession plugin : plugins) {
            // Sessions that have not started are ignored, so their views cannot keep the app in
            // the foreground.
            if (!plugin.isStarted()) {
                continue;
            }
            View rootView = plugin.getAdView();
            if (rootView != null && rootView.hasWindowFocus()) {
                noFocus = false;
            }
        }
        setBackground(inBackProcess && noFocus);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void setListener(StateListener stateListener) {
        listener = stateListener;
    }


    /**
     * Repeated calls with the same value do nothing. A change while disabled is recorded silently
     * and not replayed later, because enable() resets the state to foreground.
     */
    public final void setBackground(boolean newBackground) {
        boolean changed = inBackground != newBackground;
        if (changed) {
            inBackground = newBackground;
            if (enabled) {
                notifyState();
                if (listener != null) {
                    // The listener gets the foreground flag, the opposite of inBackground.
                    listener.onBackgroundChanged(!inBackground);
                }
            }
        }
    }

    public ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with this process's state, including
        // importance.
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        return runningAppProcessInfo;
    }

    public final void notifyState() {
        boolean foreground = !inBackground;
        // Only active sessions are notified, while onActivityStopped checks focus across all
        // sessions.
        Collection<AdSession> plugins = AdSessionRegistry.getInstance().getActiveSessions();
        for (AdSession plugin : plugins) {
            plugin.getStateNotifier().notifyForeground(foreground);
        }
    }

    /**
     * Enabling forces the foreground state and pushes it to sessions at once, but does not call
     * the listener.
     */
    public void enable() {
        enabled = true;
        inBackground = false;
        notifyState();
    }

    /**
     * Disabling drops the listener and sends nothing, so a later enable() needs setListener again.
     */
    public void disable() {
        enabled = false;
        inBackground = false;
        listener = null;
    }

    public interface StateListener {
        /**
         * The argument is true when the app has come to the foreground.
         */
        void onBackgroundChanged(boolean foreground);
    }
}
