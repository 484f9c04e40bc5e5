package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * STAND-IN for the WebRTC media engine's screen capturer (the real one is served only as an Android
 * AAR whose native code can't load off a device). It records what it is asked to capture; it
 * captures no frames.
 */
public class ScreenCapturerAndroid {
    public final Intent permissionData;
    public final MediaProjection.Callback callback;
    public Context context;
    public int width;
    public int height;
    public int frameRate;
    public boolean capturing;
    public boolean disposed;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.permissionData = permissionData;
        this.callback = callback;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void startCapture(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        capturing = true;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void stopCapture() {
        capturing = false;
        if (callback != null) {
            callback.onStop();
        }
    }

    public void dispose() {
        disposed = true;
    }
}
