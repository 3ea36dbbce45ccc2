/*
 * A Cordova plugin with three actions for the web layer. "show" starts WebViewActivity with the
 * url and data strings taken from args 0 and 1. The other two actions call WebViewActivity's
 * static loading methods. Known actions report success to the callback, and an unknown action
 * returns false, which Cordova treats as an invalid action.
 */
package cl.kunder.webview;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The web layer's way to WebViewActivity: show(url, data, shouldShowLoading), showLoading and
 * hideLoading.
 */
public class WebViewPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "show":
                Intent intent = new Intent(cordova.getActivity(), WebViewActivity.class);
                intent.putExtra("url", args.getString(0));
                intent.putExtra("data", args.getString(1));
                // optBoolean makes the third argument optional; when it is absent the flag is
                // false, as in a two-argument show call.
                intent.putExtra("shouldShowLoading", args.optBoolean(2));
                cordova.getActivity().startActivity(intent);
                break;
            case "showLoading":
                WebViewActivity.showLoading();
                break;
            case "hideLoading":
                WebViewActivity.hideLoading();
                break;
            default:
                return false;
        }
        callbackContext.success();
        return true;
    }
}
