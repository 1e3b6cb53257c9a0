/*
 * Holds a pending deep link message in static state and delivers it to a Unity object once a proxy
 * exists. SetDeepLinkMessage stores the text. Each CheckIfDeeplinkOpened call, including the one
 * in the constructor, reads and clears it, then sends it through the reflected
 * UnityPlayer.UnitySendMessage to the listener object and method given at construction.
 */
package fmp.androidutils;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeeplinkProxy {

    private static Method unitySendMessage;
    private static String deepLinkMessage;
    private static Activity currentActivity;
    private static boolean logOn = true;

    private String listenerName;
    private String listnerMethodName;

    public DeeplinkProxy(String listenerName,String listnerMethodName) {
        this.listenerName = listenerName;
        this.listnerMethodName = listnerMethodName;
        try {
            Class<?> objectClass= Class.forName("com.unity3d.player.UnityPlayer");
            unitySendMessage = objectClass.getMethod("UnitySendMessage", String.class, String.class, String.class);

            // Captures UnityPlayer.currentActivity once per construction; IsActivityAlive reports
            // only whether that captured value was non-null.
            Field activityField =objectClass.getField("currentActivity");
            currentActivity = (Activity) activityField.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            Log("init failed, unity class not found");
        }

        CheckIfDeeplinkOpened();
    }

    public void CheckIfDeeplinkOpened() {
        String msg = ReadDeeplinkMessage();

        if(msg != null) {
            try {
                unitySendMessage.invoke(null,listenerName,listnerMethodName,msg);
            } catch (Exception e) {
                e.printStackTrace();
                Log("error sending event to unity");
            }
        }
    }

    /**
     * logOn is only ever initialized to true, so every message is written at debug level.
     */
    public static void Log(String msg) {
        if(logOn)
            Log.d("DeeplinkProxy", msg);
    }

    public static void SetDeepLinkMessage(String message) {
        deepLinkMessage = message;
    }

    /**
     * Read-and-clear: a message is returned once, and later calls get null until a new one is set.
     */
    public static String ReadDeeplinkMessage() {
        String result = deepLinkMessage;
        deepLinkMessage = null;
        return result;
    }

    public static boolean IsActivityAlive() {
        return currentActivity != null;
    }
}
