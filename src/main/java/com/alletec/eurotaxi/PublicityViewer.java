/*
 * Activity that shows the page named by the intent's "url" extra in a JavaScript-enabled WebView,
 * after recording an analytics screen view.
 */
package com.alletec.eurotaxi;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PublicityViewer extends AppCompatActivity {

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicity_viewer);

        // The tracker may be null, so each use is guarded.
        mTracker = ((MyApplication) getApplication()).getDefaultTracker();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        if (mTracker != null) {
            mTracker.setScreenName("WebView Ad");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        try {
            WebView myWebView = (WebView) findViewById(R.id.webViewPublicity);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Loading each clicked link into this same view and returning true keeps navigation
            // inside the activity instead of handing it to a browser.
            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });
            myWebView.loadUrl(url);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
