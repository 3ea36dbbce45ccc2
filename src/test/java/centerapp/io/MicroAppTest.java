/*
 * Robolectric tests of the micro-app flow. After the app launches, the web layer calls
 * WebViewPlugin's show action through the bridge. The tests check the WebViewActivity that opens,
 * the page it loads, the loading dialog and the exit tab that closes it.
 */
package centerapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cl.kunder.webview.WebViewActivity;

/** The web layer opens a micro-app. */
@RunWith(RobolectricTestRunner.class)
public class MicroAppTest {
    /**
     * The data is a JSON object whose microApp value is itself a JSON string, with an icon base
     * URL on localhost.
     */
    static final String DATA = "{\"microApp\": \"{\\\"id\\\": \\\"shop\\\"}\", \"iconURL\": \"http://localhost:1/icons/\"}";

    @Test
    public void microAppOpensWithItsExitTabAndLoadingDialog() throws Exception {
        Host host = new Host();
        host.launch(null);
        host.web("WebViewPlugin", "show", "[\"shop/index.html\", " + DATA + ", true]");
        Activity microApp = host.top().get();
        assertTrue(microApp instanceof WebViewActivity);
        // A relative url is loaded from the www folder of the app's assets.
        assertEquals("file:///android_asset/www/shop/index.html",
                shadowOf(Host.find(microApp.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // The third argument, true, asks for the loading dialog, which hideLoading then closes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.web("WebViewPlugin", "hideLoading", "[]");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ViewGroup content = microApp.findViewById(android.R.id.content);
        ViewGroup.LayoutParams tab = content.getChildAt(content.getChildCount() - 1).getLayoutParams();
        host.tap("tab");
        // The first tap widens the tab to the full content width, and the second sets it to 90 by
        // 32.
        assertEquals(content.getWidth(), tab.width);
        host.tap("tab");
        assertEquals(90, tab.width);
        assertEquals(32, tab.height);
        // Tapping the icon inside the tab closes the micro-app.
        host.tap("icon");
        assertTrue(microApp.isDestroyed());
    }

    @Test
    public void dataThatIsNotAJsonObjectStillOpensWithItsExitTab() throws Exception {
        Host host = new Host();
        host.launch(null);
        // The data is a JSON array string rather than an object, and the loading flag is left out,
        // so it reads as false.
        host.web("WebViewPlugin", "show", "[\"shop/index.html\", \"[]\"]");
        Activity microApp = host.top().get();
        assertTrue(microApp instanceof WebViewActivity);
        host.tap("icon");
        assertTrue(microApp.isDestroyed());
    }

    @Test
    public void absoluteUrlLoadsAsGiven() throws Exception {
        Host host = new Host();
        host.launch(null);
        host.web("WebViewPlugin", "show", "[\"https://shop.example/app\", " + DATA + "]");
        // A url with a scheme is loaded unchanged, without the assets prefix.
        assertEquals("https://shop.example/app",
                shadowOf(Host.find(host.top().get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }
}
