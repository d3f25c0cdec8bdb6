package com.meltatia.webview;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyCharacterMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowKeyCharacterMap;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputDeviceDetectorTest.ShadowNumericKeyCharacterMap.class)
public class InputDeviceDetectorTest {

    /** Character maps built with a non-zero pointer are numeric; the others, as Robolectric's, full. */
    @Implements(KeyCharacterMap.class)
    public static class ShadowNumericKeyCharacterMap extends ShadowKeyCharacterMap {
        @Implementation
        protected static int nativeGetKeyboardType(long ptr) {
            // A zero native pointer, as in the maps Robolectric loads, reports FULL. The non-zero
            // pointer given to NUMERIC_MAP reports NUMERIC, so two keyboards can differ only in
            // their map.
            return ptr == 0 ? KeyCharacterMap.FULL : KeyCharacterMap.NUMERIC;
        }
    }

    private static final KeyCharacterMap FULL_MAP = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private static final KeyCharacterMap NUMERIC_MAP =
        ReflectionHelpers.callConstructor(KeyCharacterMap.class, ClassParameter.from(long.class, 1L));

    private ShadowInputManager inputManager;

    @Before
    public void startActivity() {
        // Building the activity gives the InputManager whose shadow the tests fill with devices.
        MeltatiaUnityActivity activity = Robolectric.buildActivity(MeltatiaUnityActivity.class).setup().get();
        inputManager = shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE));
    }

    private static InputDevice.Builder device(int id, String name, int vendorId, int sources) {
        // Other devices default to a non-alphabetic type, so only keyboard() builds devices that
        // can count as keyboards.
        return new InputDevice.Builder().setId(id).setName(name).setVendorId(vendorId).setSources(sources)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).setKeyCharacterMap(FULL_MAP);
    }

    private static InputDevice keyboard(int id, KeyCharacterMap map) {
        return device(id, "keyboard", 2, InputDevice.SOURCE_KEYBOARD)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).setKeyCharacterMap(map).build();
    }

    /** The messages that reached the Unity stand-in. */
    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The listener that InputDeviceDetector registered with the InputManager. */
    private static InputManager.InputDeviceListener registeredListener() {
        // Reads the private listener list by reflection and unwraps the newest entry, which is the
        // detector's listener as long as it was the last one added.
        List<?> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        return ReflectionHelpers.getField(delegates.get(delegates.size() - 1), "mListener");
    }

    @Test
    public void reportsDevicesAtOnceAndOnEachChange() {
        // addListener sends the initial report itself, before any change: one mouse with vendor 2
        // and no keyboards.
        inputManager.addInputDevice(device(5, "USB mouse", 2, InputDevice.SOURCE_MOUSE).build());
        new InputDeviceDetector().addListener("Input");
        assertEquals(Arrays.asList("Input HandleMouseConnectionStateChanged true",
            "Input HandleNumberOfConnectedKeyboardsChanged 0"), unity());

        inputManager.addInputDevice(keyboard(6, FULL_MAP));
        // Each change sends only the state that moved. Adding keyboard 6 sends the count 1,
        // removing mouse 5 sends false, and neither change resends the other state.
        registeredListener().onInputDeviceAdded(6);
        inputManager.removeInputDevice(5);
        registeredListener().onInputDeviceRemoved(5);

        assertEquals(Arrays.asList("Input HandleMouseConnectionStateChanged true",
            "Input HandleNumberOfConnectedKeyboardsChanged 0",
            "Input HandleNumberOfConnectedKeyboardsChanged 1",
            "Input HandleMouseConnectionStateChanged false"), unity());
    }

    @Test
    public void countsOnlyRealMiceAndFullAlphabeticKeyboards() {
        // One counted mouse would make the report true, so each mouse-source device here is left
        // out: by negative id, by vendor 0, 1 or 0x2833, or by name. The expected count of 2
        // matches keyboards 9 and 10, with the numeric map of 7 and the negative id of -8 left
        // out.
        inputManager.addInputDevice(device(1, "touchscreen", 2, InputDevice.SOURCE_TOUCHSCREEN).build());
        inputManager.addInputDevice(device(-2, "virtual mouse", 2, InputDevice.SOURCE_MOUSE).build());
        inputManager.addInputDevice(device(3, "mouse", 0, InputDevice.SOURCE_MOUSE).build());
        inputManager.addInputDevice(device(4, "mouse", 1, InputDevice.SOURCE_MOUSE).build());
        inputManager.addInputDevice(device(5, "mouse", 0x2833, InputDevice.SOURCE_MOUSE).build());
        inputManager.addInputDevice(device(6, "Google DayDream controller", 2, InputDevice.SOURCE_MOUSE).build());
        inputManager.addInputDevice(keyboard(7, NUMERIC_MAP));
        inputManager.addInputDevice(keyboard(-8, FULL_MAP));
        inputManager.addInputDevice(keyboard(9, FULL_MAP));
        inputManager.addInputDevice(keyboard(10, FULL_MAP));
        new InputDeviceDetector().addListener("Input");

        assertEquals(Arrays.asList("Input HandleMouseConnectionStateChanged false",
            "Input HandleNumberOfConnectedKeyboardsChanged 2"), unity());
    }

    @Test
    public void changeThatKeepsTheStateSendsNothing() {
        new InputDeviceDetector().addListener("Input");
        // The change callback leaves both states as they were, so the two initial messages stay
        // the only ones.
        inputManager.addInputDevice(device(3, "mouse", 0, InputDevice.SOURCE_MOUSE).build());
        registeredListener().onInputDeviceChanged(3);

        assertEquals(2, unity().size());
    }
}
