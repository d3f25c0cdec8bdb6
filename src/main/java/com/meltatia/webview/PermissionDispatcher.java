/*
 * Keeps, for each permission name, the listeners added for it, and hands each batch of permission
 * results to the listeners of each named permission as granted or not.
 */
package com.meltatia.webview;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routes permission results to the listeners registered for each permission name.
 */
public class PermissionDispatcher {

    /**
     * Lists keep the order listeners were added in and are never emptied, so a listener hears
     * every later result for its permission, and one added twice is called twice.
     */
    private HashMap<String, ArrayList<PermissionResultListener>> listeners = new HashMap<String, ArrayList<PermissionResultListener>>();

    public void addListener(String permission, PermissionResultListener listener) {
        ArrayList<PermissionResultListener> permissionListeners = listeners.get(permission);
        if (permissionListeners == null) {
            permissionListeners = new ArrayList<PermissionResultListener>();
            listeners.put(permission, permissionListeners);
        }
        permissionListeners.add(listener);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are read at the same index, so grantResults must be at
        // least as long as permissions; a name with no listeners is passed over.
        for (int i = 0; i < permissions.length; i++) {
            ArrayList<PermissionResultListener> permissionListeners = listeners.get(permissions[i]);
            if (permissionListeners == null) {
                continue;
            }
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            for (PermissionResultListener listener : permissionListeners) {
                listener.onPermissionResult(granted);
            }
        }
    }
}
