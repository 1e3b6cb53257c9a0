/*
 * Holds a process-wide pair of a main-thread Handler and a single-thread background executor, and
 * hands tasks to either. getInstance builds it from the first Activity. execute and
 * postToMainThread catch and print any exception instead of throwing. shutdown clears pending
 * main-thread posts and stops the background thread; after that, execute drops tasks silently
 * while postToMainThread keeps working.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executor;

public class ProxyTasksManager {

    public static ProxyTasksManager instance;

    public Handler mainHandler;

    public Executor executor;

    public ProxyTasksManager(Activity activity) {
        mainHandler = new Handler(activity.getMainLooper());
        executor = new ProxyBackgroundThreadExecutor();
    }

    /**
     * Later calls ignore their Activity. The instance stays for the life of the process, even
     * after shutdown.
     */
    public static synchronized ProxyTasksManager getInstance(Activity context) {
        if (instance == null) {
            synchronized (ProxyTasksManager.class) {
                instance = new ProxyTasksManager(context);
            }
        }
        return instance;
    }

    public void shutdown() {
        try {
            mainHandler.removeCallbacksAndMessages(null);
            // The cast assumes the public executor field still holds a
            // ProxyBackgroundThreadExecutor; anything else throws ClassCastException, which is
            // only logged.
            ProxyBackgroundThreadExecutor backgroundExecutor = (ProxyBackgroundThreadExecutor)executor;
            backgroundExecutor.shutdown();
        } catch (Throwable e) {
            Log.e("Proxy_android", "ProxyTasksManager, error: " + e.getLocalizedMessage());
        }
    }

    public void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (Throwable e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    public void postToMainThread(Runnable task) {
        try {
            mainHandler.post(task);
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

}
