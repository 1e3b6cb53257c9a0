// Stand-in for the MibeFen SDK's listener of its start.
package com.mibefen.sdk.engine.listeners;

import com.mibefen.sdk.engine.InitializationFailureReason;

public interface OnMibeFenInitializationCompleteListener {
    void onSuccess();
    void onFailure(InitializationFailureReason reason);
}
