/*
 * Keeps one pending deep-link message in static state and forwards it to Unity through reflection.
 * The constructor looks up UnityPlayer's UnitySendMessage and currentActivity, then delivers any
 * message stored earlier by SetDeepLinkMessage; CheckIfDeeplinkOpened delivers messages stored
 * later.
 */
package fmp.deeplinker;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class DeeplinkProxy
{
    private static Activity currentActivity;
    private static String deepLinkMessage = null;
    private static boolean logOn = true;
    private String listenerName, listnerMethodName;
    /**
     * Shared by all instances; if the lookup fails it stays null, and the NullPointerException
     * from invoke is caught and logged.
     */
    private static Method unitySendMessage = null;

    public DeeplinkProxy(String _listenerName, String _listnerMethodName)
    {
        listenerName = _listenerName;
        listnerMethodName = _listnerMethodName;

        try
        {
            // The class we are looking for: com.unity3d.player.UnityPlayer
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            // Methods we are looking for: "UnitySendMessage" 3 String
            unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // current activity
            currentActivity = (Activity)unityPlayer.getField("currentActivity").get(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log("init failed, unity class not found");
        }

        CheckIfDeeplinkOpened();
    }

    public void CheckIfDeeplinkOpened()
    {
        String msg = ReadDeeplinkMessage();
        if (msg != null)
        {
            try
            {
                // The static method takes no receiver, so null is passed; the arguments are the
                // target object name, method name and message.
                unitySendMessage.invoke(null, listenerName, listnerMethodName, msg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log("error sending event to unity");
            }
        }
    }

    public static void Log(String msg)
    {
        if (logOn)
        {
            Log.d("DeeplinkProxy", msg);
        }
    }

    public static void SetDeepLinkMessage(String msg)
    {
        deepLinkMessage = msg;
    }

    public static String ReadDeeplinkMessage()
    {
        String msg = deepLinkMessage;
        // Clearing on read makes each message single-use, even if sending it then fails.
        deepLinkMessage = null;
        return msg;
    }

    public static boolean IsActivityAlive()
    {
        return currentActivity != null;
    }
}
