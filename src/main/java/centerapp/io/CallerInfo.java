/*
 * Carries the details of one call invitation: parse fills it from a string map, and it can be
 * written back out as Gson JSON (toString), as an org.json JSONObject or as an Android Bundle.
 * parse, toJSON and toBundle all use the same ten key names, and isVideoCall is the only value
 * held as a boolean. A value can therefore move from the map form to the Bundle or JSON form with
 * its field names unchanged. Being Serializable, the whole object can also be carried by Java
 * serialization.
 */
package centerapp.io;

import android.os.Bundle;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerInfo implements Serializable {
    private String username;
    private String body;
    /**
     * A primitive, so it is false unless parse sees the text "true" or the setter is called.
     */
    private boolean isVideoCall;
    private String callRoom;
    private String image;
    private String cancelCall;
    private String messageID;
    private String displayName;
    private String connectionID;

    private String rejectCall;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getCancelCall() {
        return cancelCall;
    }

    public String getRejectCall() {
        return rejectCall;
    }

    public void setRejectCall(String rejectCall) {
        this.rejectCall = rejectCall;
    }

    public void setCancelCall(String cancelCall) {
        this.cancelCall = cancelCall;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    @Override
    public String toString() {
        // Gson serializes every field by reflection and leaves out null ones by default, so an
        // object with only a username prints just that key and isVideoCall.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Each key missing from the map leaves its field null. For example, {username: "a",
     * isVideoCall: "TRUE"} gives username "a", isVideoCall true and every other field null.
     */
    public static CallerInfo parse(Map<String, String> data) {
        CallerInfo callerInfo = new CallerInfo();
        callerInfo.username = data.get("username");
        callerInfo.body = data.get("body");
        callerInfo.callRoom = data.get("callRoom");
        // Calling equalsIgnoreCase on the literal avoids a NullPointerException when the key is
        // absent; absent, "false" or "yes" all give false.
        callerInfo.isVideoCall = "true".equalsIgnoreCase(data.get("isVideoCall"));
        callerInfo.image = data.get("image");
        callerInfo.cancelCall = data.get("cancelCall");
        callerInfo.messageID = data.get("messageID");
        callerInfo.displayName = data.get("displayName");
        callerInfo.rejectCall = data.get("rejectCall");
        callerInfo.connectionID = data.get("connectionID");

        return callerInfo;
    }

    /**
     * org.json removes a name that is put with a null value, so null fields are missing from the
     * result rather than present as JSON null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("isVideoCall", isVideoCall);
        json.put("username", username);
        json.put("body", body);
        json.put("callRoom", callRoom);
        json.put("image", image);
        json.put("cancelCall", cancelCall);
        json.put("messageID", messageID);
        json.put("displayName", displayName);
        json.put("rejectCall", rejectCall);
        json.put("connectionID", connectionID);
        return json;
    }

    /**
     * Unlike toJSON, null strings stay in the Bundle as null-valued entries, so every one of the
     * ten keys is present.
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putBoolean("isVideoCall", isVideoCall);
        data.putString("username", username);
        data.putString("body", body);
        data.putString("callRoom", callRoom);
        data.putString("image", image);
        data.putString("cancelCall", cancelCall);
        data.putString("messageID", messageID);
        data.putString("displayName", displayName);
        data.putString("rejectCall", rejectCall);
        data.putString("connectionID", connectionID);
        return data;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUsername() {
        return username;
    }

    public String getCallRoom() {
        return callRoom;
    }

    public void setCallRoom(String callRoom) {
        this.callRoom = callRoom;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setVideoCall(boolean videoCall) {
        isVideoCall = videoCall;
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
