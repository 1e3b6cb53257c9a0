package fmp.androidutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The internal browser that OpenInternalBrowser opens: the page at "url" below a band of
 * "status_bar_height" in "color". The page hands the user's privacy choice back through
 * window.FMBrowser.setOptOut(bool), which ends the browser with RESULT_OK and "opt_out".
 */
public class FMBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WebView webView = new WebView(this);
        webView.setBackgroundColor(intent.getIntExtra("color", 0));
        webView.setPadding(0, intent.getIntExtra("status_bar_height", 0), 0, 0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "FMBrowser");
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @JavascriptInterface
    public void setOptOut(boolean optOut) {
        setResult(RESULT_OK, new Intent().putExtra("opt_out", optOut));
        finish();
    }
}
