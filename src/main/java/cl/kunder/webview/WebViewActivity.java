/*
 * Runs a Cordova web view that loads a URL taken from the intent extras and overlays a small
 * centered tab showing an icon. Tapping the tab toggles it between that tab and a full-screen
 * translucent overlay, and tapping the icon closes the activity. The static showLoading and
 * hideLoading pair show and dismiss a spinner dialog on whichever instance ran onCreate last. They
 * share state with instances through the static currentActivity and dialog fields.
 */
package cl.kunder.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends CordovaActivity implements View.OnClickListener {

    private RelativeLayout relativeExit;
    private ImageView imageIconMicroApp;
    /**
     * Static so the static loading methods can reach an activity; each onCreate overwrites it, so
     * it tracks the newest instance.
     */
    static Activity currentActivity;
    static Dialog dialog;

    private JSONObject jsonData;
    /**
     * True while the tab is expanded to full screen; buttonExitMicroApp resets it to false.
     */
    private Boolean isClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before showLoading below, which posts its work to currentActivity.
        currentActivity = this;

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String data = bundle.getString("data");

        // On unparsable data this falls back to an empty object, so the later icon lookups throw,
        // get caught, and the icon stays blank.
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonData = new JSONObject();
        }

        Boolean shouldShowLoading = false;
        try {
            // getBoolean returns false when the key is absent, so a missing extra means no
            // spinner.
            shouldShowLoading = bundle.getBoolean("shouldShowLoading");
        } catch (Exception exception) {

        }

        if (shouldShowLoading) {
            WebViewActivity.showLoading();
        }




        StringBuilder startUrl = new StringBuilder();
        if (!url.matches("^(.*://|javascript:)[\\s\\S]*$")) {
            startUrl.append("file:///android_asset/www/");
            // Adds an extra path segment only when one of the two checked classes loads.
            if (isDecryptResourcePluginActive()) {
                startUrl.append("+++/");
            }
        }
        startUrl.append(url);
        loadUrl(startUrl.toString());

        buttonExitMicroApp();
    }


    public void buttonExitMicroApp(){

        this.isClose = false;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        int height, width;
        int margin;
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        float mRadius = 8;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.rgb(24,77,128));

        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the bottom corners are rounded by 8.
        drawable.setCornerRadii(new float[]{0,0,0,0,mRadius, mRadius,mRadius,mRadius});
        // Centers the 90-wide tab: on a 1080-pixel-wide screen the left margin is 540 - 45 = 495.
        margin = width/2 - 45;
        height = 32;

        relativeExit = new RelativeLayout(this);
        relativeExit.setBackground(drawable);
        this.imageIconMicroApp = new ImageView(this);
        try {
            // microApp is itself a JSON string nested inside data, so it is parsed a second time.
            JSONObject microApp = new JSONObject(this.jsonData.getString("microApp"));
            // The icon URL is iconURL with the micro-app id appended, e.g. "base/" and "42" give
            // "base/42".
            String url_image = jsonData.getString("iconURL") + microApp.getString("id");
            Picasso.get().load(url_image).into(this.imageIconMicroApp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(90, height);
        params.leftMargin = margin;
        RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(90, 90);
        paramsImage.leftMargin = margin;


        relativeExit.addView(this.imageIconMicroApp, paramsImage);

        // Adding to the activity's content stacks the tab above the web view instead of replacing
        // it.
        currentActivity.addContentView(relativeExit, params);

        relativeExit.setOnClickListener(this);
        this.imageIconMicroApp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == this.relativeExit){
            // Each tap on the tab flips between expanded and collapsed, starting from collapsed.
            this.isClose = !this.isClose;
            if(this.isClose){
                this.showButtonExit();
            }else {
                this.closeButtonExit();
            }
        }else if(v == this.imageIconMicroApp){
            this.finish();
        }
    }

    public void showButtonExit(){
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // The existing params are changed in place and then set back, so the view lays itself out
        // again.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.relativeExit.getLayoutParams();

        params.leftMargin = 0;
        params.width = width;
        params.height = height;
        // An alpha of 77 out of 255 leaves the tab background about 30% opaque, so the page shows
        // through the full-screen overlay.
        relativeExit.getBackground().setAlpha(77);

        relativeExit.setLayoutParams(params);

    }

    public void closeButtonExit(){
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.relativeExit.getLayoutParams();

        // These values must match those in buttonExitMicroApp so collapsing restores the original
        // tab exactly.
        params.leftMargin = width/2 - 45;
        params.width = 90;
        params.height = 32;
        relativeExit.getBackground().setAlpha(255);

        relativeExit.setLayoutParams(params);
    }


    public static boolean showLoading() {


        // The dialog is built on the UI thread, so this returns true before the dialog exists or
        // is shown.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(WebViewActivity.currentActivity, android.R.style.Theme_Translucent_NoTitleBar);
                ProgressBar progressBar = new ProgressBar(WebViewActivity.currentActivity, null, android.R.attr.progressBarStyle);
                LinearLayout linearLayout = new LinearLayout(WebViewActivity.currentActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout layout_principal = new RelativeLayout(WebViewActivity.currentActivity);
                // A mostly opaque black backdrop covers the whole dialog, with the spinner
                // centered on it.
                layout_principal.setBackgroundColor(Color.parseColor("#d9000000"));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                linearLayout.addView(progressBar);
                linearLayout.setLayoutParams(lp);

                layout_principal.addView(linearLayout);


                dialog.setContentView(layout_principal);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {


                    }
                });



                // Swallow the back key so the loading dialog cannot be dismissed
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {



                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {


                            return true;
                        }
                        return false;
                    }
                });

                dialog.show();
            }
        });


        return true;
    }

    /**
     * This dismisses only the dialog most recently created by showLoading, and it returns before
     * the UI thread runs.
     */
    public static boolean hideLoading() {



        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Acts on whatever the static dialog holds when the posted task runs.
                dialog.dismiss();

            }
        });

        return true;
    }


    private boolean isDecryptResourcePluginActive() {
        // True when either class name can be loaded by the current class loader.
        return classExists("com.tkyj.cdv.DR") || classExists("com.tkyaji.cordova.DecryptResource");
    }

    private boolean classExists(String fullPathToClass) {
        try {
            // Any exception from the lookup counts as the class being absent.
            Class.forName(fullPathToClass);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
