// Stand-in for the phone's Google Play services, which are not on the Robolectric phone. Play services
// hands firebase-messaging its FCM token; this registers a new token for the app where the library
// reads what Play services left it. Tests and the start example use it, the app's code does not.
package stubs;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

public final class PlayServices {
    private PlayServices() {
    }

    /** Registers a new token for this app and sender, and returns it. */
    public static String registerToken(Context context) throws Exception {
        String senderId = context.getString(context.getResources()
                .getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));
        long versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        String token = UUID.randomUUID().toString().replace("-", "") + ":" + senderId;
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        JSONObject entry = new JSONObject()
                .put("token", token)
                .put("appVersion", String.valueOf(versionCode))
                .put("timestamp", System.currentTimeMillis());
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + senderId + "|*", entry.toString())
                .commit();
        return token;
    }
}
