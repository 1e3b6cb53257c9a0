// Stand-in for Unity's UnityPlayerActivity (the engine can't be had here): shows the player view, in an
// AppCompatActivity so that the plugins' fragment screens (the OneTrust banner) can show on it.
package com.unity3d.player;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mUnityPlayer == null) {
            mUnityPlayer = new UnityPlayer(this, this);
        }
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }
}
