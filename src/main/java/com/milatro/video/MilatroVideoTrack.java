package com.milatro.video;

import android.content.Context;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.ScreenCapturerAndroid;

/** A video track of a room: a local one that this user publishes, or a remote one of another participant. */
public class MilatroVideoTrack {
    public static final int FRAME_RATE = 30;

    public MilatroClient client;
    /** The server's id of the track, the user who publishes it and the room. */
    public String id;
    public String userPublish;
    public String roomId;
    public String serverPcId;
    public String localPcId;
    /** The key under which the room holds the track before the server names it; empty for a remote track. */
    public String key = "";
    public boolean audioEnable;
    public boolean videoEnable;
    public boolean screenCapture;
    public boolean player;
    public boolean local;
    public TrackType trackType = TrackType.CAMERA;
    public ScreenCapturerAndroid capturer;
    public VideoDimensions dimensions;

    public enum TrackType {
        CAMERA,
        SCREEN,
        PLAYER
    }

    /** What to send or receive of a track. */
    public static class Options {
        public boolean audio;
        public boolean video;
        public boolean screen;

        public boolean audioEnabled() {
            return audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public boolean isScreenCapture() {
            return screen;
        }
    }

    /** @return a remote track as the server describes it. */
    public static MilatroVideoTrack fromJson(MilatroClient client, String roomId, JSONObject json) throws JSONException {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.client = client;
        track.id = json.getString("serverId");
        track.audioEnable = json.getBoolean("audio");
        track.videoEnable = json.getBoolean("video");
        track.screenCapture = json.getBoolean("screen");
        track.player = json.optBoolean("isPlayer", false);
        track.userPublish = json.getString("userPublish");
        track.roomId = roomId;
        track.trackType = track.screenCapture ? TrackType.SCREEN : track.player ? TrackType.PLAYER : TrackType.CAMERA;
        return track;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userPublish;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public boolean audioEnabled() {
        return audioEnable;
    }

    public boolean videoEnabled() {
        return videoEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
    }

    public void setVideoEnable(boolean videoEnable) {
        this.videoEnable = videoEnable;
    }

    public void setIsLocal(boolean local) {
        this.local = local;
    }

    public void setIsScreenCapture(boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    /** Captures the screen at these dimensions through the capturer. */
    public void startScreenCapture(Context context, VideoDimensions dimensions, ScreenCapturerAndroid capturer) {
        this.dimensions = dimensions;
        this.capturer = capturer;
        capturer.initialize(context);
        capturer.startCapture(dimensions.width, dimensions.height, FRAME_RATE);
    }

    /** The server took the track: its capturer, where it isn't capturing yet, starts. */
    public void publish(Context context) {
        key = localPcId;
        if (capturer != null && !capturer.isCapturing()) {
            capturer.initialize(context);
            capturer.startCapture(dimensions.width, dimensions.height, FRAME_RATE);
        }
    }

    public void release() {
        if (capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
        }
    }
}
