/*
 * Holds one shared pair of executors for the process: a Handler on the main looper of the first
 * Activity passed in, and a background executor. Callers submit Runnables through the execute
 * methods, which print submission errors instead of throwing them.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.lanbezo.fadscontroler.ProxyBackgroundThreadExecutor;
import com.lanbezo.fadscontroler.ProxyCancellableExecutor;

import java.util.concurrent.Executor;

public class ProxyTasksManager {

    public static ProxyTasksManager instance;

    public Handler mainThreadExecutor;
    public Executor backgroundThreadExecutor;

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static ProxyTasksManager getInstance(Activity context) {
        synchronized (ProxyTasksManager.class) {
            if (instance == null) {
                synchronized (ProxyTasksManager.class) {
                    instance = new ProxyTasksManager(context);
                }
            }
            return instance;
        }
    }

    public ProxyTasksManager(Activity mainActivity) {
        mainThreadExecutor = new Handler(mainActivity.getMainLooper());
        backgroundThreadExecutor = new ProxyBackgroundThreadExecutor();
    }

    public void executeOnMainThread(Runnable task) {
        try {
            mainThreadExecutor.post(task);
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    public void cancelTaskOnMainThread(Runnable task) {
        mainThreadExecutor.removeCallbacks(task);
    }

    /**
     * A failed submission is printed to stdout and not rethrown.
     */
    public void executeOnBackgroundThread(Runnable task) {
        try {
            backgroundThreadExecutor.execute(task);
        } catch (Throwable tr) {
            System.out.println((tr.getLocalizedMessage()));
        }
    }

    /**
     * The cast requires the background executor to implement ProxyCancellableExecutor; otherwise a
     * ClassCastException reaches the caller.
     */
    public void cancelTaksOnBackgroundThread(Runnable task) {
        ((ProxyCancellableExecutor) backgroundThreadExecutor).cancel(task);
    }

    public void destroy() {
        try {
            // Passing null removes every pending callback and message on the main-thread handler.
            // A failure of the shutdown cast is caught and logged.
            mainThreadExecutor.removeCallbacksAndMessages(null);
            ((ProxyBackgroundThreadExecutor) backgroundThreadExecutor).shutdown();
        } catch (Throwable tr) {
            Log.e("Proxy_android", "ProxyTasksManager, " + "error: " + tr.getLocalizedMessage());
        }
    }

}
