/*
 * Robolectric tests of MeltatiaUnityActivity. The first checks that the app's launch intent opens
 * it with a focused MeltatiaUnityPlayer as its content view. The second checks that permission
 * results reach only the listeners added for each permission, in the order they were added.
 */
package com.meltatia.webview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeltatiaUnityActivityTest {

    @Test
    public void launcherStartsActivityWithFocusedUnityPlayer() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the package manifest, so this fails if another
        // activity is the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MeltatiaUnityActivity.class.getName(), launch.getComponent().getClassName());

        MeltatiaUnityActivity activity = Robolectric.buildActivity(MeltatiaUnityActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MeltatiaUnityPlayer);
        assertTrue(content.getChildAt(0).isFocused());
    }

    @Test
    public void permissionResultsReachOnlyTheirOwnListeners() {
        MeltatiaUnityActivity activity = Robolectric.buildActivity(MeltatiaUnityActivity.class).setup().get();
        List<String> results = new ArrayList<String>();
        activity.addPermissionResultListener(Manifest.permission.CAMERA, granted -> results.add("camera " + granted));
        activity.addPermissionResultListener(Manifest.permission.CAMERA, granted -> results.add("camera again " + granted));
        activity.addPermissionResultListener(Manifest.permission.RECORD_AUDIO, granted -> results.add("audio " + granted));

        // Location has no listener and is passed over. The granted camera result reaches both
        // camera listeners in order, and the second call, with request code 2, still delivers the
        // denied audio result.
        activity.onRequestPermissionsResult(1,
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(Arrays.asList("camera true", "camera again true", "audio false"), results);
    }
}
