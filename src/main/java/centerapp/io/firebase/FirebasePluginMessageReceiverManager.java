/*
 * Keeps one static list of push receivers and offers each incoming push to all of them, in the
 * order they registered. The |= keeps calling the remaining receivers after one has handled the
 * push, and the result says whether any did.
 */
package centerapp.io.firebase;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class FirebasePluginMessageReceiverManager {
    private static final List<FirebasePluginMessageReceiver> receivers = new ArrayList<>();

    public static void register(FirebasePluginMessageReceiver receiver) {
        receivers.add(receiver);
    }

    /**
     * Offers the push to every registered receiver; true when one of them handled it.
     */
    public static boolean onMessageReceived(RemoteMessage remoteMessage) {
        boolean handled = false;
        for (FirebasePluginMessageReceiver receiver : receivers) {
            handled |= receiver.onMessageReceived(remoteMessage);
        }
        return handled;
    }
}
