package com.meltatia.webview;

import com.unity3d.player.UnityPlayer;

/**
 * Proxy for a VideoPlayer.Listener to forward messages to Unity GameObjects.
 */
public class GameObjectVideoPlayerListener implements VideoPlayer.Listener {

    /**
     * Every event is sent to this single GameObject by name; videoId is not included in any
     * message.
     */
    private String gameObjectName;

    public GameObjectVideoPlayerListener(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    /**
     * Forwards onCurrentTimeChanged to the Unity GameObject as a message.
     * @param videoId ID of the video player emitting the event.
     * @param currentTime New current time of the video player in seconds.
     */
    @Override
    public void onCurrentTimeChanged(String videoId, float currentTime) {
        // Unity messages carry a single string, so the float is sent as Float.toString text, e.g.
        // "12.5", and the Unity handler must parse it.
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleCurrentTimeChanged", Float.toString(currentTime));
    }

    /**
     * Forwards onDurationChanged to the Unity GameObject as a message.
     * @param videoId ID of the video player emitting the event.
     * @param duration Duration of the video player in seconds.
     */
    @Override
    public void onDurationChanged(String videoId, float duration) {
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleDurationChanged", Float.toString(duration));
    }

    /**
     * Forwards onPlayStateChanged to the Unity GameObject as a message.
     * @param videoId ID of the video player emitting the event.
     * @param playing True if the video player is playing, false otherwise.
     */
    @Override
    public void onPlayStateChanged(String videoId, boolean playing) {
        // Sent as "true" or "false" text.
        UnityPlayer.UnitySendMessage(gameObjectName, "HandlePlayStateChanged", Boolean.toString(playing));
    }

    /**
     * Forwards onVideoCompleted to the Unity GameObject as a message.
     * @param videoId ID of the video player emitting the event.
     */
    @Override
    public void onVideoCompleted(String videoId) {
        // Completion has no payload, so an empty string is sent as the message argument.
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleVideoCompleted", "");
    }
}
