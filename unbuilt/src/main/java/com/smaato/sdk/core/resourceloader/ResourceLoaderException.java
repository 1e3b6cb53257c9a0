/*
 * Wraps a ResourceLoader.Error category and its underlying Exception in a checked Exception that
 * the SdkComponentException getters expose. Construction and every public wrapper except toString
 * first ask DexBridge whether "com.smaato" is enabled. When it is disabled, they return a fallback
 * instead of the stored data. When it is enabled, they run the safedk_-prefixed method that holds
 * the actual logic, bracketed by StartTimeStats startMeasure and stopMeasure under a shared
 * descriptor key.
 */
package com.smaato.sdk.core.resourceloader;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.SdkComponentException;

public class ResourceLoaderException extends Exception implements SdkComponentException {

    /**
     * Null only for an instance created while the SDK was disabled; otherwise set once by the
     * constructor.
     */
    private ResourceLoader.Error errorType;
    /**
     * Not passed to super, so Throwable's cause chain does not include it; callers reach it only
     * through getReason.
     */
    private Exception reason;

    /**
     * Goes through getError rather than the field, so the enabled check and a measurement happen
     * again inside this one.
     */
    public Enum safedk_ResourceLoaderException_getErrorType_24884d98a38d2f463bacdbe41e9c58c9() {
        return this.getError();
    }

    /**
     * The third argument exists so logConstruction() runs as its argument expression; the
     * constructor body never reads it.
     */
    private ResourceLoaderException(ResourceLoader.Error errorType, Exception reason, StartTimeStats stats) {
        // The message doubles as the enabled flag: null means the measurement started, non-null
        // means the SDK is disabled.
        super(startMeasureOrDisabledMessage());
        // A message is only set when the SDK is disabled
        if (getMessage() != null) {
            // Returning here skips the field assignments, so a disabled-time instance carries null
            // errorType and reason for its whole life.
            return;
        }
        this.errorType = Objects.requireNonNull(errorType);
        this.reason = Objects.requireNonNull(reason);
    }

    /**
     * Logs, then calls DexBridge.startMeasureIfSDKEnabled with the key and descriptor joined by
     * "|". It yields null when measuring began and a fixed disabled message otherwise.
     */
    private static String startMeasureOrDisabledMessage() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;-><init>(Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;Ljava/lang/Exception;)V");
        if (!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;-><init>(Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;Ljava/lang/Exception;)V")) {
            return "SafeDK: SDK com.smaato has been disabled";
        }
        return null;
    }

    /**
     * Repeats the construction log line and returns the StartTimeStats singleton so it can be
     * passed as the private constructor's argument.
     */
    private static StartTimeStats logConstruction() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;-><init>(Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;Ljava/lang/Exception;)V");
        return StartTimeStats.getInstance();
    }

    public Exception safedk_ResourceLoaderException_getReason_4d52d63d719dddae801257b2a7380b4b() {
        return reason;
    }

    public ResourceLoader.Error safedk_ResourceLoaderException_getErrorType_e63ec4630cee68063b069e0ec080f4c2() {
        return errorType;
    }

    /**
     * Example: errorType E with reason R prints "ResourceLoaderException { errorType = E, reason =
     * R }"; fields left null print as "null".
     */
    public String safedk_ResourceLoaderException_toString_1814762d2ab0971db68aff27ca61decf() {
        return "ResourceLoaderException { errorType = " + errorType + ", reason = " + reason + " }";
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never compares equal. ==
     * suffices for errorType since it holds enum constants or null.
     */
    public boolean safedk_ResourceLoaderException_equals_4c9757cbc8f4d801be3a1b4d205daf21(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ResourceLoaderException that = (ResourceLoaderException) obj;
        return errorType == that.errorType &&
                Objects.equals(reason, that.reason);
    }

    /**
     * Uses the same fields as equals, keeping the equals and hashCode contract for enabled-time
     * instances.
     */
    public int safedk_ResourceLoaderException_hashCode_7912509ceefb6ab20a66ad0b5c30bc84() {
        return Objects.hash(errorType, reason);
    }

    /**
     * stopMeasure runs after the private constructor returns, closing the measurement that
     * startMeasureOrDisabledMessage opened. It runs even if that call opened none because the SDK
     * was disabled.
     */
    public ResourceLoaderException(ResourceLoader.Error error, Exception exception) {
        this(error, exception, logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;-><init>(Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;Ljava/lang/Exception;)V");
    }

    @Override
    public boolean equals(Object object) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->equals(Ljava/lang/Object;)Z");
        // A disabled SDK makes every comparison false, including one of an instance with itself.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->equals(Ljava/lang/Object;)Z");
        boolean result = safedk_ResourceLoaderException_equals_4c9757cbc8f4d801be3a1b4d205daf21(object);
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->equals(Ljava/lang/Object;)Z");
        return result;
    }

    /**
     * Typed getter for the error category; while the SDK is disabled, it returns a
     * DexBridge-generated empty Error object rather than the field.
     */
    public ResourceLoader.Error getError() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (ResourceLoader.Error) DexBridge.generateEmptyObject("Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;");
        ResourceLoader.Error result = safedk_ResourceLoaderException_getErrorType_e63ec4630cee68063b069e0ec080f4c2();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/ResourceLoader$Error;");
        return result;
    }

    /**
     * Enum-typed form required by SdkComponentException; the enabled path ends in getError, so two
     * measurements nest around one field read.
     */
    @Override
    public Enum getErrorType() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Ljava/lang/Enum;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Enum) DexBridge.generateEmptyObject("Ljava/lang/Enum;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Ljava/lang/Enum;");
        Enum result = safedk_ResourceLoaderException_getErrorType_24884d98a38d2f463bacdbe41e9c58c9();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getErrorType()Ljava/lang/Enum;");
        return result;
    }

    /**
     * While the SDK is disabled, this returns a DexBridge-generated Exception instead of the
     * stored reason.
     */
    @Override
    public Exception getReason() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getReason()Ljava/lang/Exception;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Exception) DexBridge.generateEmptyObject("Ljava/lang/Exception;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getReason()Ljava/lang/Exception;");
        Exception result = safedk_ResourceLoaderException_getReason_4d52d63d719dddae801257b2a7380b4b();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->getReason()Ljava/lang/Exception;");
        return result;
    }

    @Override
    public int hashCode() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->hashCode()I");
        // Every instance returns 0 while the SDK is disabled.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato", "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->hashCode()I");
        int result = safedk_ResourceLoaderException_hashCode_7912509ceefb6ab20a66ad0b5c30bc84();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->hashCode()I");
        return result;
    }

    @Override
    public String toString() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->toString()Ljava/lang/String;");
        // No enabled check, unlike the other wrappers: the measurement always starts and the field
        // text is always built.
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->toString()Ljava/lang/String;");
        String result = safedk_ResourceLoaderException_toString_1814762d2ab0971db68aff27ca61decf();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/ResourceLoaderException;->toString()Ljava/lang/String;");
        return result;
    }
}
