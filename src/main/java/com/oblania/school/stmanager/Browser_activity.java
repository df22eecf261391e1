/*
 * Opens an in-app WebView at the address passed in the "url_link" intent extra, with JavaScript
 * and built-in zoom controls enabled. Links followed inside the page stay in the same WebView, and
 * a home button reloads the starting address.
 */
package com.oblania.school.stmanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class Browser_activity extends AppCompatActivity {
    WebView act_browser_wv;
    Button act_browser_bt_home;
    String url_link;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        act_browser_wv=(WebView) findViewById(R.id.act_browser_wv);
        act_browser_bt_home=(Button) findViewById(R.id.act_browser_bt_home);


        WebSettings webSettings = act_browser_wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        act_browser_wv.setWebViewClient(new WebViewClient()
        {
            // Returning true after loadUrl keeps every followed link inside this WebView instead
            // of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

        });
        // Without extras, no page is loaded at start and url_link stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            url_link=extras.getString("url_link");

            act_browser_wv.loadUrl(url_link);
        }
        act_browser_bt_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Goes back to the address captured in onCreate, not a step back in the page
                // history.
                act_browser_wv.loadUrl(url_link);
            }
        });
    }
}
