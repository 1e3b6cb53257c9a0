/*
 * Routes Runnables to one of three looper threads: two background HandlerThreads started when the
 * singleton is created, and the app's main thread. The immediate run methods execute the task
 * inline when the caller is already on the target looper, reporting any Exception to CrashUtil.
 * Otherwise they post the task, and an Exception thrown by a posted task is not caught here. The
 * delayed variants always post, even from the target thread. The remove methods cancel pending
 * posts of that same Runnable instance on the matching handler.
 */
package com.dravivan.sdk.utils.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dravivan.sdk.utils.crash.CrashUtil;

public class MatThreadUtil {

    private final Handler matMainHandler;

    private final Handler matWorkHandler;

    private final Handler uiHandler;

    public static MatThreadUtil getInstance(){
        // The holder class is initialised on the first call, so both background threads start only
        // then, and the JVM's class initialisation makes that happen once.
        return InnerHolder.instance;
    }

    private static class InnerHolder{
        public static final MatThreadUtil instance = new MatThreadUtil();
    }

    private MatThreadUtil(){

        HandlerThread matMainHandlerThread = new HandlerThread("dravivan-main");
        matMainHandlerThread.start();

        HandlerThread matWorkHandlerThread = new HandlerThread("dravivan-work");
        matWorkHandlerThread.start();

        matMainHandler = new Handler(matMainHandlerThread.getLooper());
        matWorkHandler = new Handler(matWorkHandlerThread.getLooper());

        uiHandler = new Handler(Looper.getMainLooper());
    }

    public void runOnMatThread(@NonNull Runnable runnable){
        // Running inline when already on this looper keeps the task's order relative to the
        // current message instead of queueing it behind pending ones.
        if(Looper.myLooper() == matMainHandler.getLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                // The report tag reads "runOnMainThread" although this runs on the dravivan-main
                // HandlerThread, not the UI thread.
                CrashUtil.getSingleton().reportSDKException(e,
                        "runOnMainThread");
            }

        } else {
            matMainHandler.post(runnable);
        }
    }

    public void runOnMatThread(@NonNull Runnable runnable, long delay){
        // @NonNull is not enforced at run time, so a null task is ignored here rather than posted.
        if(runnable == null){
            return;
        }
        matMainHandler.postDelayed(runnable, delay);
    }

    public void removeFromMatThread(@NonNull Runnable runnable){
        if(runnable == null){
            return;
        }
        // Removes only posts still waiting in the queue; a task that has already started keeps
        // running.
        matMainHandler.removeCallbacks(runnable);
    }

    public void runOnWorkThread(@NonNull Runnable runnable){
        if(Looper.myLooper() == matWorkHandler.getLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e,
                        "runOnWorkThread");
            }

        } else {
            matWorkHandler.post(runnable);
        }
    }

    public void runOnWorkThread(@NonNull Runnable runnable, long delay){
        if(runnable == null){
            return;
        }
        matWorkHandler.postDelayed(runnable, delay);
    }

    public void removeFromWorkThread(@NonNull Runnable runnable){
        if(runnable == null){
            return;
        }
        matWorkHandler.removeCallbacks(runnable);
    }

    public void runOnUiThread(@NonNull Runnable runnable){
        // Checks against the process main looper, which is the one uiHandler posts to.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e,
                        "runOnUiThread");
            }
        } else {
            uiHandler.post(runnable);
        }
    }

    public void runOnUiThread(@NonNull Runnable runnable, long delay){
        if(runnable == null){
            return;
        }
        uiHandler.postDelayed(runnable, delay);
    }

    public void removeFromUIThread(@NonNull Runnable runnable){
        if(runnable == null){
            return;
        }
        uiHandler.removeCallbacks(runnable);
    }
}
