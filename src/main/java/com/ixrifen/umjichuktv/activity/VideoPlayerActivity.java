package com.ixrifen.umjichuktv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the player page given in the "baseUrl" extra full screen in a WebView, with JavaScript on
 * so the embedded player plays.
 */
public class VideoPlayerActivity extends Activity {
    private String TAG = " VideoPlayerActivity - ";

    private WebView webView;
    private String baseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("baseUrl");
        Log.d(TAG, "baseUrl : " + baseUrl);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages and redirects stay in this WebView rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(baseUrl);
    }
}
