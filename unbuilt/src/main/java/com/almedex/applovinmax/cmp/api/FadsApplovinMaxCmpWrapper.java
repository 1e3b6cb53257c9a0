package com.almedex.applovinmax.cmp.api;

import a.FAdsdo;
import a.FAdsfor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c.FAdsif;

import com.almedex.applovinmax.cmp.FAdsApplovinMaxConsentData;
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class FadsApplovinMaxCmpWrapper {

    // Instance of the implementation of created SDK class
    @Nullable
    protected static volatile FAdsfor fadsSDK = null;

    // FadsApplovinMaxCmpWrapper Singleton
    @Nullable
    protected static volatile FadsApplovinMaxCmpWrapper fdsWrapper = null;

    @Nullable
    protected static volatile Handler handler = null;

    protected FadsApplovinMaxCmpWrapper() { }

    private static volatile @Nullable
    FAdsApplovinMaxConsentDelegate consentDelegate;

    /**
     * Check whether any consent exists on disk
     * @param context application context
     * @return true if any consent exists, false if none exists or the check fails
     */
    public static synchronized boolean isAnyConsentExistsOnDisk(@NonNull Context context){
        // Any Throwable, not only exceptions, is turned into false, so a failed check looks the
        // same as no consent.
        try{
            return FAdsif.a.a(context).b().b();
        }catch (Throwable e){
            return false;
        }
    }

    /**
     * Sets the consent delegate on the main thread
     * @param uiControllerDelegate delegate to store
     */

    public static void FAdsConsentSetDelegate(FAdsApplovinMaxConsentDelegate uiControllerDelegate){
        // The delegate is stored only when the posted task runs. A getter call right after this
        // may still return the previous delegate.
        runOnUiThread(()->{
            setConsentDelegate(uiControllerDelegate);
            return Unit.INSTANCE;
        });
    }

    @Nullable
    public static FAdsApplovinMaxConsentDelegate getFAdsApplovinMaxConsentDelegate(){
        return consentDelegate;
    }
    /**
     * Creates the SDK on first call and passes the initialization parameters to it on the main thread
     * @param context context used to create the SDK
     * @param appId application identifier
     * @param securityKey security key of the application
     * @param collectorCallback optional settings
     * @param delegate callback receiving the consent data
     */
    public synchronized static void FAdsConsentInitialize(@NonNull Context context, String appId, String securityKey,
                                                          @Nullable FAdsApplovinMaxSettings collectorCallback,
                                                          Function1<FAdsApplovinMaxConsentData, Unit> delegate
    ){
        runOnUiThread(()->{
            // The SDK is created once, with the context from the first call. Later calls reuse it
            // and only pass the new parameters.
            if (fadsSDK == null){
                initWrapperClass();
                fadsSDK = new FAdsdo(FAdsif.a.a(context));
            }
            // Runs on every call, including the first, after the SDK exists.
            safeCallSDK((sdk)-> sdk.a(appId, securityKey, collectorCallback, delegate));
            return Unit.INSTANCE;
        });
    }



    private static void setConsentDelegate(@Nullable FAdsApplovinMaxConsentDelegate delegate){
        consentDelegate = delegate;
    }

    /**
     * Always posts to the main looper, even from the main thread, so callers return before the
     * work runs.
     */
    protected synchronized static void runOnUiThread(@NotNull Function0<Unit> runnable) {
        if (handlerInstance() != null) {
            handlerInstance().post(runnable::invoke);
        }
    }

    private static synchronized void safeCallSDK(@NotNull c.FAdsfor<FAdsfor> callback) {
        if (fadsSDK != null)
            callback.a(fadsSDK);
    }

    /**
     * Lazy creation is not guarded by its own lock. It relies on being called from the
     * synchronized runOnUiThread.
     */
    private static Handler handlerInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static synchronized void initWrapperClass() {
        if (fdsWrapper == null)
            fdsWrapper = new FadsApplovinMaxCmpWrapper();
    }
}
