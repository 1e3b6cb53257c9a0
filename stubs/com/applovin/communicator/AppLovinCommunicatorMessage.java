// Stand-in for an AppLovin communicator message (com.applovin.communicator.AppLovinCommunicatorMessage).
package com.applovin.communicator;

import android.os.Bundle;

public class AppLovinCommunicatorMessage {
    private final Bundle messageData;

    public AppLovinCommunicatorMessage(Bundle messageData) {
        this.messageData = messageData;
    }

    public Bundle getMessageData() { return messageData; }
}
