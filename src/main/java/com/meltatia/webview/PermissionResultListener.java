package com.meltatia.webview;

/**
 * Receives the result of a permission request; implemented by Unity's scripts.
 */
public interface PermissionResultListener {
    /**
     * granted is false for every result other than PERMISSION_GRANTED.
     */
    void onPermissionResult(boolean granted);
}
