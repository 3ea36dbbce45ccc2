package centerapp.io.firebase;

import android.util.Log;

import org.apache.cordova.CordovaPlugin;

/**
 * Follows whether the app's Cordova activity is in the foreground, and logs exceptions that are
 * caught where no context is at hand.
 */
public class FirebasePlugin extends CordovaPlugin {
    private static final String TAG = "FirebasePlugin";
    private static boolean inBackground = true;

    public static boolean inBackground() {
        return inBackground;
    }

    @Override
    public void onPause(boolean multitasking) {
        inBackground = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        inBackground = false;
    }

    public static void handleExceptionWithoutContext(Exception e) {
        Log.e(TAG, "Exception", e);
    }
}
