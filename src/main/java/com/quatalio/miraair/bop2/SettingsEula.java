/*
 * Shows the end-user licence agreement in a WebView loaded from a fixed address, with a back icon
 * that closes the screen and returns to whatever opened it.
 */
package com.quatalio.miraair.bop2;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.quatalio.miraair.R;

public class SettingsEula extends AppCompatActivity {

    public WebView eulaWebView;
    /**
     * Read only once, in onCreate, so changing it later does not reload the page.
     */
    public String eulaUrl = "https://legal.example/eula.htm";
    public String logTag = "Astros";
    public ImageView backButton;

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_eula);

        // Same orientation rule as the settings screen: portrait on phones, free rotation on
        // tablets.
        if (ListActivity.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i(logTag,"Tablet screen can rotation" + ListActivity.isTablet(this));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i(logTag,"Phone screen can't rotation 1" + ListActivity.isTablet(this));
        }

        eulaWebView = findViewById(R.id.webview_eula);

        WebSettings webSettings = eulaWebView.getSettings();
        //设置js执行
        webSettings.setJavaScriptEnabled(true);
        //支持webview缩放
        eulaWebView.getSettings().setSupportZoom(true);
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        eulaWebView.getSettings().setBuiltInZoomControls(true);
        //不显示webview缩放按钮
        eulaWebView.getSettings().setDisplayZoomControls(false);

        // Loading starts only after the view is configured, so the JavaScript and zoom settings
        // already apply to the first page.
        eulaWebView.loadUrl(eulaUrl);

        // disable window animations
        getWindow().setWindowAnimations(0);
        backButton = findViewById(R.id.eula_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to the screen that started this one, such as SettingsActivity.
                finish();
            }
        });
    }
}
