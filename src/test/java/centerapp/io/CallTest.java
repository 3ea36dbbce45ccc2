/*
 * Robolectric tests of the incoming-call flow, each starting from a fresh Host. A data push built
 * by call() goes to the messaging service. The tests then check the posted notification, the
 * full-screen screen, the results the web layer's callbacks get and the request that reaches the
 * backend. A ringing notification is looked up by the "incoming_call" tag and the hash of its
 * connection ID, so each call is found on its own.
 */
package centerapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A push rings, and the user or the other side ends the call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Builds a push's data for the caller Ana, with a message ID derived from the connection ID.
     * The extra arguments are read in pairs, key then value, and may add keys or override them;
     * for example, call("c1", "rejectCall", "true") adds the reject flag. So more needs an even
     * length.
     */
    static Map<String, String> call(String connectionID, String... more) {
        Map<String, String> data = new HashMap<>();
        data.put("displayName", "Ana");
        data.put("body", "Call from Ana");
        data.put("callRoom", "room-1");
        data.put("image", "http://localhost:1/ana.png");
        data.put("messageID", "m-" + connectionID);
        data.put("connectionID", connectionID);
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        return data;
    }

    /**
     * Returns null once that call's ringing notification has been cancelled.
     */
    Notification incoming(Host host, String connectionID) {
        return shadowOf(host.notifications).getNotification("incoming_call", connectionID.hashCode());
    }

    /**
     * With the app open and a listener for the event, a call rings and the user presses a notification
     * button: the ringing ends and the listener gets the call data with the event as its action.
     */
    JSONObject pressWithListener(Host host, String event, String button) throws Exception {
        host.launch(null);
        String listener = host.web("CordovaCall", "registerEvent", "[\"" + event + "\"]");
        host.push(call("c1"));
        host.press(button);
        assertNull(incoming(host, "c1"));
        assertEquals(listener, host.results.get(0).callbackId);
        JSONObject data = new JSONObject(host.results.get(0).payload);
        assertEquals(event, data.getString("action"));
        return data;
    }

    @Test
    public void pushRingsWithNotificationAndCirclePicture() throws Exception {
        Host host = new Host();
        File picture = File.createTempFile("ana", ".png");
        // A 60x40 transparent PNG. The circle crop keeps a 40-pixel square, which the width check
        // below expects.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB), "png", picture);
        // The image key is overridden with the file's URI, and isVideoCall is set so that the
        // video icon is expected.
        host.push(call("c1", "isVideoCall", "true", "image", picture.toURI().toString()));
        Notification notification = incoming(host, "c1");
        assertEquals("Incoming calls", notification.getChannelId());
        // The ongoing flag keeps the ringing notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // texts() quotes text views and names resource icons by their entry names, each followed
        // by a space. endsWith leaves room for any views before the caller's name.
        assertTrue(host.texts(notification).endsWith("\"Ana\" \"Call from Ana\" [ic_baseline_phone_missed_24] [ic_baseline_videocam_24] "));
        ImageView image = notification.contentView.apply(host.app, new FrameLayout(host.app))
                .findViewById(R.id.incoming_call_profile_picture);
        // 40 is the shorter side of the 60x40 source, left after the square crop.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callerWithoutPictureStillRings() throws Exception {
        Host host = new Host();
        Map<String, String> data = call("c1");
        // A push without an image key must still post its ringing notification.
        data.remove("image");
        host.push(data);
        assertNotNull(incoming(host, "c1"));
    }

    @Test
    public void screenShowsCallerAndDeclineCloses() throws Exception {
        Host host = new Host();
        host.push(call("c1"));
        host.fullScreen();
        Activity screen = host.top().get();
        assertEquals("Ana", ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Call from Ana", ((TextView) screen.findViewById(R.id.message_description)).getText().toString());
        // The screen turns on and shows over the locked keyguard through the activity's own
        // settings, and it clears both when decline closes it.
        assertTrue(shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());
        host.tap("decline_btn");
        assertTrue(screen.isDestroyed());
        assertFalse(shadowOf(screen).getShowWhenLocked() || shadowOf(screen).getTurnScreenOn());
    }

    @Test
    public void beforeAndroid81TheScreenShowsOverTheLockScreenByItsWindowFlags() throws Exception {
        Host host = new Host();
        host.push(call("c1"));
        // Lowering SDK_INT to Android 8.0 before the screen starts makes it use window flags,
        // because the activity methods for showing when locked and turning the screen on arrived
        // in 8.1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        host.fullScreen();
        Activity screen = host.top().get();
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with the two flags checks that both are set, whatever other flags the window
        // has.
        assertEquals(flags, screen.getWindow().getAttributes().flags & flags);
        host.tap("decline_btn");
        assertEquals(0, screen.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void answerReachesTheWebLayerAndEndsTheRinging() throws Exception {
        Host host = new Host();
        JSONObject data = pressWithListener(host, "answer", "answer_notify_btn");
        // Answering leaves MainActivity on top of the activity stack.
        assertTrue(host.top().get() instanceof MainActivity);
        assertEquals("foreground", data.getString("tap"));
        assertTrue(data.getString("callerInfo").contains("\"connectionID\":\"c1\""));
    }

    @Test
    public void declineReachesTheWebLayerAndPostsToTheBackend() throws Exception {
        try (MockWebServer backend = new MockWebServer()) {
            // The backend listens on the fixed port 8787, which is where the decline's request is
            // expected to arrive.
            backend.start(8787);
            Host host = new Host();
            pressWithListener(host, "reject", "decline_notify_btn");
            // takeRequest waits up to five seconds and returns null if nothing arrives, in which
            // case getPath throws.
            RecordedRequest request = backend.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/reject", request.getPath());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("room-1", body.getString("id"));
            // The body carries the call room as id, the token that Host registered through
            // PlayServices, and the connection ID.
            assertEquals(host.token, body.getString("rejectToken"));
            assertEquals("c1", body.getString("connectionID"));
        }
    }

    @Test
    public void eachRingingCallKeepsItsOwnButtons() throws Exception {
        Host host = new Host();
        // Two calls ring at once, each with its own notification and its own full-screen intent
        // carrying its CallerInfo.
        host.push(call("c1"));
        host.push(call("c2"));
        Notification first = incoming(host, "c1");
        assertEquals("c1", ((CallerInfo) shadowOf(first.fullScreenIntent).getSavedIntent()
                .getSerializableExtra("callerInfo")).getConnectionID());
        // Clicking decline on the first call's own view, rather than on whichever notification
        // press() would pick, must end only that call.
        first.contentView.apply(host.app, new FrameLayout(host.app)).findViewById(R.id.decline_notify_btn).performClick();
        host.settle();
        assertNull(incoming(host, "c1"));
        assertNotNull(incoming(host, "c2"));
    }

    @Test
    public void cancelLeavesMissedCallAndClosesTheScreen() throws Exception {
        Host host = new Host();
        host.push(call("c1"));
        host.fullScreen();
        // A second push for the same connection sets both cancelCall and rejectCall. Its new
        // message ID keys the missed-call notification.
        host.push(call("c1", "cancelCall", "true", "messageID", "m-2", "rejectCall", "true"));
        assertNull(incoming(host, "c1"));
        // Cancelling also closes the full-screen screen, so no activity remains.
        assertTrue(host.activities.isEmpty());
        Notification missed = shadowOf(host.notifications).getNotification("incoming_call", "m-2".hashCode());
        assertEquals("Missed calls", missed.getChannelId());
        assertEquals("Missed call / Ana", host.texts(missed));
        assertTrue("cancelCall is taken before rejectCall", host.results.isEmpty());
    }

    @Test
    public void rejectedByTheOtherSideReachesReceiverRejectedListeners() throws Exception {
        Host host = new Host();
        host.launch(null);
        String rejected = host.web("CordovaCall", "registerEvent", "[\"receiverRejected\"]");
        host.push(call("c1", "rejectCall", "true"));
        host.push(call("c2", "rejectCall", "true"));
        // Both rejections reach the one listener, and each result is kept, so the callback stays
        // open for later events.
        assertEquals(2, host.results.size());
        for (Host.Result result : host.results) {
            assertEquals(rejected, result.callbackId);
            assertTrue(result.kept);
            assertEquals("receiverRejected", new JSONObject(result.payload).getString("action"));
        }
        // A rejection by the other side posts no notification at all.
        assertTrue(shadowOf(host.notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void broadcastWithoutCallerInfoPostsNothing() throws Exception {
        Host host = new Host();
        // An explicit broadcast without the caller-info extra must be ignored.
        host.app.sendBroadcast(new Intent(host.app, CustomIncomingCallReceiver.class));
        host.settle();
        assertTrue(shadowOf(host.notifications).getAllNotifications().isEmpty());
    }
}
