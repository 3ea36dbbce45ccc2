/*
 * Shows a full-screen incoming call screen built from a CallerInfo in the launching intent, and
 * lets the user answer or decline. onCreate registers a local receiver so a CLOSE_ACTION broadcast
 * can close the screen, fills in the caller's picture, name and body, and wires both buttons. Each
 * button sends an explicit broadcast carrying the action, message type and the same caller info,
 * then finishes. onDestroy undoes the registration.
 */
package centerapp.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Picasso

class IncomingCallActivity : AppCompatActivity() {
    /**
     * Kept as a field so onDestroy unregisters through the same instance; it is null until
     * onCreate runs, hence the safe call there.
     */
    private var localBroadcastManager: LocalBroadcastManager? = null

    // Finishes this activity when a CLOSE_ACTION broadcast arrives
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                CLOSE_ACTION -> {
                    Log.d(TAG, "Handle close activity")
                    finish()
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        turnScreenOffAndKeyguardOn()
        // Pairs with the registration in onCreate, so the local manager stops holding this
        // finished activity.
        localBroadcastManager?.unregisterReceiver(broadcastReceiver)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter().apply {
            addAction(CLOSE_ACTION)
        }
        // Registered before the views are filled, so a close request that arrives during setup
        // still finishes the screen.
        localBroadcastManager!!.registerReceiver(broadcastReceiver, intentFilter)
        Log.d(TAG, "Register localBroadcastManager")
        turnScreenOnAndKeyguardOff()

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val imageView = findViewById<ImageView>(R.id.profile_image)
        val incomingData = intent.getSerializableExtra(ConstantApp.CALLER_INFO_INTENT_KEY)
        Log.d(TAG, "[incomingData]: $incomingData")
        // The launching intent must carry a CallerInfo under this key, or this cast throws and
        // onCreate fails.
        val callerInfo = incomingData as CallerInfo
        // The same drawable covers loading and failed loads, so the avatar slot is not left blank.
        Picasso.get().load(callerInfo.image)
            .placeholder(R.drawable.user_placeholder)
            .error(R.drawable.user_placeholder)
            .into(imageView)

        val nameTV = findViewById<TextView>(R.id.profile_name)
        nameTV.text = callerInfo.displayName

        val desc = findViewById<TextView>(R.id.message_description)
        desc.text = callerInfo.body

        val rejectBtn = findViewById<ImageButton>(R.id.decline_btn)
        val answerBtn = findViewById<ImageButton>(R.id.answer_btn)
        // Only video calls change the icon; voice calls keep the layout's default.
        answerBtn?.apply {
            if (callerInfo.isVideoCall) {
                setImageResource(R.drawable.ic_baseline_videocam_24)
            }
        }
        rejectBtn.setOnClickListener {
            Log.d(TAG, "Reject Button")
            // The caller info is attached again so the receiver knows which call was declined.
            val resultIntent = Intent(applicationContext, DeclineCallReceiver::class.java).apply {
                putExtra("action", "reject")
                putExtra("messageType", "VoIP")
                putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, callerInfo)
            }
            sendBroadcast(resultIntent)
            finish()
        }
        answerBtn.setOnClickListener {
            Log.d(TAG, "Answer Button")
            val resultIntent = Intent(applicationContext, AnswerCallReceiver::class.java).apply {
                putExtra("action", "answer")
                putExtra("messageType", "VoIP")
                putExtra(ConstantApp.CALLER_INFO_INTENT_KEY, callerInfo)
            }
            sendBroadcast(resultIntent)
            finish()
        }
    }

    companion object {
        private const val TAG = "IncomingCallActivity"
        const val CLOSE_ACTION = "centerapp.io.CLOSE_INCOMINGCALL_ACTIVITY"
    }

}
