/*
 * Receives the broadcast naming the app picked in a share chooser and passes that component to the
 * plugin singleton, which reports success to Unity.
 */
package fmp.androidutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getExtras() == null)
            return;
        try {
            if(intent.hasExtra("android.intent.extra.CHOSEN_COMPONENT")) {
                String chosenComponent = intent.getExtras().get("android.intent.extra.CHOSEN_COMPONENT").toString();

                AndroidUtilsPlugin.getInstance().OnShareMediaResult(chosenComponent);
            }
        }catch (Exception ignore){
            // Any failure still reports unknown, which Unity gets as ok; an intent without extras
            // reports nothing.
            AndroidUtilsPlugin.getInstance().OnShareMediaResult("unknown");
        }
    }
}
