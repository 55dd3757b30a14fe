/*
 * Shows the bank slip page from the extra_url extra in a WebView and lets the user share that URL
 * as plain text. onCreate enables JavaScript and zoom controls and, from Lollipop on,
 * mixed-content compatibility mode before loading the URL; onClickShare reuses the stored url
 * field.
 */
package com.branobex.yop.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.Analytics;
import unnamed.R;
import unnamed.BaseActivity;

public class ViewBankSlipActivity extends BaseActivity {

    private String url;

    @Override
    protected String getScreenName() {
        return "WatchBankSlip";
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_bank_slip);
        setActionBarTitle(R.string.bank_slip);
        url = getIntent().getStringExtra("extra_url");
        WebView webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        // setMixedContentMode exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webView.loadUrl(url);
    }

    /**
     * The public (View) signature is the one Android requires for a method named in a layout
     * onClick attribute; the chooser lets the user pick the app that receives the URL.
     */
    public void onClickShare(View view) {
        Analytics.trackEvent(this, "Click", "SendBankSlip");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }
}
