/*
 * Hosts a full-screen WebView that loads the URL from the "url" extra and keeps every followed
 * link inside itself. After each page finishes, it inserts the page's title and URL into the
 * history provider and shows the title in the action bar.
 */
package com.sytanix.freenettool.Browser;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytanix.freenettool.DataBase.HistoryProvider;

/**
 * The in-app browser: opens the "url" extra, follows further links itself and records each
 * finished page in the history.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load the link itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ContentValues values = new ContentValues();
                values.put("historytitle", view.getTitle());
                // MainActivity's history list reads this same column key, so the two must change
                // together.
                values.put("hsitoryurl", url);
                getContentResolver().insert(HistoryProvider.CONTENT_URI, values);
                getSupportActionBar().setTitle(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
