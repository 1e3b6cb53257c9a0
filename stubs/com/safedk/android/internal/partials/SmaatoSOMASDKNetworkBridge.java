// Stand-in for SafeDK's network bridge for Smaato (SafeDK can't be had here): a web view loads while SafeDK has
// Smaato on.
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.internal.DexBridge;

public class SmaatoSOMASDKNetworkBridge {
    public static void webviewLoadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        if (DexBridge.isSDKEnabled("com.smaato")) {
            webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
