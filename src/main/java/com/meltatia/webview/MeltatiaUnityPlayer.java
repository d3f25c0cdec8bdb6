package com.meltatia.webview;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The plugin's Unity player view, set as the content view by MeltatiaUnityActivity.
 */
public class MeltatiaUnityPlayer extends UnityPlayer {

    /**
     * Only forwards to UnityPlayer; the activity tests find the content view by this type.
     */
    public MeltatiaUnityPlayer(Context context) {
        super(context);
    }
}
