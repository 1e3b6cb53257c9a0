/*
 * Static wrappers for URL, URLConnection, ConnectivityManager and WebView calls under
 * GARLENO_PACKAGE_PREFIX, most of them gated by NetworkBridge.isNetworkEnabled. Denied connection
 * calls throw IOException, while denied WebView and connectivity calls do nothing or return null.
 * Timed calls take a start time, run the real call, then pass the start and the URL to
 * NetworkBridge.monitorRequest. The shared map NetworkBridge.b links connections to their streams.
 * urlConnectionGetInputStream adds an entry and httpUrlConnectionDisconnect removes it, so a
 * disconnect finds an entry only if the input stream was taken first.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Bridge to power the network partial
 */
public class GarleNoNetworkBridge {

    private final static String GARLENO_PACKAGE_PREFIX = "com.garleno.ai.sdk";

    /**
     * Returns null when disabled, the same value the platform gives when no network is active.
     */
    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(ConnectivityManager targetInstance) {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");

        if(NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.getActiveNetworkInfo();
        } else {
            return null;
        }
    }
    /**
     * When disabled, neither the map entry nor the connection is touched, so the connection is not
     * closed.
     */
    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance)  {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        if(NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            // Any Throwable from the map removal or the stream call is swallowed, so the real
            // disconnect below still runs.
            try {
                // Removing the entry drops the connection from NetworkBridge.b. A connection whose
                // input stream was never taken gets null here and is skipped.
                f stream = NetworkBridge.b.remove(targetInstance);
                if (stream != null) {
                    stream.a();
                }
            } catch (Throwable x) {

            }

            targetInstance.disconnect();
        }
    }
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");

        if(!NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException("Network access denied.");
        }
        // The start time is taken before getResponseCode, so it comes before the network round
        // trip. If getResponseCode throws, nothing is recorded.
        long start = System.currentTimeMillis();
        int ret;
        ret = targetInstance.getResponseCode();
        String theUrl = targetInstance.getURL().toString();
        NetworkBridge.monitorRequest(GARLENO_PACKAGE_PREFIX,start,theUrl);
        CreativeInfoManager.a(GARLENO_PACKAGE_PREFIX, theUrl);
        return ret;
    }
    public static String httpUrlConnectionGetResponseMessage(HttpURLConnection targetInstance) throws IOException  {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->httpUrlConnectionGetResponseMessage(Ljava/net/HttpURLConnection;)Ljava/lang/String;");

        if(!NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        String ret;
        // The flag is read before getResponseMessage, which may open the connection itself. The
        // request is recorded only when the connection was not yet open, so reading a message on
        // an already open connection adds no record.
        boolean isconnected = (Boolean) g.a(targetInstance,"connected");
        ret = targetInstance.getResponseMessage();
        if(!isconnected){

            NetworkBridge.monitorRequest(GARLENO_PACKAGE_PREFIX,start,targetInstance.getURL().toString());
        }
        return ret;
    }
    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException  {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        if(!NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        InputStream ret;
        String theUrl = targetInstance.getURL().toString();

        // getHeaderFields runs before getInputStream and may open the connection, so both fall
        // after start. The caller receives the stream returned by CreativeInfoManager.a, not the
        // raw one.
        Map<String, List<String>> headers = targetInstance.getHeaderFields();
        ret = CreativeInfoManager.a(GARLENO_PACKAGE_PREFIX, theUrl, targetInstance.getInputStream(), headers);
        NetworkBridge.monitorRequest(GARLENO_PACKAGE_PREFIX,start,theUrl);

        // Only an HttpURLConnection whose returned stream is an f gets an entry in
        // NetworkBridge.b, which httpUrlConnectionDisconnect later removes.
        if (targetInstance instanceof HttpURLConnection && ret instanceof f) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + targetInstance + " and stream: " + ret);
            f follower = (f) ret;
            HttpURLConnection togo = (HttpURLConnection) targetInstance;
            NetworkBridge.b.put(togo, follower);
            follower.a(togo);
        }

        return ret;
    }
    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        if(!NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        OutputStream ret;
        boolean isconnected = (Boolean) g.a(targetInstance,"connected");
        ret = targetInstance.getOutputStream();
        String theUrl = targetInstance.getURL().toString();
        // The raw output stream is replaced by what CreativeInfoManager.a returns. Monitoring runs
        // right after getOutputStream, before the caller writes any body bytes.
        ret = CreativeInfoManager.a(GARLENO_PACKAGE_PREFIX, theUrl, ret);
        NetworkBridge.monitorRequest(GARLENO_PACKAGE_PREFIX,start,theUrl);
        return ret;
    }
    /**
     * Only the enable check is added; opening a connection is neither timed nor recorded.
     */
    public static URLConnection urlOpenConnection(URL targetInstance) throws IOException  {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->urlOpenConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        URLConnection ret = null;
        if(!NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException("Network access denied.");
        }

        ret = targetInstance.openConnection();
        return ret;
    }
    /**
     * No enable check: the page-finished event is always forwarded to
     * NetworkBridge.logWebviewPageFinished with the prefix.
     */
    public static void webViewOnPageFinished(WebView webview, String url) {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->webViewOnPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        NetworkBridge.logWebviewPageFinished(webview,url,GARLENO_PACKAGE_PREFIX);
    }
    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        // When disabled, the data is neither reported nor loaded. When enabled,
        // CreativeInfoManager.a receives the base URL, the content, the WebView's toString and the
        // prefix before the WebView loads it.
        if (NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)) {

            CreativeInfoManager.a(baseUrl,data,targetInstance.toString(),GARLENO_PACKAGE_PREFIX);
            targetInstance.loadDataWithBaseURL(baseUrl,data,mimeType,encoding,historyUrl);
        }
    }
    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("GarleNoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarleNoNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");

        // When disabled, the WebView stays on its current page. When enabled, the request is
        // logged before loadUrl starts.
        if (NetworkBridge.isNetworkEnabled(GARLENO_PACKAGE_PREFIX)) {
            Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
            NetworkBridge.logWebviewLoadURLRequest(targetInstance, url);
            targetInstance.loadUrl(url);
        }
    }
}
