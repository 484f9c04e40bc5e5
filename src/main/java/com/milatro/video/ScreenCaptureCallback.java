package com.milatro.video;

import android.media.projection.MediaProjection;

/** Hears the end of a screen capture that the owner started. */
public class ScreenCaptureCallback extends MediaProjection.Callback {
    public ScreenCaptureCallback(Object owner) {
    }
}
