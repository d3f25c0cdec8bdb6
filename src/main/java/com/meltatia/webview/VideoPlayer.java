package com.meltatia.webview;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages video playback using Android's MediaPlayer API.
 */
public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    public interface Listener {
        void onCurrentTimeChanged(String videoId, float currentTime);
        void onDurationChanged(String videoId, float duration);
        void onPlayStateChanged(String videoId, boolean playing);
        void onVideoCompleted(String videoId);
    }

    // Global flag for enabling or disabling view updates of all video players.
    private static boolean globalViewUpdatesEnabled = true;

    private Timer positionTimer;
    private boolean destroyed;
    // Video duration in seconds.
    private float duration = 0;
    // Set when a new frame is available in render-on-demand mode; consumed by render().
    private boolean pendingFrame;
    private boolean looping;
    private MediaPlayer mediaPlayer;
    private boolean renderOnDemand;
    private boolean muted;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private String source;
    private int texture;
    private String videoId;

    /**
     * Position polling period: 250 ms means at most four onCurrentTimeChanged events per second.
     */
    private final long updateIntervalMs = 250;

    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    // Video playback position in seconds.
    private float currentTime = 0f;
    // Stereo mode, which can be "none" or "top-bottom". Used for 360 and 3D video. This value is initialized as "none".
    private String stereoMode = "none";
    // Video view lock for coordinating multi-threaded access.
    private ReentrantReadWriteLock viewLock = new ReentrantReadWriteLock();
    private boolean updatesEnabled = true;
    private float volume = 1.0f;

    /**
     * Creates a video player that renders into the given surface texture.
     * @param surfaceTexture The Unity surface texture for rendering video.
     * @param texture The OpenGL texture object ID for rendering video.
     * @param videoId ID of the video used to interact with the registered listener.
     * @param renderOnDemand True if frames should only be drawn when render() is called.
     */
    public VideoPlayer(SurfaceTexture surfaceTexture, int texture, String videoId, boolean renderOnDemand) {
        this.surfaceTexture = surfaceTexture;
        this.texture = texture;
        // This player gets every new-frame callback and, depending on renderOnDemand, updates the
        // texture at once or defers it.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        this.videoId = videoId;
        this.renderOnDemand = renderOnDemand;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Starts a timer that reports playback position changes to the listeners.
     */
    private void startPositionUpdates() {
        // A new Timer thread is created on each start; callers stop the old one first or it keeps
        // running.
        positionTimer = new Timer();
        positionTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    float currentTimeSeconds;
                    // Guards against a tick that runs after destroy() released the MediaPlayer;
                    // destroy() holds the same lock, so it cannot release the player in between.
                    synchronized (VideoPlayer.this) {
                        if (destroyed) {
                            return;
                        }
                        // MediaPlayer gives milliseconds; e.g. 1500 ms becomes 1.5 s.
                        currentTimeSeconds = mediaPlayer.getCurrentPosition() / 1000f;
                    }
                    // Listeners are notified only when the position moved, so paused ticks send
                    // nothing.
                    if (currentTime != currentTimeSeconds) {
                        currentTime = currentTimeSeconds;
                        for (Listener listener : listeners) {
                            // Each listener is isolated so one throwing handler does not stop the
                            // others or kill the timer.
                            try {
                                listener.onCurrentTimeChanged(videoId, currentTime);
                            } catch (Exception e) {
                                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onCurrentTimeChanged handler", e);
                            }
                        }
                    }
                }
            },
            0,
            updateIntervalMs
        );
    }

    private void stopPositionUpdates() {
        if (positionTimer != null) {
            positionTimer.cancel();
        }
        positionTimer = null;
    }

    private void updateSurfaceTexture() {
        if (renderOnDemand) {
            pendingFrame = true;
        } else if (globalViewUpdatesEnabled && updatesEnabled) {
            // Locking on the SurfaceTexture keeps this update from overlapping the one in
            // render().
            synchronized (surfaceTexture) {
                surfaceTexture.updateTexImage();
            }
        }
    }

    /**
     * Disables view updates of all video players.
     */
    public static void globallyDisableViewUpdates() {
        globalViewUpdatesEnabled = false;
    }

    /**
     * Enables view updates of all video players. By default, view updates are enabled so it's only necessary to call
     * this method if they've been disabled by a previous call to globallyDisableViewUpdates().
     */
    public static void globallyEnableViewUpdates() {
        globalViewUpdatesEnabled = true;
    }

    /**
     * Adds a listener for video player events.
     * @param listener A class implementing the video player listener interface.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Clears the video source.
     */
    public void clearSource() {
        // Pausing first stops the position timer before reset puts the player in the idle state.
        pause();
        mediaPlayer.reset();
        source = null;
    }

    /**
     * Removes MediaPlayer and cleanup resources.
     */
    public synchronized void destroy() {
        // Set first so a timer tick that has not yet read the position sees it and skips the
        // released player.
        destroyed = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        stopPositionUpdates();
        // Reset and then release frees native resources; the player cannot be used after this.
        mediaPlayer.reset();
        mediaPlayer.release();
        surface.release();
    }

    /**
     * Disables view updates of this video player.
     */
    public void disableViewUpdates() {
        // The write lock pairs with the view lock's readers; unlock follows directly since the
        // assignment cannot throw.
        viewLock.writeLock().lock();
        updatesEnabled = false;
        viewLock.writeLock().unlock();
    }

    /**
     * Enables view updates of this video player, but only if class-level updating is also enabled.
     */
    public void enableViewUpdates() {
        viewLock.writeLock().lock();
        updatesEnabled = true;
        viewLock.writeLock().unlock();
    }

    /**
     * Forces video frames to be drawn to the SurfaceTexture.
     */
    public void forceDraw() {
        updateSurfaceTexture();

        if (mediaPlayer.isPlaying()) {
            return;
        }

        // If playback is paused, force a frame to render.
        int duration = mediaPlayer.getDuration();
        int currentPosition = mediaPlayer.getCurrentPosition();
        // At the end of playback, seeking to the same position is skipped.
        boolean atEndOfVideo = duration == currentPosition;
        if (!atEndOfVideo) {
            // Seeking to the current position makes a paused player decode and emit a frame, which
            // arrives through onFrameAvailable.
            mediaPlayer.seekTo(currentPosition);
        }
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public float getDuration() {
        return duration;
    }

    public String getStereoMode() {
        return stereoMode;
    }

    public int getTexture() {
        return texture;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Forwards an event when the end of the video has been reached.
     * @param player Unused by default.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // The timer stops on completion; playing again restarts it.
        stopPositionUpdates();
        for (Listener listener : listeners) {
            try {
                listener.onVideoCompleted(videoId);
            } catch (Exception e) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onVideoCompleted handler", e);
            }
        }
    }

    /**
     * Logs a MediaPlayer error.
     * @param player Unused by default.
     * @param what What type of error occurred.
     * @param extra Extra code specific to error.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e("VideoPlayer", String.format("A MediaPlayer error occurred: %d, %d", what, extra));
        // The player needs a reset after an error, so the next play loads the source again.
        source = null;
        // Returning false means the error is not handled, so MediaPlayer will also call
        // onCompletion.
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        updateSurfaceTexture();
    }

    /**
     * Starts video playback once the media has been prepared.
     * @param player Unused by default.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Call resize for 3D videos before emitting VideoPlayer events.
        if (stereoMode.equals("top-bottom")) {
            // For top-bottom stereo, the buffer is sized to the full video frame before listeners
            // see the duration.
            resize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        // Milliseconds to seconds, e.g. 90000 becomes 90.0.
        duration = mediaPlayer.getDuration() / 1000f;
        for (Listener listener : listeners) {
            try {
                listener.onDurationChanged(videoId, duration);
            } catch (Exception e) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onDurationChanged handler", e);
            }
        }
        // Playback starts automatically once prepared; looping is applied here because reset
        // clears it.
        mediaPlayer.start();
        mediaPlayer.setLooping(looping);
        startPositionUpdates();
        for (Listener listener : listeners) {
            try {
                listener.onPlayStateChanged(videoId, true);
            } catch (Exception e) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
            }
        }
    }

    /**
     * Pauses video playback.
     */
    public void pause() {
        if (!mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        stopPositionUpdates();
    }

    /**
     * Begins playing a video at a given URL.
     * @param url String path to the video.
     */
    public void play(String url) {
        try {
            // If the source is unchanged, resume playback of the current video.
            if (source != null && source.equals(url)) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(looping);
                    startPositionUpdates();
                    for (Listener listener : listeners) {
                        try {
                            listener.onPlayStateChanged(videoId, true);
                        } catch (Exception e) {
                            Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
                        }
                    }
                }
                return;
            }
            // The source is stored before loading; a failed load clears it, so a retry with the
            // same URL loads it again.
            source = url;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            stopPositionUpdates();
            mediaPlayer.reset();
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            if (url.startsWith("file:///android_asset/")) {
                String relativePath = url.substring(22);
                AssetFileDescriptor descriptor = context.getAssets().openFd(relativePath);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(url));
            }
            // Preparing is asynchronous; playback and events follow in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            source = null;
            Log.e("VideoPlayer", "An exception occurred while triggering video playback", e);
        }
    }

    /**
     * Internal method for rendering an updated SurfaceTexture if required.
     */
    public void render() {
        // In continuous mode frames are already applied in onFrameAvailable.
        if (!renderOnDemand) {
            return;
        }
        if (pendingFrame) {
            synchronized (surfaceTexture) {
                pendingFrame = false;
                surfaceTexture.updateTexImage();
            }
        }
    }

    /**
     * Resize the current video view.
     * @param width int representation of the new video width.
     * @param height int representation of the new video height.
     */
    public void resize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * Set the current time to start or resume video playback from.
     * @param currentTime Float number of seconds to seek to.
     */
    public void setCurrentTime(float currentTime) {
        // Seconds to milliseconds, truncated: 2.5 s becomes 2500 ms.
        mediaPlayer.seekTo((int)(1000 * currentTime));
    }

    /**
     * Set if videos should loop and replay once completed.
     * @param looping True starts video replay when completed, false otherwise.
     */
    public void setLooping(boolean looping) {
        // Only stored; it takes effect on the next start in play() or onPrepared.
        this.looping = looping;
    }

    /**
     * Boolean to set if the mediaPlayer should be muted.
     * @param muted True to stop mediaPlayer audio, false otherwise.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        // The stored volume is kept while muted so unmuting restores it.
        float volume = muted ? 0f : this.volume;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Set stereo mode for 360-degree or 3D stereo mode.
     * @param stereoMode String representation of stereo mode.
     */
    public void setStereoMode(String stereoMode) {
        // Anything other than "top-bottom" is stored as "none"; a null argument throws.
        this.stereoMode = stereoMode.equals("top-bottom") ? "top-bottom" : "none";
    }

    /**
     * Set the volume of the mediaPlayer.
     * @param volume Number between 0 and 1 as the level to set the volume to. 0 for off completely and 1 for full volume.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        // While muted the new volume is only stored and is applied on unmute.
        if (!muted) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
