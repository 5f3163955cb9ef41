// Stand-in for the Unity engine's player activity: creates the player view as the content view,
// reads the command line that the launch intent's "unity" extra carries, and sets currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        UnityPlayer.currentActivity = this;
        Log.i("Unity", "Player started, command line: " + getIntent().getStringExtra("unity"));
    }
}
