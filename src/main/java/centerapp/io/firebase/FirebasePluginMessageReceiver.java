/*
 * Base type for Firebase message handlers: each instance registers itself with
 * FirebasePluginMessageReceiverManager on construction, and subclasses answer both callbacks with
 * a boolean.
 */
package centerapp.io.firebase;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

public abstract class FirebasePluginMessageReceiver {

    public FirebasePluginMessageReceiver() {
        FirebasePluginMessageReceiverManager.register(this);
    }

    public abstract boolean sendMessage(Bundle extras);

    public abstract boolean onMessageReceived(RemoteMessage remoteMessage);
}
