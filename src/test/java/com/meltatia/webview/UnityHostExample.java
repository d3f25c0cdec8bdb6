package com.meltatia.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the plugin as Android would, and this class does what Unity's
 * scripts would. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        // The Unity stand-in logs each message under tag "Unity".
        ShadowLog.stream = System.out;
        MeltatiaUnityActivity activity = Robolectric.buildActivity(MeltatiaUnityActivity.class).setup().get();

        // Calling onRequestPermissionsResult directly plays the part of the system's reply to a
        // request.
        activity.addPermissionResultListener(Manifest.permission.CAMERA,
            granted -> System.out.println("Permission " + Manifest.permission.CAMERA + " granted: " + granted));
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_GRANTED});

        // Logs the current mouse state and keyboard count at once.
        new InputDeviceDetector().addListener("InputDevices");

        // Robolectric's ShadowMediaPlayer stands in for the device's decoder: a 3 s video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // false draws each frame as it arrives instead of waiting for render().
        VideoPlayer player = new VideoPlayer(new SurfaceTexture(1), 1, "video", false);
        player.addListener(new GameObjectVideoPlayerListener("Video"));
        player.play("file:///android_asset/placeholder.mp4");
        // Three one-second steps cover the whole 3 s video, so completion is reached.
        for (int second = 0; second < 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The position timer runs on its own thread, every 250 ms.
            Thread.sleep(300);
        }
        // Stops the position timer thread and releases the media player.
        player.destroy();
    }
}
