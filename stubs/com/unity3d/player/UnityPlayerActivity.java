// Stand-in for Unity's UnityPlayerActivity: Unity is an engine and is not rebuilt here. It holds
// only the member this project uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;
}
