// Stand-in for the Presage SDK's base of its receivers (the SDK can't be had here): each receiver names its id.
package io.presage.core;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
    public abstract int getReceiverId();
}
