/*
 * The entry point for FCM pushes. A push that a registered receiver handles stops there. Any other
 * push is parsed into CallerInfo and sent as an explicit broadcast to CustomIncomingCallReceiver,
 * under ConstantApp.CALLER_INFO_INTENT_KEY.
 */
package centerapp.io.firebase;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import centerapp.io.CallerInfo;
import centerapp.io.ConstantApp;
import centerapp.io.CustomIncomingCallReceiver;

public class FirebasePluginMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (FirebasePluginMessageReceiverManager.onMessageReceived(remoteMessage)) {
            return;
        }
        Intent intent = new Intent(this, CustomIncomingCallReceiver.class);
        intent.putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, CallerInfo.parse(remoteMessage.getData()));
        sendBroadcast(intent);
    }
}
