/*
 * Declares a callback that turns an Activity into a String key.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;

public interface ActivityKeyProvider {
    
    String provideKey(Activity activity);
}
