package com.meltatia.webview;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Activity class for Unity.
 */
public class MeltatiaUnityActivity extends UnityPlayerActivity {

    /**
     * Routes permission results to listeners registered per permission name.
     */
    PermissionDispatcher permissionDispatcher = new PermissionDispatcher();

    public void addPermissionResultListener(String permission, PermissionResultListener listener) {
        permissionDispatcher.addListener(permission, listener);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Unity player view is replaced with MeltatiaUnityPlayer so the plugin's own player is
        // the content view.
        mUnityPlayer = new MeltatiaUnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus is requested so the player view gets key input.
        mUnityPlayer.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base activity handles the result first, then it is forwarded to registered
        // listeners.
        permissionDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
