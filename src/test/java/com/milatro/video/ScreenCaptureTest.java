/*
 * Checks that screen capture started from an AppCompatActivity or from a plain Activity yields a
 * running SCREEN track sized to the window. The first test also publishes that track to a room on
 * the test server. In the AppCompat test the permission result is delivered through the activity.
 * In the plain Activity test it is passed to createCapture by hand.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import androidx.appcompat.app.AppCompatActivity;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen capture from both kinds of activity, and publishing its track. */
public class ScreenCaptureTest extends ServerTest {

    /**
     * The capturer's width and height must equal the current window bounds, so a mismatch with the
     * Robolectric display fails here.
     */
    void assertCapturesScreen(Activity activity, MilatroVideoTrack track) {
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, track.trackType);
        assertTrue(track.capturer.isCapturing());
        assertEquals(bounds.width(), track.capturer.width);
        assertEquals(bounds.height(), track.capturer.height);
    }

    @Test
    public void captureFromAppCompatActivityAndPublish() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat needs a Theme.AppCompat theme, so it is set on the activity before create()
        // runs.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.create().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithAppCompatActivity(activity);
        controller.start().resume();
        Events recorder = new Events();
        Events.Callback<MilatroVideoTrack> callback = recorder.callback();
        capture.startCapture(callback);
        // startCapture launched an activity for result, which is taken from the shadow and
        // answered with RESULT_OK so the capture can proceed.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        MilatroVideoTrack track = (MilatroVideoTrack) recorder.ok(callback);
        assertCapturesScreen(activity, track);

        MilatroClient client = connect("a");
        Events events = this.events.get(client);
        MilatroRoom room = MilatroVideo.joinRoom(client, "room-1", events);
        events.await("roomConnected");
        Events.Status status = events.status();
        room.publish(track, status);
        events.ok(status);
        assertTrue(track.getId().startsWith("track-"));
        Events.Status sent = events.status();
        room.sendMessage(new JSONObject(), sent);
        events.ok(sent);
        assertEquals(1, room.getVideoTracks().size());
        // An empty list means no events other than those already awaited or checked were recorded
        // for this client.
        assertEquals("[]", events.names().toString());
    }

    @Test
    public void captureFromActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithActivity(activity);
        Events recorder = new Events();
        Events.Callback<MilatroVideoTrack> callback = recorder.callback();
        // The request code 7 given here must be the one on the started activity.
        capture.startCapture(7, callback);
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The result Intent is handed to createCapture directly instead of being delivered to the
        // activity.
        capture.createCapture(new Intent());
        assertCapturesScreen(activity, (MilatroVideoTrack) recorder.ok(callback));
    }
}
