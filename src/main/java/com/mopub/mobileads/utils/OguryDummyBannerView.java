/*
 * A View whose constructors and overridden callbacks are logged and, when DexBridge reports the
 * com.mopub SDK enabled, timed through StartTimeStats. Each public constructor calls
 * logConstructor, whose result picks a private overload. That overload's super call first sends
 * the context through startConstructorMeasure to begin measuring, and the public constructor stops
 * the measurement afterwards. Public methods check isSDKEnabled and then wrap the matching safedk_
 * method in startMeasure and stopMeasure, using one signature string for both. With the SDK
 * disabled the view measures to 0 by 0 and does not register callbacks.
 */
package com.mopub.mobileads.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class OguryDummyBannerView extends View {

    // These overloads log the construction and start the SafeDK measurement before the super constructor runs.
    private OguryDummyBannerView(Context context, StartTimeStats startTimeStats) {
        super(startConstructorMeasure(context, "Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;)V"));
    }

    private OguryDummyBannerView(Context context, AttributeSet attrs, StartTimeStats startTimeStats) {
        super(startConstructorMeasure(context, "Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"),
                attrs);
    }

    private OguryDummyBannerView(Context context, AttributeSet attrs, int defStyleAttr, StartTimeStats startTimeStats) {
        super(startConstructorMeasure(context, "Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"),
                attrs, defStyleAttr);
    }

    private OguryDummyBannerView(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr,
                                 int defStyleRes,
                                 StartTimeStats startTimeStats) {
        super(startConstructorMeasure(context, "Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V"),
                attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs inside the super(...) argument, which is the only place code can execute before the
     * View constructor. It returns the context unchanged so it can be passed on.
     */
    private static Context startConstructorMeasure(Context context, String signature) {
        Logger.d("MoPub|SafeDK: Execution> " + signature);
        DexBridge.startMeasureIfSDKEnabled("com.mopub|" + signature);
        return context;
    }

    /**
     * Evaluated as the argument of this(...), so logging happens before delegation. The returned
     * StartTimeStats only selects the private overload by its extra parameter and is not used
     * further.
     */
    private static StartTimeStats logConstructor(String signature) {
        Logger.d("MoPub|SafeDK: Execution> " + signature);
        return StartTimeStats.getInstance();
    }

    public OguryDummyBannerView(Context context) {
        this(context, logConstructor("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;)V"));
        // Ends the measurement begun in startConstructorMeasure, using the same signature string
        // without the "com.mopub|" prefix.
        StartTimeStats.getInstance().stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;)V");
    }

    public OguryDummyBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, logConstructor("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public OguryDummyBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, logConstructor("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    public OguryDummyBannerView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr,
                                int defStyleRes) {
        this(context, attrs, defStyleAttr, defStyleRes,
                logConstructor("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;II)V");
    }

    /**
     * Assigned only through setViewAttachedCustomCallback while the SDK is enabled; until then it
     * is null and attaching notifies nobody.
     */
    private ViewAttachedCustomCallback viewAttachedCustomCallback;

    /**
     * Holds the real attach behaviour: the superclass attach runs first, then the callback, if one
     * is set, is told the view is attached.
     */
    protected void safedk_OguryDummyBannerView_onAttachedToWindow_e013a3a8c87e4cebb93ad07d27c24e90() {
        super.onAttachedToWindow();
        if (viewAttachedCustomCallback != null) {
            viewAttachedCustomCallback.onViewAttached();
        }
    }

    public void safedk_OguryDummyBannerView_setViewAttachedCustomCallback_dcd5c36fc8e43d4a2e72a11d029a93b2(ViewAttachedCustomCallback viewAttachedCustomCallback) {
        this.viewAttachedCustomCallback = viewAttachedCustomCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/utils/OguryDummyBannerView;->onAttachedToWindow()V");
        // With the SDK disabled, only the platform attach runs, without measurement, and no
        // callback fires.
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            super.onAttachedToWindow();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub", "Lcom/mopub/mobileads/utils/OguryDummyBannerView;->onAttachedToWindow()V");
        safedk_OguryDummyBannerView_onAttachedToWindow_e013a3a8c87e4cebb93ad07d27c24e90();
        instance.stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;->onAttachedToWindow()V");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A disabled SDK collapses the view to 0 by 0 pixels so it takes no layout space;
        // otherwise normal View measurement applies.
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setViewAttachedCustomCallback(ViewAttachedCustomCallback viewAttachedCustomCallback) {
        Logger.d("MoPub|SafeDK: Execution> Lcom/mopub/mobileads/utils/OguryDummyBannerView;->setViewAttachedCustomCallback(Lcom/mopub/mobileads/utils/ViewAttachedCustomCallback;)V");
        // Returning here drops the new callback and keeps whatever was stored before.
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/mobileads/utils/OguryDummyBannerView;->setViewAttachedCustomCallback(Lcom/mopub/mobileads/utils/ViewAttachedCustomCallback;)V");
        // Passing null clears the callback, which is fine because the attach path checks for null.
        safedk_OguryDummyBannerView_setViewAttachedCustomCallback_dcd5c36fc8e43d4a2e72a11d029a93b2(viewAttachedCustomCallback);
        instance.stopMeasure("Lcom/mopub/mobileads/utils/OguryDummyBannerView;->setViewAttachedCustomCallback(Lcom/mopub/mobileads/utils/ViewAttachedCustomCallback;)V");
    }
}
