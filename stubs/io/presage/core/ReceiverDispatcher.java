// Stand-in for the Presage SDK's receiver dispatcher (the SDK can't be had here): the SDK's core that would act
// on a receiver's event isn't here, so the event goes to the log.
package io.presage.core;

import android.content.Context;
import android.util.Log;

public class ReceiverDispatcher {
    public static void dispatch(Context context, int receiverId) {
        Log.i("Presage", "receiver " + receiverId);
    }

    public static void dispatchCode(Context context, int code) {
        Log.i("Presage", "code " + code);
    }
}
