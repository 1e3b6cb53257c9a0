/*
 * Initializes SOMA with the activity's application, logging any exception instead of passing it to
 * the caller.
 */
package fmp.smaatohelper;

import android.app.Activity;
import android.util.Log;

import com.smaato.soma.SOMA;

public class Smaato {

    public static void init(Activity cur) {
        try {
            SOMA.init(cur.getApplication());
        } catch (Exception e) {
            String m = e.getMessage();
            // Keeps the log text readable when the exception carries no message.
            if(m == null) m = "empty msg";
            Log.e("fmp smaato","failed to init. msg: " + m);
        }
    }
}
