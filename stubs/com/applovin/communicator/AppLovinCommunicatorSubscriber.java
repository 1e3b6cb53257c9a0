// Stand-in for the AppLovin communicator's subscriber (com.applovin.communicator.AppLovinCommunicatorSubscriber).
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    void onMessageReceived(AppLovinCommunicatorMessage message);
    String getCommunicatorId();
}
