/*
 * Cordova plugin that forwards call events (answer, reject and rejected by receiver) from native
 * code to JavaScript listeners. Listeners register through execute with "registerEvent", which
 * adds them to a static map from event name to callback list; the static send*Message methods walk
 * that list and turn each Bundle entry into a JSON field. When the event's key is not yet in the
 * map, the Bundle is parked in currentIncomingCallData instead. Registering for the matching event
 * later replays it if its "action" extra equals that event name. initialize must run first,
 * because it fills the map, the static Cordova handles and the instance that the send methods call
 * through.
 */
package centerapp.io;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaCall extends CordovaPlugin {

    public static final int CALL_PHONE_REQ_CODE = 0;
    private static String TAG = "CordovaCall";
    /**
     * The context passed to the most recent execute call; the permission, call and result helpers
     * reply through it, so a later execute redirects their replies.
     */
    private CallbackContext callbackContext;
    /**
     * Static, so native code can reach the listeners without a plugin reference; only the six
     * names created in initialize are accepted by registerEvent.
     */
    private static HashMap<String, ArrayList<CallbackContext>> callbackContextMap =  new HashMap<String, ArrayList<CallbackContext>>();
    /**
     * Read by receiveCall (from), callNumber (realCallTo) and checkCallPermission (pendingAction).
     */
    private String from, to, realCallTo, pendingAction;
    private TelecomManager tm;
    private PhoneAccount phoneAccount;
    private PhoneAccountHandle handle;
    /**
     * checkCallPermission acts only while this is 1 or more and lowers it on every resume. For
     * example, at 2 with a disabled account it opens the phone-account settings and drops to 1; on
     * the next resume, still disabled, it reports an error and drops to 0.
     */
    private int permissionCounter = 0;
    /**
     * A single static slot shared by all three events, so a newly parked message replaces any
     * earlier one. The replay in execute does not clear it, so a second registration for the same
     * event replays it again.
     */
    private static Bundle currentIncomingCallData = null;
    /**
     * Set at the end of initialize; the static send methods call sendPluginResultAndKeepCallback
     * through it.
     */
    private static CordovaCall instance;

    /**
     * Static copies so that static code and other classes can reach Cordova through the getters
     * without holding the plugin.
     */
    private static CordovaInterface cordovaInterface;
    private static CordovaWebView cordovaWebView;
    private static Icon icon;

    public static HashMap<String, ArrayList<CallbackContext>> getCallbackContexts(){
        return callbackContextMap;
    }

    public static CordovaInterface getCordova() {
        return cordovaInterface;
    }

    public static CordovaWebView getWebView() {
        return cordovaWebView;
    }

    public static Icon getIcon() {
        return icon;
    }

    public static CordovaCall getInstance(){return instance;}


    /**
     * Each call replaces the six lists with new empty ones, which drops every listener registered
     * before.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        cordovaInterface = cordova;
        cordovaWebView = webView;

        super.initialize(cordova, webView);
        callbackContextMap.put("answer",new ArrayList<CallbackContext>());
        callbackContextMap.put("receiverRejected",new ArrayList<CallbackContext>());
        callbackContextMap.put("reject", new ArrayList<CallbackContext>());
        callbackContextMap.put("hangup", new ArrayList<CallbackContext>());
        callbackContextMap.put("sendCall", new ArrayList<CallbackContext>());
        callbackContextMap.put("receiveCall", new ArrayList<CallbackContext>());

        // Launch extras holding a "VoIP" key mean the activity was opened from a call
        // notification. They are stored as an answer backup, because no JavaScript listener can
        // have registered yet.
        Bundle extras = cordova.getActivity().getIntent().getExtras();
        Log.d(TAG,"Init plugins:"+extras);
        if (extras != null && extras.containsKey("VoIP")) {
            // extract the extra-data in the Notification
            extras.putString("messageType","VoIP");
            extras.putString("tap", "background");
            // This value must equal the event name for registerEvent to replay the backup to
            // "answer" listeners.
            extras.putString("action", "answer");
            currentIncomingCallData = extras;
            Log.d(TAG,"Incoming call message found on init: " + currentIncomingCallData.toString());
        }
        instance = this;
    }

    @Override
    public void onResume(boolean multitasking){
        super.onResume(multitasking);
        // Runs again on every resume, which is how a return from the phone-account settings screen
        // is picked up.
        checkCallPermission();
    }
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG,"Execution Action: "+action);
        this.callbackContext = callbackContext;
        switch (action){
            case "setIcon":
            case "setAppName":
            case "sendCall":
            case "receiveCall":
            case "speakerOn":
            case "speakerOff":
            case "callNumber":
            case "endCall":
            case "connectCall":
            case "mute":
            case "unmute":
                {
                String err = "Not implemented";
                Log.w(TAG,err);
                callbackContext.error(err);
                return false;
            }
            case "registerEvent": {
                // A missing first argument throws JSONException out of execute.
                String eventName = args.getString(0);
                Log.d(TAG,"[DoRegisterEvent]: "+eventName);
                ArrayList<CallbackContext> callbackContextArrayList = callbackContextMap.get(eventName);
                if(callbackContextArrayList == null){
                    String msg = "Unrecognized event " + eventName;
                    Log.w(TAG,msg);
                    callbackContext.error(msg);
                    return false;
                }
                // The context is kept and never finished here; later events reach it through
                // results sent with keepCallback.
                callbackContextArrayList.add(callbackContext);
                Bundle backupIncomingCall = currentIncomingCallData;
                Log.d(TAG, "[BackupData]:" + currentIncomingCallData);
                // Replay happens only when the backup's action equals the event being registered,
                // ignoring case. A backup with action "answer" is ignored when "reject" registers.
                if (backupIncomingCall != null) {
                    if (eventName.equalsIgnoreCase("answer")) {
                        if ("answer".equalsIgnoreCase(backupIncomingCall.getString("action")))
                        {
                            Log.d(TAG, "Send answer from backup data");
                            sendAnswerMessage(backupIncomingCall, cordova.getContext());
                        }
                    }else if(eventName.equalsIgnoreCase("reject") ){
                        if ("reject".equalsIgnoreCase(backupIncomingCall.getString("action")))
                        {
                            Log.d(TAG, "Send reject from backup data");
                            sendCancelCallMessage(backupIncomingCall, cordova.getContext());
                        }
                    }else if(eventName.equalsIgnoreCase("receiverRejected")){
                        if ("receiverRejected".equalsIgnoreCase(backupIncomingCall.getString("action"))){
                            Log.d(TAG,"Send receiverRejected data to backup");
                            sendRejectByReceiverMessage(backupIncomingCall, cordova.getContext());
                        }
                    }
                }
                // true even when nothing was replayed; the registered callback receives data only
                // from sends made afterwards.
                return true;
            }
            default: {
                // Deliberately left empty. We should return false for all unknown actions so that
                // Cordova knows that we don't support this Action.
                return false;
            }
        }
    }

    /**
     * Acts only once a permission attempt has raised the counter. An enabled account continues the
     * pending call, while a disabled one either opens the account settings (counter 2) or reports
     * an error.
     */
    private void checkCallPermission(){
        if (permissionCounter>=1){
            PhoneAccount account = tm.getPhoneAccount(handle);
            if (account.isEnabled()) {
                if(pendingAction.equals("receiveCall")) {
                    receiveCall();
                } else if (pendingAction.equals("sendCall")) {
                    sendCall();
                }
            } else {
                if (permissionCounter == 2) {
                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cordova.getActivity().getApplicationContext().startActivity(intent);
                } else {
                    callbackContext.error("You need to accept phone account permissions in order to send and receive calls");
                }
            }
        }
        // Lowers the counter even when it is already 0, so it goes negative and stays below 1
        // until something raises it again.
        permissionCounter--;
    }

    private void receiveCall() {
        Bundle extras = new Bundle();
        extras.putString("from", from);
        // Hands the call to the telecom service for the stored handle, with the caller in the
        // "from" extra; resetting the counter stops later resumes from repeating it.
        tm.addNewIncomingCall(handle, extras);
        permissionCounter = 0;
        callbackContext.success("Incoming call successful");
    }

    private void sendCall(){
        // Also the target of a CALL_PHONE grant with request code 0, and replies with success
        // only.
        callbackContext.success("Outgoing call successful");
    }

    private void mute() {
        // Changes the device-wide microphone mute through the application's AudioManager.
        AudioManager audioManager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(true);
    }

    private void unmute() {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
    }

    private void speakerOn() {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
    }

    private void speakerOff() {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is stored as literal text, so nonLocalizedLabel is used;
        // otherwise the string resource is resolved.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    protected void getCallPhonePermission() {
        // The request code chooses the follow-up in onRequestPermissionResult: 0 leads to
        // sendCall, REAL_PHONE_CALL (1) to callNumber.
        cordova.requestPermission(this, CALL_PHONE_REQ_CODE, Manifest.permission.CALL_PHONE);
    }

    protected void callNumberPhonePermission() {
        cordova.requestPermission(this, REAL_PHONE_CALL, Manifest.permission.CALL_PHONE);
    }

    public static final int REAL_PHONE_CALL = 1;

    private void callNumber() {
        try {
            // ACTION_CALL with a tel: URI dials directly instead of opening a dialer.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", realCallTo, null));
            cordova.getActivity().getApplicationContext().startActivity(intent);
        } catch(Exception e) {
            // Any exception from building or starting the intent becomes an error, and the early
            // return keeps success from also being sent.
            callbackContext.error("Call Failed");
            return;
        }
        callbackContext.success("Call Successful");
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Any denied entry, or none when the request was cancelled, ends the handling before the
        // request code is looked at.
        if(grantResults.length == 0) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "CALL_PHONE Permission Denied"));
            return;
        }
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "CALL_PHONE Permission Denied"));
                return;
            }
        }
        // Request codes other than 0 and 1 get no reply at all.
        switch(requestCode) {
            case CALL_PHONE_REQ_CODE:
                sendCall();
                break;
            case REAL_PHONE_CALL:
                callNumber();
                break;
        }
    }

    public static boolean hasNotificationsCallback(String action){
        // The key exists as soon as initialize has run, even with an empty list, so this is false
        // only before initialize.
        return callbackContextMap!=null && callbackContextMap.containsKey(action);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("VoIP")) {
            // extract the extra-data in the Notification
            extras.putString("messageType","VoIP");
            extras.putString("tap", "background");
            Log.d(TAG,"Notification message on new intent: " + extras.toString());
            sendAnswerMessage(extras, cordova.getContext());
        }
    }

    /**
     * When initialize has not yet created the key, the message is parked and the context is used
     * only for the log line. Otherwise each registered "answer" callback gets the Bundle as a JSON
     * object.
     */
    public static void sendAnswerMessage(Bundle message, Context context){
        if(!hasNotificationsCallback("answer")){

            String packageName = context.getPackageName();
            currentIncomingCallData = message;
            Log.d(TAG,"[SendMessageWithCallBack] "+packageName);
            return;
        }
        List<CallbackContext> callbacks = callbackContextMap.get("answer");
        // A null message sends nothing; a null list cannot occur once the key exists, since
        // initialize puts a list for each name.
        if(message != null && callbacks != null ){
            Log.v(TAG,"[CallbackContext]: "+callbacks.size());
            for(CallbackContext callbackContext : callbacks){
                if(callbackContext != null) {
                    Log.d(TAG, "Execute callback");
                    JSONObject returnObj = new JSONObject();
                    Set<String> keys = message.keySet();
                    for (String key : keys) {
                        try {
                            returnObj.put(key, message.get(key));
                        } catch (JSONException e) {
                            callbackContext.error("Can't process JSON");
                            // A failed put ends the whole method, so callbacks later in the list
                            // receive nothing.
                            return;
                        }
                    }
                    // instance is set in the same initialize call that creates the key, so it is
                    // non-null on this path.
                    instance.sendPluginResultAndKeepCallback(returnObj, callbackContext);
                }
            }
        }else{
            Log.d(TAG,"No caller data and event listener");
        }
    }

    /**
     * Same flow as sendAnswerMessage for "reject" listeners; a parked message is replayed when
     * "reject" registers.
     */
    public static void sendCancelCallMessage(Bundle message, Context context){
        if(!hasNotificationsCallback("reject")){

            String packageName = context.getPackageName();
            currentIncomingCallData = message;
            Log.d(TAG,"[SendMessageWithCallBack] "+packageName);
            return;
        }
        List<CallbackContext> callbacks = callbackContextMap.get("reject");
        if(message != null && callbacks != null ){
            Log.v(TAG,"[CallbackContext]: "+callbacks.size());
            for(CallbackContext callbackContext : callbacks){
                if(callbackContext != null) {
                    Log.d(TAG, "Execute reject callback");
                    JSONObject returnObj = new JSONObject();
                    Set<String> keys = message.keySet();
                    for (String key : keys) {
                        try {
                            returnObj.put(key, message.get(key));
                        } catch (JSONException e) {
                            callbackContext.error("Can't process JSON");
                            return;
                        }
                    }
                    instance.sendPluginResultAndKeepCallback(returnObj, callbackContext);
                }
            }
        }else{
            Log.d(TAG,"No caller data and event listener");
        }
    }

    /**
     * Same flow as sendAnswerMessage for "receiverRejected" listeners.
     */
    public static void sendRejectByReceiverMessage(Bundle message, Context context){
        if(!hasNotificationsCallback("receiverRejected")){

            String packageName = context.getPackageName();
            currentIncomingCallData = message;
            Log.d(TAG,"[SendMessageWithCallBack] "+packageName);
            return;
        }
        List<CallbackContext> callbacks = callbackContextMap.get("receiverRejected");
        if(message != null && callbacks != null ){
            Log.v(TAG,"[CallbackContext]: "+callbacks.size());
            for(CallbackContext callbackContext : callbacks){
                if(callbackContext != null) {
                    Log.d(TAG, "Execute callback");
                    JSONObject returnObj = new JSONObject();
                    Set<String> keys = message.keySet();
                    for (String key : keys) {
                        try {
                            returnObj.put(key, message.get(key));
                        } catch (JSONException e) {
                            callbackContext.error("Can't process JSON");
                            return;
                        }
                    }
                    instance.sendPluginResultAndKeepCallback(returnObj, callbackContext);
                }
            }
        }else{
            Log.d(TAG,"No caller data and event listener");
        }
    }

    protected void sendPluginResultAndKeepCallback(JSONObject jsonObject,CallbackContext callbackContext){
        // Wraps the event data as an OK result.
        PluginResult pluginresult = new PluginResult(PluginResult.Status.OK, jsonObject);
        sendPluginResultAndKeepCallback(pluginresult,callbackContext);
    }

    protected void sendPluginResultAndKeepCallback(PluginResult pluginresult,CallbackContext callbackContext){
        // keepCallback keeps the JavaScript callback registered after this result, so one
        // registration can receive many events.
        pluginresult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginresult);
    }
}
