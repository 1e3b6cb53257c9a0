/*
 * Provides a WebView that is set up on construction to run JavaScript with content and file access
 * turned off, and that loads HTML strings through a network bridge. Each wrapper method logs its
 * call and asks DexBridge whether the "com.smaato" SDK is enabled. Only then does it run the
 * matching Impl method between StartTimeStats start and stop calls keyed by that method's
 * signature string. Construction runs private constructor, init, initImpl, initWebViewSettings and
 * disableContentAccess in that order, with the enabled check repeated at each wrapper. While the
 * SDK is reported disabled, settings stay at WebView defaults, loadHtml does nothing and the view
 * measures as zero by zero.
 */
package com.smaato.sdk.core.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.SmaatoSOMASDKNetworkBridge;
import com.safedk.android.utils.Logger;

public class BaseWebView extends WebView {
    /**
     * Each public constructor fetches the shared StartTimeStats and hands it to a private twin
     * that does the work. It then logs once more after that twin has returned.
     */
    public BaseWebView(Context context) {
        this(context, StartTimeStats.getInstance());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;)V");
    }

    // The measurement started here is stopped with the same StartTimeStats instance on every path
    private BaseWebView(Context context, StartTimeStats startTimeStats) {
        // The view is built on the application context rather than the context passed in, which
        // may be an Activity.
        super(context.getApplicationContext());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;)V");
        // startMeasureIfSDKEnabled both checks the SDK state and starts timing. A false result
        // skips init, so a view built while the SDK is disabled keeps WebView's default settings,
        // with JavaScript off and file access unchanged.
        if(!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;)V")) {
            startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;)V");
            return;
        }
        init();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;)V");
    }

    public BaseWebView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, StartTimeStats.getInstance());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    /**
     * Same flow as the context-only constructor, with the attribute set passed through to WebView
     * for layout inflation.
     */
    private BaseWebView(Context context, AttributeSet attributeSet, StartTimeStats startTimeStats) {
        super(context.getApplicationContext(), attributeSet);
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        if(!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V")) {
            startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
            return;
        }
        init();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public BaseWebView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet, defStyle, StartTimeStats.getInstance());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * Same flow, additionally passing the default style attribute to WebView.
     */
    private BaseWebView(Context context, AttributeSet attributeSet, int defStyle, StartTimeStats startTimeStats) {
        super(context.getApplicationContext(), attributeSet, defStyle);
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        if(!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V")) {
            startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
            return;
        }
        init();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    public BaseWebView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        this(context, attributeSet, defStyle, defStyleRes, StartTimeStats.getInstance());
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }

    /**
     * Same flow using WebView's four-argument constructor, which the platform provides only from
     * API level 21.
     */
    private BaseWebView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes, StartTimeStats startTimeStats) {
        super(context.getApplicationContext(), attributeSet, defStyle, defStyleRes);
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
        if(!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V")) {
            startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
            return;
        }
        init();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }


    private void init() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;->init()V");
        if(!DexBridge.isSDKEnabled("com.smaato"))
            return;
        // This measurement nests inside the one the calling constructor has already started, and
        // is stopped before the constructor stops its own.
        StartTimeStats startTimeStats=StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.smaato", "Lcom/smaato/sdk/core/webview/BaseWebView;->init()V");
        initImpl();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;->init()V");
    }
    private void initImpl() {
        // setPluginState is called only on API levels below 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setPluginState(WebSettings.PluginState.OFF);
        }
        initWebViewSettings();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The result of the enabled check is not used. Every touch is reported to DetectTouchUtils
        // and then dispatched normally, so the return value always comes from WebView.
        DexBridge.isSDKEnabled("com.smaato");
        DetectTouchUtils.webViewOnTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the SDK is disabled, super is not called, so the view must set its own measured
        // size. Reporting 0 by 0 makes it take no space in any layout.
        if(!DexBridge.isSDKEnabled("com.smaato")) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void loadHtml(String html) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;->loadHtml(Ljava/lang/String;)V");
        // While the SDK is disabled, the HTML is dropped silently. loadHtmlImpl is public and
        // skips this check and the timing.
        if (!DexBridge.isSDKEnabled("com.smaato"))
            return;
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.smaato", "Lcom/smaato/sdk/core/webview/BaseWebView;->loadHtml(Ljava/lang/String;)V");
        loadHtmlImpl(html);
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;->loadHtml(Ljava/lang/String;)V");
    }
    public void loadHtmlImpl(String html) {
        // Loads the string as text/html in UTF-8 with a null base URL and a null history URL. With
        // a null base URL, WebView uses about:blank, so relative links in the HTML do not resolve
        // against any site.
        SmaatoSOMASDKNetworkBridge.webviewLoadDataWithBaseURL(BaseWebView.this, null, html, "text/html", "UTF-8", null);
    }
    /**
     * Enables JavaScript and disables content and file access.
     */
    private void initWebViewSettings() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;->initWebViewSettings()V");
        if (!DexBridge.isSDKEnabled("com.smaato"))
            return;
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.smaato", "Lcom/smaato/sdk/core/webview/BaseWebView;->initWebViewSettings()V");
        initWebViewSettingsImpl();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;->initWebViewSettings()V");
    }
    private void initWebViewSettingsImpl() {
        WebSettings webSettings = getSettings();
        // JavaScript is switched on here unconditionally. The access restrictions that follow go
        // through a wrapper that repeats the enabled check.
        webSettings.setJavaScriptEnabled(true);
        disableContentAccess();
    }

    private void disableContentAccess() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/webview/BaseWebView;->disableContentAccess()V");

        // While the SDK is disabled, WebView's own defaults for content and file access stay in
        // effect.
        if(!DexBridge.isSDKEnabled("com.smaato"))
            return;

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.smaato", "Lcom/smaato/sdk/core/webview/BaseWebView;->disableContentAccess()V");
        disableContentAccessImpl();
        startTimeStats.stopMeasure("Lcom/smaato/sdk/core/webview/BaseWebView;->disableContentAccess()V");
    }

    private void disableContentAccessImpl() {
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
}
