/*
 * Shows the bundled about page in a WebView below a toolbar. A link tapped in the page either
 * loads in the WebView, when it is the license text, or goes out to an external viewer. The back
 * button returns to the about page before it leaves the screen, and the toolbar title changes to
 * match the page shown.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldatix.callrecorder.R;

public class AboutActivity extends AppCompatActivity {


    private WebView webView;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ServiceUtil.applyToolbarStyle(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        webView = (WebView) findViewById(R.id.aboutwebview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/www/about.html");


        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself; only the license
                // link returns false after loading it here.
                boolean result = true;
                if (url.contains("BCPROV-LICENSE.txt")) {
                    view.loadUrl(url);
                    getSupportActionBar().setTitle("License");
                    result = false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    // Every other link is opened with an ACTION_VIEW intent through the helper,
                    // which gets this activity and a log tag.
                    ServiceUtil.startActivitySafely(AboutActivity.this, intent, "AboutActivity");
                }

                return result;
            }
        });

    }

    @Override
    public void onBackPressed() {
        // On any page other than the about page, such as the license, back reloads the about page
        // and restores the title; only from the about page does back leave.
        if (!webView.getUrl().equals("file:///android_asset/www/about.html")) {
            webView.loadUrl("file:///android_asset/www/about.html");
            getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        } else {
            super.onBackPressed();
        }
    }
}
