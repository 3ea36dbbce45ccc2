/*
 * Shared names and ids for call notifications: channel names, the tag and id of the incoming-call
 * notification, the answer and cancel action values, and the intent and push-message keys.
 */
package centerapp.io;

public class ConstantApp {
    public static final String NOTIFICATION_MISSED_CH_NAME = "Missed calls";
    public static final String NOTIFICATION_INCOMING_CH_NAME = "Incoming calls";
    public static final String NOTIFICATION_INCOMING_TAG = "incoming_call";
    public static final int NOTIFICATION_INCOMING_CALL_ID = 1;
    public static final String CALL_RESPONSE_ACTION_KEY = "CALL_RESPONSE";
    public static final String CALL_RECEIVE_ACTION = "ANSWER";
    public static final String CALL_CANCEL_ACTION = "CANCEL";
    public static final String CALLER_INFO_INTENT_KEY = "callerInfo";
    public static final String FCM_DATA_KEY = "CALLER";
}
