/*
 * Receives incoming-call broadcasts carrying a serialized CallerInfo and picks one of three paths:
 * a cancelled call becomes a missed-call notification and closes the ringing screen, a call
 * rejected on the receiving side is forwarded to CordovaCall, and anything else posts a
 * full-screen, ringing incoming-call notification. Every incoming notification and PendingIntent
 * is keyed by the hash of the caller's connectionID, so the answer and decline receivers and the
 * cancel path can find and remove the same notification. Channels are created on demand right
 * before each post.
 */
package centerapp.io

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import centerapp.io.firebase.FirebasePlugin
import com.squareup.picasso.Picasso

class CustomIncomingCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CustomFCMService"
        /**
         * Vibration timing in milliseconds: no delay, vibrate one second, pause one second; shared
         * by the notification builder and the incoming channel.
         */
        private val VIBRATE_PATTERN = longArrayOf(0, 1000, 1000)
    }

    /**
     * Returns null instead of throwing when the extra is missing or not a CallerInfo, because the
     * cast of a missing or wrong extra fails and is caught here.
     */
    private fun extraCallerInfo(intent: Intent): CallerInfo? {
        return  try {
            intent.getSerializableExtra(ConstantApp.CALLER_INFO_INTENT_KEY) as CallerInfo
        } catch (e: Exception) {
            Log.e(TAG, "Get callerInfo from intent", e); null
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive event...")
        if (context == null || intent == null) return
        val caller = extraCallerInfo(intent)
        if (caller == null) {
            Log.e(TAG, "CallerInfo is null")
            return
        }
        Log.d(TAG, "caller: $caller")
        // cancelCall is tested first, so a CallerInfo with both cancelCall and rejectCall set is
        // handled as a cancellation.
        if (caller.cancelCall != null) {
            processCancelIncomingCall(context, caller)
        } else if (caller.rejectCall != null) {
            processRejectCallByReceiver(context, caller)
        } else {
            showIncomingCallNotification(context, caller)
        }
    }

    /**
     * Nothing is shown or cancelled here; the bundle, with the CallerInfo itself added under the
     * intent key, is only passed to CordovaCall.
     */
    private fun processRejectCallByReceiver(context: Context, caller: CallerInfo) {
        val data = caller.toBundle()
        data.putString("messageType", "VoIP")
        data.putString("action", "receiverRejected")
        data.putString("tap", if (FirebasePlugin.inBackground()) "background" else "foreground")
        data.putSerializable(ConstantApp.CALLER_INFO_INTENT_KEY, caller)
        Log.d(TAG, "Send RejectedByReceiverData to Cordova: $data")
        CordovaCall.sendRejectByReceiverMessage(data, context)
    }

    private fun processCancelIncomingCall(context: Context, caller: CallerInfo) {
        Log.d(TAG, "Do cancel calling")
        val notificationManager = createMissedCallChannel(context)
        val missedCallNotification: Notification = NotificationCompat
            .Builder(context, ConstantApp.NOTIFICATION_MISSED_CH_NAME)
            .setContentTitle("Missed call")
            .setContentText(caller.displayName)
            .setSmallIcon(R.drawable.ic_baseline_phone_missed_24)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // The missed-call notification uses a separate tag literal and an id from messageID rather
        // than connectionID, so it is posted independently of the incoming notification cancelled
        // just below.
        val missedCallTag = "incoming_call"
        val missedCallId = caller.messageID.hashCode()
        notificationManager.notify(missedCallTag, missedCallId, missedCallNotification)
        val notificationId = caller.connectionID.hashCode()
        notificationManager.cancel(ConstantApp.NOTIFICATION_INCOMING_TAG, notificationId)
        // LocalBroadcastManager delivers the close action only to receivers registered inside this
        // app's process.
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        val closeIncomingCallActivity = Intent(IncomingCallActivity.CLOSE_ACTION)
        localBroadcastManager.sendBroadcast(closeIncomingCallActivity)
    }

    private fun showIncomingCallNotification(context: Context, caller: CallerInfo) {
        val fullScreenPendingIntent = createIncomingCallIntent(context, caller)
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val notificationManager = createIncomingCallChannel(context, ringtone)
        val remoteViews = createRemoteViews(context, caller)
        // The same RemoteViews serve as collapsed, expanded and heads-up layouts. Ongoing keeps
        // the user from swiping it away, setTimeoutAfter removes it after 120000 ms (two minutes),
        // and one PendingIntent both handles a tap and acts as the full-screen intent that can
        // open IncomingCallActivity over the lock screen. Sound, vibration and priority set here
        // apply below API 26; from 26 the channel's settings govern.
        val incomingCallNotification: Notification = NotificationCompat
            .Builder(context, ConstantApp.NOTIFICATION_INCOMING_CH_NAME)
            .setCustomHeadsUpContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setCustomContentView(remoteViews)
            .setContent(remoteViews)
            .setSound(ringtone)
            .setVibrate(VIBRATE_PATTERN)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_baseline_call_24)
            .setTimeoutAfter(120000)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(fullScreenPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .build()
        Log.d(TAG, "showIncomingCallNotification ${caller.connectionID.hashCode()}")
        try {
            // Picasso posts the notification itself once the image is loaded; a call with no image
            // throws here and is posted below without a picture
            Picasso
                .get()
                .load(requireNotNull(caller.image))
                .error(R.drawable.user_placeholder)
                .transform(CircleImgTransform())
                .into(
                    /* target = */remoteViews,
                    /* viewId = */R.id.incoming_call_profile_picture,
                    /* notificationId = */caller.connectionID.hashCode(),
                    /* notification = */incomingCallNotification,
                    /* tag = */ConstantApp.NOTIFICATION_INCOMING_TAG
                )
        } catch (e: RuntimeException) {
            // Reached when caller.image is null or Picasso throws while building the request; the
            // picture slot is hidden so no empty frame shows, and the notification is posted
            // directly with the same tag and id Picasso would have used.
            Log.e(TAG, "Picasso Load Image", e)
            remoteViews.setViewVisibility(R.id.incoming_call_profile_picture, View.INVISIBLE)
            notificationManager.notify(ConstantApp.NOTIFICATION_INCOMING_TAG, caller.connectionID.hashCode(), incomingCallNotification)
        }
    }

    /**
     * Builds the shared layout: the text views get displayName and body, and each button gets its
     * own broadcast PendingIntent carrying the CallerInfo.
     */
    private fun createRemoteViews(context: Context, caller: CallerInfo): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.incoming_call_notification)
        val answerCallPendingIntent = createAnswerCallPendingIntent(context, caller)
        val declineCallPendingIntent = createDeclineCallPendingIntent(context, caller)
        // Only video calls swap the answer icon; voice calls keep the icon defined in the layout.
        if (caller.isVideoCall)
            remoteViews.setImageViewResource(R.id.answer_notify_btn, R.drawable.ic_baseline_videocam_24)
        remoteViews.setTextViewText(R.id.incoming_call_title, caller.displayName)
        remoteViews.setTextViewText(R.id.incoming_call_body, caller.body)
        remoteViews.setOnClickPendingIntent(R.id.answer_notify_btn, answerCallPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.decline_notify_btn, declineCallPendingIntent)
        return remoteViews
    }

    private fun createDeclineCallPendingIntent(context: Context, caller: CallerInfo): PendingIntent {
        val declineCallIntent = Intent(context, DeclineCallReceiver::class.java).apply {
            putExtra("action", "decline")
            putExtra("messageType", "VoIP")
            putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, caller)
        }
        // The request code is the connectionID hash, the same one the answer intent uses; they
        // stay distinct PendingIntents because they target different receiver classes.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing match, so a repeat call with the
        // same connectionID carries the newest CallerInfo.
        return PendingIntent.getBroadcast(context, caller.connectionID.hashCode(), declineCallIntent, FLAG_UPDATE_CURRENT)
    }

    private fun createAnswerCallPendingIntent(context: Context, caller: CallerInfo): PendingIntent {
        val answerCallIntent = Intent(context, AnswerCallReceiver::class.java).apply {
            putExtra("action", "answer")
            putExtra("messageType", "VoIP")
            putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, caller)
        }
        return PendingIntent.getBroadcast(context, caller.connectionID.hashCode(), answerCallIntent, FLAG_UPDATE_CURRENT)
    }

    private fun createIncomingCallIntent(context: Context, caller: CallerInfo): PendingIntent {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, caller)
        }
        // NEW_TASK lets a broadcast context start the activity, and CLEAR_TOP closes activities
        // above an existing instance instead of stacking another one for the same call.
        return PendingIntent.getActivity(context, caller.connectionID.hashCode(), intent, FLAG_UPDATE_CURRENT)
    }

    /**
     * Creates the high-importance incoming channel on API 26 and later and returns the manager
     * either way. Android keeps a channel's sound, vibration and importance from its first
     * creation, so changing the values here does not affect installs where the channel already
     * exists.
     */
    private fun createIncomingCallChannel(context: Context, ringtone: Uri): NotificationManagerCompat {
        val notificationManager = NotificationManagerCompat.from(context)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build()
            Log.d(TAG, "buildChannel")
            val name = ConstantApp.NOTIFICATION_INCOMING_CH_NAME
            val descriptionText = "Center VoIP Incoming call notification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The channel id and its user-visible name are both the NOTIFICATION_INCOMING_CH_NAME
            // constant, matching the channel id given to the builder.
            val notificationChannel = NotificationChannel(name, name, importance)
            notificationChannel.apply {
                setSound(ringtone, audioAttributes)
                vibrationPattern = VIBRATE_PATTERN
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                description = descriptionText
                enableLights(true)
                lightColor = Color.RED
                setImportance(NotificationManager.IMPORTANCE_HIGH)
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }
        return notificationManager
    }

    /**
     * Same pattern for the missed-call channel, which uses the user's notification sound and no
     * vibration, and ends with default importance because setImportance runs after the
     * constructor's high value.
     */
    private fun createMissedCallChannel(context: Context): NotificationManagerCompat {
        val notificationManager = NotificationManagerCompat.from(context)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            Log.d(TAG, "createMissedCallChannel")
            val name = ConstantApp.NOTIFICATION_MISSED_CH_NAME
            val descriptionText = "Center VoIP Missed call notification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(name, name, importance).apply {
                description = descriptionText
                enableLights(true)
                lightColor = Color.RED
                enableVibration(false)
                setImportance(NotificationManager.IMPORTANCE_DEFAULT)
                setSound(
                    /* sound = */ RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
                    /* audioAttributes = */ audioAttributes
                )
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }
        return notificationManager
    }

}
