/*
 * A test harness that stands in for the device around the app. It resets the app's static state
 * and registers a token through PlayServices. It runs activities as Robolectric controllers on a
 * stack, feeds pushes to the messaging service, and calls plugins through Cordova's native JS
 * bridge. After each action, settle() runs the looper, starts the activities the app asked for and
 * drops the finishing ones. It also logs notifications that appear or go, toasts, dialog changes
 * and bridge messages, and records those messages as Results. The bridge is connected once, by the
 * first started activity that holds a WebView. Every step prints a line starting with "| ".
 */
package centerapp.io;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import centerapp.io.firebase.FirebasePlugin;
import centerapp.io.firebase.FirebasePluginMessageReceiverManager;
import centerapp.io.firebase.FirebasePluginMessagingService;
import stubs.PlayServices;

/**
 * The host's part, for the start example and the tests: Android (providers, activity starts, a locked
 * keyguard), FCM (a push to the messaging service), the web layer (plugin calls through Cordova's JS
 * bridge) and the user (presses on the notification and the screens). It prints what shows.
 */
class Host {
    /** One result that a web-layer callback got. */
    static class Result {
        final String callbackId, status, payload;
        final boolean kept;

        /**
         * Splits one bridge message. For example, "S11 CB1 sdone" gives a kept flag of true from
         * the second character, a status of StatusMessages[1] from the digits after it, the
         * callback id "CB1" and the payload "done"; a leading "s" marks a string payload and is
         * dropped. The split limit of 3 keeps any spaces inside the payload.
         */
        Result(String message) {
            String[] parts = message.split(" ", 3);
            callbackId = parts[1];
            kept = parts[0].charAt(1) == '1';
            status = PluginResult.StatusMessages[Integer.parseInt(parts[0].substring(2))];
            payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
        }

        @Override
        public String toString() {
            return callbackId + " " + status + (kept ? " (kept) " : " ") + payload;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The stack of running activities, bottom first; top() is the last element.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<Result> results = new ArrayList<>();
    /**
     * The notifications already logged, compared by identity rather than by equals.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    final String token;
    private ExposedJsApi bridge;
    /**
     * secret is the bridge token that exec and retrieveJsMessages require. callbacks numbers the
     * callback ids. toasts and dialogs count how many of each report() has already logged.
     */
    private int secret, callbacks, toasts, dialogs;
    /**
     * Whether the latest dialog was showing when report() last logged it.
     */
    private boolean dialogShowing;

    /** A fresh phone: the app's process (its statics and its libraries'), providers and a token from Play services. */
    Host() throws Exception {
        // Static fields of the app and its libraries outlive a single test. So Firebase's
        // instances and message store, Picasso's singleton, the current call data, the background
        // flag, the callback contexts and the receiver list are all put back by hand.
        FirebaseApp.clearInstancesForTest();
        // The store is cleared by reflection with setAccessible, and it is invoked on null because
        // the method is static.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        setStatic(Picasso.class, "singleton", null);
        setStatic(CordovaCall.class, "currentIncomingCallData", null);
        // The app counts as in the background until an activity resumes and FirebasePlugin's
        // onResume clears the flag.
        setStatic(FirebasePlugin.class, "inBackground", true);
        CordovaCall.getCallbackContexts().clear();
        ((List<?>) field(FirebasePluginMessageReceiverManager.class, "receivers").get(null)).clear();
        // This token is the one the decline test expects to find in the backend request.
        token = PlayServices.registerToken(app);
        // Sets up the Firebase and Picasso init providers under the authorities built from the
        // package name, as process start would.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // The keyguard stays locked for every test, so the call screens start as they would on a
        // locked phone.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /**
     * getDeclaredField sees only fields declared by that class itself, including private ones, and
     * setAccessible opens them for reading and writing.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * null is the target because only static fields are set here.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** The launcher starts the app, or hands a new intent to it while it runs. */
    Activity launch(Bundle extras) throws Exception {
        // The extras go onto the launcher intent. start() then decides whether it creates a new
        // activity or hands the intent to a running one.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = start(extras == null ? intent : intent.putExtras(extras));
        settle();
        return main;
    }

    /** The web layer's page sets up Cordova's JS bridge, as cordova.js does. */
    private void connect(WebView webView) {
        // "_cordovaNative" is the name under which Cordova registers its JS bridge object.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // A "gap_init:" prompt makes Cordova's chrome client answer with the bridge secret. Every
        // later exec and retrieveJsMessages call must pass that secret.
        webView.getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** The web layer calls a plugin action through the bridge; returns the callback id. */
    String web(String service, String action, String jsonArgs) throws Exception {
        // Callback ids are the service name plus a running count, for example CordovaCall1 and
        // then CordovaCall2, so every call's results can be told apart.
        String callbackId = service + ++callbacks;
        log("web: " + service + "." + action + " " + jsonArgs + " -> " + callbackId);
        // exec may return queued messages at once; take() records them before settle() collects
        // any later ones.
        take(bridge.exec(secret, service, action, callbackId, jsonArgs));
        settle();
        return callbackId;
    }

    /** FCM delivers a data push to the app's messaging service. */
    void push(Map<String, String> data) throws Exception {
        log("push: " + data);
        // Each push goes to a freshly set-up service instance. The builder's address is fixed, and
        // only the data map varies.
        Robolectric.setupService(FirebasePluginMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("100000000001@fcm.googleapis.com").setData(data).build());
        settle();
    }

    /** Android starts an activity: a new intent goes to a running singleTop one. */
    Activity start(Intent intent) throws Exception {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
        // Searches down from the top for a running activity of the same class. If that activity is
        // singleTop, everything above it is destroyed and it receives the intent instead of a new
        // instance. For example, with a stack of [A, B, C] and a singleTop A, B and C are
        // destroyed and A gets onNewIntent.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> running = activities.get(i);
            if (running.get().getClass().getName().equals(component.getClassName())
                    && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                while (activities.size() > i + 1) {
                    activities.remove(activities.size() - 1).pause().stop().destroy();
                }
                log("new intent to " + component.getShortClassName() + ": " + intent.getExtras());
                running.newIntent(intent);
                return running.get();
            }
        }
        if (!activities.isEmpty()) {
            // The old top is paused before the new activity is set up above it.
            top().pause();
        }
        // setup() takes the new activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
        activities.add(controller);
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        // Only the first WebView connects the bridge; later screens with web views keep using that
        // connection.
        if (bridge == null && webView != null) {
            connect(webView);
        }
        log("screen " + component.getShortClassName() + ": " + texts(controller.get().getWindow().getDecorView()));
        return controller.get();
    }

    ActivityController<? extends Activity> top() {
        // The stack must not be empty, or get throws.
        return activities.get(activities.size() - 1);
    }

    /** The user presses the view of that id name on the top screen. */
    void tap(String idName) throws Exception {
        log("tap: " + idName);
        Activity activity = top().get();
        if (idName.equals("tab") || idName.equals("icon")) {
            // the micro-app's exit tab, added last to the content view, and the icon in it
            ViewGroup content = activity.findViewById(android.R.id.content);
            ViewGroup tab = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            (idName.equals("tab") ? tab : tab.getChildAt(0)).performClick();
            // The tab's size is logged after the click, because a tap on the tab changes its size.
            log("tab: " + tab.getLayoutParams().width + " x " + tab.getLayoutParams().height);
        } else {
            // getIdentifier maps the id name to the app's resource id, or to 0 when there is none.
            activity.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
        }
        settle();
    }

    /** The user presses a button of the posted notification, by its view's id name. */
    void press(String idName) throws Exception {
        log("press on the notification: " + idName);
        // Always takes the first posted notification. A test with several calls ringing clicks a
        // particular call's view itself instead.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The remote views are inflated into a throwaway parent, so clicking a real view sends the
        // pending intent set on that button.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        view.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
        settle();
    }

    /** Cordova hands CordovaCall the user's answer to a CALL_PHONE permission request. */
    void permission(int requestCode, boolean granted) throws Exception {
        log("permission " + requestCode + (granted ? ": granted" : ": denied"));
        // Hands CordovaCall's single instance one CALL_PHONE result, in the form Cordova's
        // permission callback uses.
        CordovaCall.getInstance().onRequestPermissionResult(requestCode, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
    }

    /** Android shows the notification's full-screen intent, as on a locked phone. */
    void fullScreen() throws Exception {
        // Sends the first notification's full-screen intent; the activity it asks for is started
        // during settle().
        shadowOf(notifications).getAllNotifications().get(0).fullScreenIntent.send();
        settle();
    }

    /** Lets the main looper and the app's threads run, and starts the activities the app asked for. */
    void settle() throws Exception {
        // Fifteen rounds of 200 ms of looper time, each followed by 20 ms of real sleep, give the
        // app's other threads time to finish. That adds up to 3 s of looper time and 300 ms of
        // real time.
        for (int round = 0; round < 15; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Walks the stack from the top, so removing an entry does not shift those still to
            // visit. When the removed entry was the top and others remain, the new top is resumed.
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = activities.remove(i);
                    log("closed " + finished.get().getClass().getSimpleName());
                    finished.pause().stop().destroy();
                    if (i == activities.size() && i > 0) {
                        top().resume();
                    }
                }
            }
            // Activities that the app started are queued by Robolectric, and each is started here
            // in turn, which may queue more.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                start(next);
            }
            report();
            Thread.sleep(20);
        }
    }

    private void report() throws Exception {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        for (Notification notification : posted) {
            // add returns true only the first time this very notification object is seen.
            if (shown.add(notification)) {
                log("notification [" + notification.getChannelId() + "]: " + texts(notification));
            }
        }
        for (Notification gone : new ArrayList<>(shown)) {
            // A logged notification that is no longer posted is logged as gone and then forgotten.
            if (posted.stream().noneMatch(n -> n == gone)) {
                shown.remove(gone);
                log("notification gone [" + gone.getChannelId() + "]: " + texts(gone));
            }
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            log("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Logs a dialog change when a new dialog has been shown or the latest one's showing state
        // has flipped. The dialogs > 0 check makes sure a latest dialog exists before it is asked.
        if (ShadowDialog.getShownDialogs().size() != dialogs
                || (dialogs > 0 && ShadowDialog.getLatestDialog().isShowing() != dialogShowing)) {
            dialogs = ShadowDialog.getShownDialogs().size();
            dialogShowing = ShadowDialog.getLatestDialog().isShowing();
            log("loading dialog " + (dialogShowing ? "shown" : "hidden"));
        }
        if (bridge != null) {
            // Collects the messages that Cordova has queued for the web layer since the last call.
            take(bridge.retrieveJsMessages(secret, false));
        }
    }

    /** Cordova's encoding for the JS side: "LENGTH MESSAGE" pairs. */
    private void take(String encoded) throws Exception {
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            // Each chunk is a character count, a space and the message. For example, "11 S11 CB1
            // sok" gives space 2 and end 14, so the message is the 11 characters "S11 CB1 sok" and
            // the rest starts at index 14.
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            Result result = new Result(encoded.substring(space + 1, end));
            results.add(result);
            log("web result: " + result);
            encoded = encoded.substring(end);
        }
    }

    String texts(Notification notification) {
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        // A notification without a custom view is described by its title and text extras, for
        // example "Missed call / Ana".
        if (notification.contentView == null) {
            return title + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        return texts(notification.contentView.apply(app, new FrameLayout(app)));
    }

    /** The texts, pictures and pages that a view shows. */
    String texts(View view) {
        // Texts are quoted, drawables from resources show their entry name and other drawables
        // show as [picture], and web views show their last URL. Each item ends with a space.
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return "[" + (resId > 0 ? app.getResources().getResourceEntryName(resId) : "picture") + "] ";
        }
        if (view instanceof WebView) {
            return "<" + shadowOf((WebView) view).getLastLoadedUrl() + "> ";
        }
        StringBuilder texts = new StringBuilder();
        // Any other view joins its children's texts in child order; a leaf view of another kind
        // gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that returns the first match in child order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void log(String line) {
        System.out.println("| " + line);
    }
}
