/*
 * Shows the FAQ web page when the device is online, and otherwise hides the WebView so the
 * no-connection image and text stay visible. Links with an http or https scheme that contain
 * "youtu", and links containing "healmerequests", are passed to other apps. All other links load
 * inside the WebView.
 */
package com.melviza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        AppUtils.trackScreen(getApplication(), "FAQActivity");
        AppUtils.logEvent(this, "FAQActivity");

        View viewToHide;

        if(AppUtils.isOnline(this)) {

            // Load the FAQ page in the webview
            WebView webView = (WebView) findViewById(R.id.webViewFAQ);
            webView.loadUrl("https://faq.example/");
            webView.setWebChromeClient(new WebChromeClient());
            // Returning true stops the WebView from loading the URL because another app takes it
            // over. Returning false lets the WebView load the URL itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    if(url != null && (url.startsWith("http://") || url.startsWith("https://")) && url.contains("youtu")) {
                        view.getContext().startActivity(browsableViewIntent(url));
                        return true;
                    }
                    else if(url != null && url.contains("healmerequests")) {
                        view.getContext().startActivity(browsableViewIntent(url));
                        return true;
                    }
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);

            // The same variable is used twice here: the image is hidden now, and the text assigned
            // next is hidden at the end of the method, together with the else case.
            viewToHide = findViewById(R.id.explanation_iv_no_connection);
            viewToHide.setVisibility(View.GONE);
            viewToHide = findViewById(R.id.explanation_tv_no_connection);
        }
        else {
            viewToHide = findViewById(R.id.webViewFAQ);
        }
        viewToHide.setVisibility(View.GONE);
    }

    private static Intent browsableViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and the selector means the intent is resolved only by its action,
        // category and URI.
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }
}
