package com.meltatia.webview;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;

import com.unity3d.player.UnityPlayer;

/**
 * Listens for mouse and keyboard input device changes and reports
 * them to a Unity GameObject.
 */
public class InputDeviceDetector {

    private final String logTag = "InputDeviceDetector";
    /**
     * Last mouse state reported; starts false, so the first forced update always sends it.
     */
    private boolean mouseConnected;
    private String gameObjectName;
    private InputManager inputManager;
    /**
     * Last keyboard count reported; compared against fresh counts to avoid sending duplicate
     * messages.
     */
    private int keyboardCount = 0;
    /**
     * Set once the device listener is registered, so later calls do not register another.
     */
    private boolean listening;

    /*
     * Checks if there is currently a mouse among the connected devices
     * and sends a Unity message to the currently configured Unity
     * handler if the mouse state has changed.
     */
    private void updateMouseState(boolean forceNotifyUnity) {
        int[] deviceIds = inputManager.getInputDeviceIds();
        boolean containsMouse = false;
        // Every device is scanned even after a mouse is found; only the presence of any mouse
        // matters.
        for (int deviceId : deviceIds) {
            if (isMouseDevice(deviceId)) {
                containsMouse = true;
            }
        }
        // A state change is recorded even when no GameObject is set, so later unforced updates
        // compare against it and do not resend.
        if (mouseConnected != containsMouse || forceNotifyUnity) {
            mouseConnected = containsMouse;
            if (gameObjectName == null) {
                Log.i(logTag, "Not notifying the application of a mouse configuration change, "
                    + "since the input change listener has not been set yet.");
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleMouseConnectionStateChanged", mouseConnected ? "true" : "false");
            }
        }
    }

    private boolean isKeyboardDevice(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        boolean isAlphabeticKeyboard = inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        // Both the device keyboard type and its character map must show a full alphabetic
        // keyboard; virtual keyboards are excluded.
        boolean isCharacterMapKeyboard = inputDevice.getKeyCharacterMap().getKeyboardType() == KeyCharacterMap.FULL;
        boolean isVirtual = inputDevice.isVirtual();
        return isAlphabeticKeyboard && isCharacterMapKeyboard && !isVirtual;
    }

    /*
     * Checks if there are any keyboards currently among the connected devices
     * and sends a Unity message to the currently configured Unity
     * handler if the keyboard state has changed.
     */
    private void updateKeyboardState(boolean forceNotifyUnity) {
        int[] deviceIds = inputManager.getInputDeviceIds();
        int count = 0;
        for (int deviceId : deviceIds) {
            if (isKeyboardDevice(deviceId)) {
                count += 1;
            }
        }
        // The count, not just presence, is sent, so adding a second keyboard also triggers a
        // message.
        if (keyboardCount != count || forceNotifyUnity) {
            keyboardCount = count;
            if (gameObjectName == null) {
                Log.i(logTag, "Not notifying the application of a keyboard configuration change, "
                    + "since the keyboard change listener has not been set yet.");
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleNumberOfConnectedKeyboardsChanged", Integer.toString(keyboardCount));
            }
        }
    }

    /*
     * Returns true if the device is a real (non-virtual) mouse device.
     */
    private boolean isMouseDevice(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        int vendorId = inputDevice.getVendorId();
        // Virtual devices, devices with vendor ID 0, 1 or 0x2833 and devices
        // named like Daydream controllers are not counted as mice.
        boolean isVirtual = inputDevice.isVirtual();
        boolean isSpecialVendor = vendorId == 0 || vendorId == 1 || vendorId == 0x2833;
        boolean isException = isVirtual || isSpecialVendor;
        // All SOURCE_MOUSE bits must be present, not just any of them.
        boolean isMouse = (inputDevice.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
        // The name is lowercased so the "daydream" match ignores case.
        return isMouse && !isException && !inputDevice.getName().toLowerCase().contains("daydream");
    }

    /**
     * Starts listening for mouse and keyboard device changes.
     * @param gameObjectName The Unity game object that will listen for mouse and keyboard configuration messages.
     */
    public void addListener(String gameObjectName) {
        // The name is set before the forced updates so the initial state reaches this GameObject.
        this.gameObjectName = gameObjectName;
        Activity activity = UnityPlayer.currentActivity;
        // The InputManager is fetched once and reused on later calls.
        if (inputManager == null) {
            inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        }
        // Forced updates report the current state immediately, even when it equals the cached
        // state.
        updateMouseState(true);
        updateKeyboardState(true);
        if (listening) {
            return;
        }
        listening = true;
        // One listener serves every later call; a null handler runs callbacks on the calling
        // thread's looper.
        inputManager.registerInputDeviceListener(
            new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    // Any device change rescans all devices instead of checking only deviceId, so
                    // callers only see total state.
                    updateMouseState(false);
                    updateKeyboardState(false);
                }
                @Override
                public void onInputDeviceChanged(int deviceId) {
                    updateMouseState(false);
                    updateKeyboardState(false);
                }
                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    updateMouseState(false);
                    updateKeyboardState(false);
                }
            },
            null
        );
    }
}
