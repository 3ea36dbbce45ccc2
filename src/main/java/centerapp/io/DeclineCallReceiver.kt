/*
 * Handles the decline button of the incoming-call notification: the broadcast's extras are tagged
 * as a reject, the app's launch activity is started with them and CordovaCall is sent a cancel
 * message. The rejection is also reported to the backend: once Firebase Messaging returns this
 * device's token, a JSON body with the call room, the token and the connectionID is posted with
 * OkHttp to the backend URL plus /reject. The incoming notification is removed right away, without
 * waiting for the token or the server.
 */
package centerapp.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import centerapp.io.firebase.FirebasePlugin
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DeclineCallReceiver : BroadcastReceiver() {

  private companion object {
    const val TAG = "DeclineCallReceiver"
    private val GSON = Gson()
  }

  private val contentTypeJSON = "application/json; charset=utf-8".toMediaType()
  private val okHttpClient = OkHttpClient()

  override fun onReceive(context: Context, intent: Intent)  {
    sendRejectCall(context, intent)
    Toast.makeText(context, "Reject call", Toast.LENGTH_LONG).show()
  }

  private fun sendRejectCallToServer(backendUrl: String, jsonPayload: String) : Call {
    Log.d(TAG, "[SendRejectCallToServer]: Running on thread pool")
    // The payload carries the messaging token, so only its size is logged
    Log.d(TAG, "[Payload]: ${jsonPayload.length} chars")
    val request = Request.Builder()
      .url(backendUrl)
      .post(jsonPayload.toRequestBody(contentTypeJSON))
      .build()
    val call = okHttpClient.newCall(request)
    // enqueue returns at once and runs the request on OkHttp's dispatcher threads, so onReceive
    // has already finished before either callback runs; the callbacks only log the outcome.
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        Log.e(TAG,"[Failure]", e)
      }

      override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful)
          Log.d(TAG, "[Success]: ${response.body?.string()}")
        else
          Log.e(TAG, "[Error]: ${response.body?.string()}")
      }
    })
    return call
  }

  private fun sendRejectCall(context: Context, intent: Intent) {
    try {
      val pm = context.packageManager
      val launchIntent = pm.getLaunchIntentForPackage(context.packageName) ?: throw NullPointerException()
      launchIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
      // Without extras the method returns before launching, sending or cancelling anything.
      val data = intent.extras ?: return
      if (!data.containsKey("messageType"))
        data.putString("messageType", "VoIP")
      data.putString("action", "reject")
      data.putString("tap", if (FirebasePlugin.inBackground()) "background" else "foreground")
      Log.d(TAG, "sendRejectCall: $data")
      launchIntent.putExtras(data)
      context.startActivity(launchIntent)
      CordovaCall.sendCancelCallMessage(data, context)
      val callerInfo: CallerInfo = intent.getSerializableExtra(ConstantApp.CALLER_INFO_INTENT_KEY) as CallerInfo
      // The token arrives asynchronously; if the task fails no request is sent, while the
      // notification below is cancelled regardless.
      FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
        override fun onComplete(task: Task<String>) {
          if (task.isSuccessful) {
            // Example body: {"id": callRoom, "rejectToken": token, "connectionID": connectionID},
            // each value taken from the CallerInfo in the broadcast or the token task.
            val req: MutableMap<String, Any?> = mutableMapOf(
              "id" to callerInfo.callRoom,
              "rejectToken" to task.result,
              "connectionID" to callerInfo.connectionID
            )
            // The endpoint is the center_call_backend_url string resource with /reject appended.
            val url = context.resources.getString(R.string.center_call_backend_url) + "/reject"
            val json = GSON.toJson(req)
            sendRejectCallToServer(url, json)
          }
        }
      })
      val notificationManager = NotificationManagerCompat.from(context)
      val notificationId = callerInfo.connectionID.hashCode()
      notificationManager.cancel(ConstantApp.NOTIFICATION_INCOMING_TAG, notificationId)
    } catch (e: Exception)  {
      FirebasePlugin.handleExceptionWithoutContext(e)
    }
  }
}
