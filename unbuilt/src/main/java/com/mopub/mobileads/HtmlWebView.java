/*
 * A MoPub HTML web view whose construction and init are logged and, when DexBridge reports the
 * com.mopub SDK enabled, timed through StartTimeStats. The public constructor logs through
 * logConstructor, starts measuring in startConstructorMeasure inside the super call, and stops the
 * measurement afterwards. init delegates to the safedk_ method, which runs the base init and
 * installs an HtmlWebViewClient. A disabled SDK skips both steps.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.MotionEvent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class HtmlWebView extends BaseHtmlWebView {
	// Logs the construction and starts the SafeDK measurement before the super constructor runs.
	private HtmlWebView(Context context, StartTimeStats startTimeStats) {
		super(startConstructorMeasure(context));
	}

	/**
	 * Runs as the super(...) argument so measurement starts before BaseHtmlWebView's constructor,
	 * and hands the context through unchanged.
	 */
	private static Context startConstructorMeasure(Context context) {
		Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/HtmlWebView;-><init>(Landroid/content/Context;)V");
		DexBridge.startMeasureIfSDKEnabled("com.mopub|Lcom/mopub/mobileads/HtmlWebView;-><init>(Landroid/content/Context;)V");
		return context;
	}

	private static StartTimeStats logConstructor() {
		Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/HtmlWebView;-><init>(Landroid/content/Context;)V");
		return StartTimeStats.getInstance();
	}

	public HtmlWebView(Context context) {
		this(context, logConstructor());
		StartTimeStats.getInstance().stopMeasure("Lcom/mopub/mobileads/HtmlWebView;-><init>(Landroid/content/Context;)V");
	}

	/**
	 * The HtmlWebViewClient receives this view, plus the listener and s exactly as given to init.
	 */
	public void safedk_HtmlWebView_init_73c85dce61663216507ff230bb090d4b(BaseWebViewListener baseWebViewListener, String s) {
		super.init();
		setWebViewClient(new HtmlWebViewClient(this, baseWebViewListener, s));
	}

	public void init(BaseWebViewListener baseWebViewListener, String s) {
		Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/HtmlWebView;->init(Lcom/mopub/mobileads/BaseHtmlWebView$BaseWebViewListener;Ljava/lang/String;)V");
		// When disabled, neither the base init nor the client installation happens.
		if (!DexBridge.isSDKEnabled("com.mopub")) {
			return;
		}
		StartTimeStats instance = StartTimeStats.getInstance();
		instance.startMeasure("com.mopub",
				"Lcom/mopub/mobileads/HtmlWebView;->init(Lcom/mopub/mobileads/BaseHtmlWebView$BaseWebViewListener;Ljava/lang/String;)V");
		safedk_HtmlWebView_init_73c85dce61663216507ff230bb090d4b(baseWebViewListener, s);
		instance.stopMeasure("Lcom/mopub/mobileads/HtmlWebView;->init(Lcom/mopub/mobileads/BaseHtmlWebView$BaseWebViewListener;Ljava/lang/String;)V");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With the SDK disabled the view measures to 0 by 0.
		if (!DexBridge.isSDKEnabled("com.mopub")) {
			setMeasuredDimension(0, 0);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		DexBridge.isSDKEnabled("com.mopub");
		// Every touch is passed to DetectTouchUtils before normal dispatch, whether or not the SDK
		// is enabled.
		DetectTouchUtils.webViewOnTouch(this, me);
		return super.dispatchTouchEvent(me);
	}
}
