/*
 * Prepares a video-only screen-share track and starts it once the user grants Android's
 * screen-capture permission. The capture size is taken from the window when the track is created.
 * There are two ways to use it. Built from an AppCompatActivity, it registers an activity-result
 * launcher, so startCapture(callback) handles the permission result itself. Built from a plain
 * Activity, startCapture(requestCode, callback) goes through startActivityForResult, and the host
 * must pass the returned Intent to createCapture. Either way, the stored callback receives
 * screenTrack once capture has started.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.ScreenCapturerAndroid;

public class MilatroScreenCapture {
    public Activity activity;
    /**
     * Assigned only by the AppCompatActivity constructor; the one-argument startCapture depends on
     * it.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    public MediaProjectionManager projectionManager;
    public CallbackListener<MilatroVideoTrack> callback;

    public MilatroVideoTrack screenTrack;
    /**
     * Fixed at construction, so later rotation or resizing does not change the capture size.
     */
    public VideoDimensions dimensions;

    /**
     * registerForActivityResult runs in the constructor because AndroidX requires registration
     * before the activity is started; this constructor does not assign the activity field.
     */
    public MilatroScreenCapture(final AppCompatActivity activity) {
        screenTrack = new MilatroVideoTrack();
        screenTrack.setVideoEnable(true);
        screenTrack.setAudioEnable(false);
        screenTrack.setIsLocal(false);
        screenTrack.setIsScreenCapture(true);
        screenTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            // On Android 11 and later the size is the window bounds minus the system-bar insets,
            // for example 1080x2400 with an 80 top and 48 bottom inset gives 1080x2272.
            dimensions = new VideoDimensions(metrics.getBounds().width() - insets.left - insets.right, metrics.getBounds().height() - insets.top - insets.bottom);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            // Older versions use half the real display size, for example 1080x2400 gives 540x1200.
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        resultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Any result other than RESULT_OK starts nothing and leaves the callback uncalled.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    screenTrack.startScreenCapture(activity, dimensions, new ScreenCapturerAndroid(result.getData(), new ScreenCaptureCallback(this)));
                    if (callback != null) {
                        callback.onSuccess(screenTrack);
                    }
                }
            }
        });

        // The projection service is fetched through the application context rather than the
        // activity.
        projectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * This constructor registers no launcher, so capture must be started with the requestCode
     * overload and finished with createCapture.
     */
    public MilatroScreenCapture(final Activity activity) {
        this.activity = activity;
        screenTrack = new MilatroVideoTrack();
        screenTrack.setVideoEnable(true);
        screenTrack.setAudioEnable(false);
        screenTrack.setIsLocal(false);
        screenTrack.setIsScreenCapture(true);
        screenTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            dimensions = new VideoDimensions(metrics.getBounds().width() - insets.left - insets.right, metrics.getBounds().height() - insets.top - insets.bottom);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        projectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startCapture(final CallbackListener<MilatroVideoTrack> callback) {
        this.callback = callback;
        // Shows the system permission prompt; capture starts in the launcher callback registered
        // by the constructor.
        resultLauncher.launch(projectionManager.createScreenCaptureIntent());
    }

    public void startCapture(int requestCode, final CallbackListener<MilatroVideoTrack> callback) {
        this.callback = callback;
        // The result goes to the host activity's onActivityResult under requestCode, not to this
        // class.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
    }

    /**
     * The intent must be the data returned with a RESULT_OK screen-capture result; capture starts
     * immediately, and the projection stop callback only calls the base method.
     */
    public void createCapture(Intent intent) {
        screenTrack.startScreenCapture(activity, dimensions, new ScreenCapturerAndroid(intent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }
        }));
        if (callback != null) {
            callback.onSuccess(screenTrack);
        }
    }

    /**
     * Picks the constructor that matches the activity type, which decides which startCapture
     * overload can be used.
     */
    public static class Builder {

        public MilatroScreenCapture buildWithActivity(final Activity activity) {
            return new MilatroScreenCapture(activity);
        }

        public MilatroScreenCapture buildWithAppCompatActivity(final AppCompatActivity activity) {
            return new MilatroScreenCapture(activity);
        }

    }
}
