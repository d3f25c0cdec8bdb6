/*
 * Robolectric tests of VideoPlayer, which plays a URL or asset into a SurfaceTexture and reports
 * duration, play state, position and completion to a Unity object through
 * GameObjectVideoPlayerListener. ShadowMediaPlayer makes every source a 3 s video and hands each
 * new MediaPlayer and its shadow to the test. The main looper's clock is moved by hand to fire
 * prepare and completion. The position timer runs on its own thread and is awaited by polling the
 * "Unity" log.
 */
package com.meltatia.webview;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static final String URL = "https://example.com/video.mp4";
    private static final String ASSET = "file:///android_asset/placeholder.mp4";

    /** Counts the frames drawn and keeps the last buffer size set. */
    private static class CountingSurfaceTexture extends SurfaceTexture {
        int draws;
        /**
         * Stays null until the player resizes the buffer, so a resize can be told from none.
         */
        String bufferSize;

        CountingSurfaceTexture() {
            super(1);
        }

        @Override
        public void updateTexImage() {
            draws++;
        }

        @Override
        public void setDefaultBufferSize(int width, int height) {
            bufferSize = width + "x" + height;
        }
    }

    private final CountingSurfaceTexture texture = new CountingSurfaceTexture();
    /**
     * Set by the create listener to the MediaPlayer created most recently and its shadow.
     */
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer shadowPlayer;
    private VideoPlayer player;

    @Before
    public void setUp() {
        // Setting up the activity creates its Unity player view, which stores the activity in
        // UnityPlayer.currentActivity.
        Robolectric.buildActivity(MeltatiaUnityActivity.class).setup();
        // A 3 s video that is prepared at once, for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            shadowPlayer = shadow;
        });
        // With false as the last argument, frames are drawn as soon as they arrive; the on-demand
        // test covers true.
        player = new VideoPlayer(texture, 1, "video", false);
        player.addListener(new GameObjectVideoPlayerListener("Video"));
    }

    @After
    public void destroy() {
        player.destroy();
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks due within millis of fake time; this is where prepare,
        // playback progress and completion happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The messages that reached the Unity stand-in. */
    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static int count(String message) {
        return Collections.frequency(unity(), message);
    }

    /** Waits for the position timer, which runs on its own thread, to send a message. */
    private static void awaitUnity(String message) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 s, then fails with the whole log as the
        // message.
        for (int i = 0; i < 500 && count(message) == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(unity().toString(), count(message) > 0);
    }

    @Test
    public void playsUrlsAndAssetsIntoUnity() throws InterruptedException {
        player.play(URL);
        // Preparing sends the 3000 ms duration as 3.0 s, then the play state. Completion, after
        // 3000 ms in all, sends an empty message, hence the trailing space.
        advance(0);
        assertEquals(Arrays.asList("Video HandleDurationChanged 3.0", "Video HandlePlayStateChanged true"), unity());
        advance(1000);
        awaitUnity("Video HandleCurrentTimeChanged 1.0");
        advance(2000);
        assertEquals(1, count("Video HandleVideoCompleted "));

        ShadowLog.clear();
        player.play(ASSET);
        advance(3000);
        assertEquals(1, count("Video HandleDurationChanged 3.0"));
        assertEquals(1, count("Video HandlePlayStateChanged true"));
        assertEquals(1, count("Video HandleVideoCompleted "));
    }

    @Test
    public void sameUrlResumesWhileNewUrlReloads() throws InterruptedException {
        player.play(URL);
        advance(1000);
        player.pause();
        assertFalse(player.isPlaying());
        // The same URL while paused resumes at 1000 ms without a new load, so only the play state
        // is sent again.
        player.play(URL);
        assertTrue(player.isPlaying());
        assertEquals(1000, mediaPlayer.getCurrentPosition());
        assertEquals(2, count("Video HandlePlayStateChanged true"));

        player.play(ASSET);
        advance(0);
        assertEquals(2, count("Video HandleDurationChanged 3.0"));
        assertEquals(0, mediaPlayer.getCurrentPosition());
        // The old video's position timer is stopped too: a seek while paused sends no time.
        player.pause();
        player.setCurrentTime(2);
        advance(0);
        Thread.sleep(500);
        assertEquals(0, count("Video HandleCurrentTimeChanged 2.0"));

        // clearSource returns the MediaPlayer to IDLE, so the next play loads again, even for the
        // source just played.
        player.clearSource();
        assertEquals(State.IDLE, shadowPlayer.getState());
        player.play(ASSET);
        advance(0);
        assertEquals(3, count("Video HandleDurationChanged 3.0"));
    }

    @Test
    public void sameUrlLoadsAgainAfterAFailedLoadOrAnError() {
        // A null MediaInfo makes this first load fail, so the same URL after it is loaded rather
        // than resumed. An error likewise forces a reload.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        player.play(URL);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.play(URL);
        advance(0);
        assertEquals(1, count("Video HandleDurationChanged 3.0"));

        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.play(URL);
        advance(0);
        assertEquals(2, count("Video HandleDurationChanged 3.0"));
    }

    @Test
    public void loopingVolumeAndSeekingReachTheMediaPlayer() {
        player.setLooping(true);
        player.play(URL);
        // Looping set before play reaches the MediaPlayer only once advance(0) has prepared it.
        assertFalse(mediaPlayer.isLooping());
        advance(0);
        assertTrue(mediaPlayer.isLooping());

        player.setVolume(0.5f);
        // Muting sets both channels to 0, and a volume set while muted stays silent. Unmuting
        // restores the latest volume, 0.8 rather than 0.5.
        player.setMuted(true);
        assertEquals(0f, shadowPlayer.getLeftVolume(), 0f);
        player.setVolume(0.8f);
        assertEquals(0f, shadowPlayer.getRightVolume(), 0f);
        player.setMuted(false);
        assertEquals(0.8f, shadowPlayer.getLeftVolume(), 0f);

        // Seconds become milliseconds: 2.5 s seeks to 2500.
        player.setCurrentTime(2.5f);
        advance(0);
        assertEquals(2500, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void topBottomStereoResizesToTheVideo() {
        // An unsupported mode is refused and "none" stays, and "none" does not resize the buffer.
        player.setStereoMode("side-by-side");
        assertEquals("none", player.getStereoMode());
        player.play(URL);
        advance(0);
        assertNull(texture.bufferSize);

        player.setStereoMode("top-bottom");
        player.play(ASSET);
        // The video size is set before advance(0), so preparing in top-bottom mode sees 640 by 720
        // and sizes the buffer to match.
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 640);
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 720);
        advance(0);
        assertEquals("640x720", texture.bufferSize);
    }

    @Test
    public void framesAreDrawnOnDemandOrAtOnceUnlessDisabled() {
        VideoPlayer onDemand = new VideoPlayer(texture, 1, "video", true);
        // On demand, an arriving frame is drawn only by the next render, and a second render
        // without a new frame draws nothing.
        onDemand.onFrameAvailable(texture);
        assertEquals(0, texture.draws);
        onDemand.render();
        onDemand.render();
        assertEquals(1, texture.draws);
        onDemand.destroy();

        // In immediate mode a frame is drawn on arrival, leaving nothing for render. The instance
        // switch and the global switch each block drawing, and the global one blocks even while
        // the instance is enabled.
        player.onFrameAvailable(texture);
        assertEquals(2, texture.draws);
        player.render();
        player.disableViewUpdates();
        player.onFrameAvailable(texture);
        assertEquals(2, texture.draws);
        player.enableViewUpdates();
        VideoPlayer.globallyDisableViewUpdates();
        try {
            player.onFrameAvailable(texture);
        } finally {
            VideoPlayer.globallyEnableViewUpdates();
        }
        assertEquals(2, texture.draws);
        player.onFrameAvailable(texture);
        assertEquals(3, texture.draws);
    }

    @Test
    public void forceDrawSeeksAPausedPlayerUnlessAtTheEnd() {
        player.play(URL);
        advance(1000);
        player.pause();
        // The seek delay keeps the seek pending, so its target, the paused position 1000, can be
        // read.
        shadowPlayer.setSeekDelay(100);
        player.forceDraw();
        assertEquals(1000, shadowPlayer.getPendingSeek());

        advance(3000);
        player.play(URL);
        // At the end of the video forceDraw issues no seek.
        advance(3000);
        player.forceDraw();
        assertEquals(-1, shadowPlayer.getPendingSeek());
    }

    @Test
    public void throwingListenerDoesNotStopTheOthers() {
        // The first listener throws on duration, yet the second must still get duration and
        // completion once each.
        VideoPlayer.Listener throwing = new GameObjectVideoPlayerListener(null) {
            @Override
            public void onDurationChanged(String videoId, float duration) {
                throw new IllegalStateException();
            }
        };
        VideoPlayer failing = new VideoPlayer(texture, 1, "video", false);
        failing.addListener(throwing);
        failing.addListener(new GameObjectVideoPlayerListener("Video"));
        failing.play(URL);
        advance(3000);
        failing.destroy();

        assertEquals(1, count("Video HandleDurationChanged 3.0"));
        assertEquals(1, count("Video HandleVideoCompleted "));
    }

    @Test
    public void destroyStopsPositionUpdatesAndReleases() throws InterruptedException {
        player.play(URL);
        advance(0);
        // Destroy stops the position timer, so no time arrives after it, and it releases the
        // MediaPlayer to END.
        player.destroy();
        advance(1000);
        Thread.sleep(500);

        assertEquals(0, count("Video HandleCurrentTimeChanged 1.0"));
        assertEquals(State.END, shadowPlayer.getState());
    }
}
