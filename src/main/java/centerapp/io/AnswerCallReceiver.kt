/*
 * Handles the answer button of the incoming-call notification: it copies the broadcast's extras,
 * tags them with the action and whether the app is in the background, starts the app's launch
 * activity with them and hands them to CordovaCall. It then removes the incoming-call
 * notification, which was posted under the same tag and an id hashed from the caller's
 * connectionID.
 */
package centerapp.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import centerapp.io.firebase.FirebasePlugin

class AnswerCallReceiver: BroadcastReceiver() {

    companion object {
        private const val TAG = "AnswerCallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        sendAnswerDataToFrontEnd(context, intent)
        Toast.makeText(context, "Answer call", Toast.LENGTH_LONG).show()
    }

    private fun sendAnswerDataToFrontEnd(context: Context, intent: Intent) {
        try {
            val pm = context.packageManager
            // Without a launch intent the thrown exception goes to the catch below, so nothing is
            // sent, launched or cancelled.
            val launchIntent = pm.getLaunchIntentForPackage(context.packageName) ?: throw NullPointerException()
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // A broadcast with no extras returns here silently, before the app is launched.
            val data = intent.extras ?: return
            if (!data.containsKey("messageType"))
                data.putString("messageType", "VoIP")
            data.putString("tap", if (FirebasePlugin.inBackground()) "background" else "foreground")
            data.putString("action", "answer")
            Log.d(TAG, "sendAnswerDataToFrontEnd: $data")
            launchIntent.putExtras(data)
            context.startActivity(launchIntent)
            CordovaCall.sendAnswerMessage(data, context)
            val notificationManager = NotificationManagerCompat.from(context)
            val callerInfo = intent.getSerializableExtra(ConstantApp.CALLER_INFO_INTENT_KEY) as CallerInfo
            val notificationId = callerInfo.connectionID.hashCode()
            notificationManager.cancel(ConstantApp.NOTIFICATION_INCOMING_TAG, notificationId)
        } catch (e: Exception)  {
            FirebasePlugin.handleExceptionWithoutContext(e)
        }
    }
}
