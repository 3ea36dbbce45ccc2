/*
 * Replays a list of scripted steps against a single Host, in file order, so whatever one step
 * leaves behind (a launched activity, registered events, a receiver) carries into the steps after
 * it. The step list is the JSON array read from the path in the "steps" system property. Each step
 * is an object whose first key names the action and whose value holds its arguments. The helpers
 * read files as UTF-8 and flatten JSON objects into string maps for pushes and string Bundles for
 * launches.
 */
package centerapp.io;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import centerapp.io.firebase.FirebasePluginMessageReceiver;

/**
 * The start: runs the app on Robolectric's phone and plays the host for each step of the JSON file
 * named by -Dsteps (see the README), printing what shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // With no -Dsteps given, System.getProperty returns null and Paths.get(null) throws a
        // NullPointerException, so the run stops before any step.
        JSONArray steps = new JSONArray(read(System.getProperty("steps")));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Only one key of each step is used and any other keys are ignored; an empty step
            // object makes next() throw NoSuchElementException.
            String kind = step.keys().next();
            switch (kind) {
                case "launch":
                    host.launch(bundle(step.getJSONObject(kind)));
                    break;
                case "web":
                    JSONArray call = step.getJSONArray(kind);
                    // The value is [service, action, args]; the args array is passed back as JSON
                    // text, so ["CordovaCall","registerEvent",["ring"]] sends "[\"ring\"]".
                    host.web(call.getString(0), call.getString(1), call.getJSONArray(2).toString());
                    break;
                case "push":
                    Object push = step.get(kind);
                    // A push is either an inline object or a string naming a JSON file that holds
                    // the message data; {"push":"call.json"} reads call.json before flattening it.
                    host.push(map(push instanceof JSONObject ? (JSONObject) push : new JSONObject(read(push.toString()))));
                    break;
                case "press":
                    host.press(step.getString(kind));
                    break;
                case "fullScreen":
                    host.fullScreen();
                    break;
                case "tap":
                    host.tap(step.getString(kind));
                    break;
                case "permission":
                    // The value is [requestCode, granted], for example [code, false] for a denied
                    // request.
                    host.permission(step.getJSONArray(kind).getInt(0), step.getJSONArray(kind).getBoolean(1));
                    break;
                case "otherPluginReceiver":
                    // another plugin's receiver, which takes the pushes that hold this key
                    String key = step.getString(kind);
                    // The receiver is not stored here, so later push steps reach it only through
                    // whatever the FirebasePluginMessageReceiver constructor does with it.
                    new FirebasePluginMessageReceiver() {
                        @Override
                        public boolean onMessageReceived(RemoteMessage remoteMessage) {
                            // With key "chat", a push whose data holds "chat" is taken and prints
                            // "took"; any other push is passed on.
                            boolean mine = remoteMessage.getData().containsKey(key);
                            System.out.println("| other plugin's receiver " + (mine ? "took" : "passed on") + " the push");
                            return mine;
                        }

                        @Override
                        public boolean sendMessage(Bundle extras) {
                            // Always declines, so this receiver never handles extras given to
                            // sendMessage.
                            return false;
                        }
                    };
                    break;
                default:
                    // An unknown kind ends the run at that step; the steps before it have already
                    // acted on the host.
                    throw new IllegalArgumentException("Unknown step " + step);
            }
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /**
     * getString also accepts non-string values and gives their text, so {"n":7} maps "n" to "7".
     */
    private static Map<String, String> map(JSONObject json) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    /**
     * Every value goes in as a String extra, so {"VoIP":"true"} gives the string "true" and not a
     * boolean, the same form the tests launch with.
     */
    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map(json).entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
