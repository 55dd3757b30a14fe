/*
 * Shows a web page in a WebView, loaded from the url extra or, when a tracking number is given,
 * from a shipment tracking page built from that number. The action bar title comes from a resource
 * id or a string, or is left empty. The analytics_tag extra, defaulting to Web, becomes the screen
 * name. Links stay inside the view, except mailto links, which go to an email app.
 */
package com.branobex.yop.base.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.R;
import unnamed.BaseActivity;

/**
 * Activity to display web pages, like HTML pages, images etc.
 */
public class WebActivity extends BaseActivity {

    /**
     * Returned by getScreenName; set in onCreate and defaulted to Web there.
     */
    private String analyticsTag;

    @Override
    protected String getScreenName() {
        return analyticsTag;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        int titleRes = intent.getIntExtra("title", -1);
        String title = intent.getStringExtra("title_string");
        analyticsTag = intent.getStringExtra("analytics_tag");
        String trackingNumber = intent.getStringExtra("tracking_number");

        if(analyticsTag == null) {
            analyticsTag = "Web";
        }

        // A resource id above 0 wins over the string title, so with both given the id is shown.
        // The tracking branch below replaces either.
        if(titleRes > 0) {
            setActionBarTitle(titleRes);
        } else if(title != null){
            setActionBarTitle(title);
        } else {
            setActionBarTitle("");
        }




        final WebView webView = (WebView) findViewById(R.id.webview_web);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // For general pages, mixed content is allowed from Lollipop and pages are scaled to fit
        // the screen width. Pinch zoom stays on while the on-screen zoom buttons are hidden.
        if(trackingNumber == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            settings.setDisplayZoomControls(false);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            // With neither a url nor a tracking number, nothing loads and the view stays blank.
            if(url != null) {
                webView.loadUrl(url);
            }
        } else {
            // specifics to load shipment tracking page
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            // The tracking number becomes the last path segment of the page URL.
            webView.loadUrl("https://store.example/external/correios/tracking/" + trackingNumber);
            setActionBarTitle(getString(R.string.track_shipment_title));
        }

        // This client is set after the first loadUrl but still governs every link followed
        // afterwards.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    // A mailto link becomes an ACTION_SENDTO intent. If no app can take it, the
                    // exception is caught and the tap does nothing.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device can handle the link.
                    }
                } else {
                    // Any other link loads in this same WebView.
                    view.loadUrl(url);
                }
                // Returning true tells WebView the URL was handled here, so it does not navigate
                // on its own.
                return true;
            }
        });
    }
}
