// Stand-in for Firebase Messaging's Unity activity (Firebase can't be had here): the Unity activity as it is.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
