/*
 * Drives the app through a Host and checks, in order, the results the web layer gets back (status,
 * payload and callbackId), along with the posted notifications and the background flag. Every test
 * builds its own Host, so no results or registrations are shared between tests. Together the tests
 * cover five areas: the launch and the background state, how CordovaCall answers events and
 * actions, call data that arrives before a listener exists, launch extras from a call, and
 * permission results. They also check the order in which another plugin's receiver sees pushes.
 */
package centerapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import centerapp.io.firebase.FirebasePlugin;
import centerapp.io.firebase.FirebasePluginMessageReceiver;

/** The app's start and what passes between it and the web layer. */
@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {
    @Test
    public void launcherStartsCordovaWithItsPlugins() throws Exception {
        Host host = new Host();
        assertTrue(host.launch(null) instanceof MainActivity);
        assertFalse(FirebasePlugin.inBackground());
        assertTrue(CordovaCall.hasNotificationsCallback("answer"));
        // The flag must read false before this pause and true after it, so pausing the top
        // activity is what marks the app as in the background.
        host.top().pause();
        assertTrue(FirebasePlugin.inBackground());
    }

    @Test
    public void eventsAndActionsAnswerAsTheWebLayerExpects() throws Exception {
        Host host = new Host();
        host.launch(null);
        host.web("CordovaCall", "registerEvent", "[\"ring\"]");
        host.web("CordovaCall", "mute", "[]");
        host.web("CordovaCall", "dance", "[]");
        // The three calls give three results in call order: "ring" is an unknown event and its
        // error names it, "mute" is known but gives "Not implemented", and "dance" gives the
        // status "Invalid action".
        assertEquals("Error Unrecognized event ring", host.results.get(0).status + " " + host.results.get(0).payload);
        assertEquals("Error Not implemented", host.results.get(1).status + " " + host.results.get(1).payload);
        assertEquals("Invalid action", host.results.get(2).status);
    }

    @Test
    public void callDataBeforeAnyListenerIsReplayedToItsEventOnly() throws Exception {
        Host host = new Host();
        // The call push and the answer press both come before any web listener exists; the later
        // "answer" registration receives that stored data once, and "reject" receives nothing, so
        // exactly one result exists.
        host.push(CallTest.call("c1"));
        host.press("answer_notify_btn");
        String answer = host.web("CordovaCall", "registerEvent", "[\"answer\"]");
        host.web("CordovaCall", "registerEvent", "[\"reject\"]");
        assertEquals(1, host.results.size());
        assertEquals(answer, host.results.get(0).callbackId);
        assertEquals("background", new JSONObject(host.results.get(0).payload).getString("tap"));
    }

    @Test
    public void openedFromCallNotificationGoesToAnswer() throws Exception {
        Host host = new Host();
        // Launch extras in the form a call notification carries them, with VoIP "true" and a room.
        Bundle extras = new Bundle();
        extras.putString("VoIP", "true");
        extras.putString("callRoom", "room-1");
        host.launch(extras);
        host.web("CordovaCall", "registerEvent", "[\"answer\"]");
        // Changing the same Bundle after the first launch must not change what that launch
        // delivered: results[0] still reads room-1, and the second launch delivers room-2 with
        // messageType "VoIP".
        extras.putString("callRoom", "room-2");
        host.launch(extras);
        assertEquals(2, host.results.size());
        assertEquals("room-1", new JSONObject(host.results.get(0).payload).getString("callRoom"));
        assertEquals("room-2", new JSONObject(host.results.get(1).payload).getString("callRoom"));
        assertEquals("VoIP", new JSONObject(host.results.get(1).payload).getString("messageType"));
    }

    @Test
    public void callPermissionResultGoesToTheLastCall() throws Exception {
        Host host = new Host();
        host.launch(null);
        host.web("CordovaCall", "registerEvent", "[\"hangup\"]");
        // A CALL_PHONE result goes to the callback of the most recent CordovaCall call: the denial
        // lands on the "hangup" registration as results[0], and the grant lands on "sendCall" as
        // results[1].
        host.permission(CordovaCall.CALL_PHONE_REQ_CODE, false);
        host.web("CordovaCall", "registerEvent", "[\"sendCall\"]");
        host.permission(CordovaCall.CALL_PHONE_REQ_CODE, true);
        assertEquals("Error CALL_PHONE Permission Denied", host.results.get(0).status + " " + host.results.get(0).payload);
        assertEquals("OK Outgoing call successful", host.results.get(1).status + " " + host.results.get(1).payload);
    }

    @Test
    public void anotherPluginsReceiverTakesItsPushesFirst() throws Exception {
        Host host = new Host();
        // Built before any push, so it is in place to take the "chat" push ahead of the app's own
        // handling.
        new FirebasePluginMessageReceiver() {
            @Override
            public boolean onMessageReceived(RemoteMessage remoteMessage) {
                return remoteMessage.getData().containsKey("chat");
            }

            @Override
            public boolean sendMessage(Bundle extras) {
                return false;
            }
        };
        host.push(CallTest.call("c1", "chat", "hi"));
        // The first push carries a "chat" key, so the other receiver takes it and nothing is
        // posted; c2 has no such key, so the single notification counted next comes from c2 alone.
        assertTrue(shadowOf(host.notifications).getAllNotifications().isEmpty());
        host.push(CallTest.call("c2"));
        assertEquals(1, shadowOf(host.notifications).getAllNotifications().size());
    }
}
