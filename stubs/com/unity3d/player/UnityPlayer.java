// Stand-in for Unity's UnityPlayer: Unity is an engine and is not rebuilt here. It holds only the
// members this project calls; UnitySendMessage writes a log line under tag "Unity" instead of
// reaching a GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
        // Like Unity's player view, it takes focus for key input.
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
