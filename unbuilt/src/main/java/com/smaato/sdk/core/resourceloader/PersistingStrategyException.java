/*
 * Wraps a PersistingStrategy.Error category and the Exception behind it in a checked IOException,
 * and exposes both through the SdkComponentException getters. The overridden methods and getError
 * are thin wrappers. Each logs the call and checks DexBridge.isSDKEnabled for "com.smaato". When
 * the SDK is disabled, it returns a fallback (false, 0 or a DexBridge-generated empty object).
 * Otherwise it runs the matching safedk_-prefixed method between StartTimeStats startMeasure and
 * stopMeasure, using one descriptor key. toString skips the enabled check, and the safedk_ methods
 * hold the real logic over the two fields.
 */
package com.smaato.sdk.core.resourceloader;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.SdkComponentException;

import java.io.IOException;

public class PersistingStrategyException extends IOException implements SdkComponentException {

    /**
     * Stays null when the instance was built while the SDK was disabled, because the constructor
     * returns before assigning it.
     */
    private PersistingStrategy.Error errorType;
    /**
     * Held apart from Throwable's cause: super receives only a message, so getCause() does not
     * return this value.
     */
    private Exception reason;

    /**
     * Reaches the field through getError, so this call repeats getError's enabled check and
     * measurement, nested inside getErrorType's own.
     */
    public Enum safedk_PersistingStrategyException_getErrorType_ce8521982407e0015db5e4a9c4b1c6ac() {
        return this.getError();
    }

    /**
     * The stats parameter is not read; passing logConstruction() for it makes that log line run
     * before this constructor starts.
     */
    private PersistingStrategyException(PersistingStrategy.Error errorType, Exception reason, StartTimeStats stats) {
        // super must come first, so the enabled check runs inside the static call that supplies
        // the message; a non-null message means the SDK was disabled and no measurement was
        // started.
        super(startMeasureOrDisabledMessage());
        // A message is only set when the SDK is disabled
        if (getMessage() != null) {
            // Leaves both fields null, so later getters and toString on this instance yield null
            // values even if the SDK is enabled by then.
            return;
        }
        this.errorType = Objects.requireNonNull(errorType);
        this.reason = Objects.requireNonNull(reason);
    }

    /**
     * Logs the construction and lets DexBridge start the construction measurement only when the
     * SDK is enabled. It returns null in that case, leaving the exception without a message, and a
     * fixed disabled text otherwise.
     */
    private static String startMeasureOrDisabledMessage() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;-><init>(Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;Ljava/lang/Exception;)V");
        if (!DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;-><init>(Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;Ljava/lang/Exception;)V")) {
            return "SafeDK: SDK com.smaato has been disabled";
        }
        return null;
    }

    /**
     * Logs the same construction line and hands back the StartTimeStats singleton for the private
     * constructor's extra argument.
     */
    private static StartTimeStats logConstruction() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;-><init>(Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;Ljava/lang/Exception;)V");
        return StartTimeStats.getInstance();
    }

    public Exception safedk_PersistingStrategyException_getReason_dcf5695138f9f32677ddc23ff8ad2ab2() {
        return reason;
    }

    public PersistingStrategy.Error safedk_PersistingStrategyException_getErrorType_f205fbb69515546fbde48695d7b0da8e() {
        return errorType;
    }

    /**
     * Reads the fields directly, so with errorType E and reason R the text is
     * "PersistingStrategyException { errorType = E, reason = R }".
     */
    public String safedk_PersistingStrategyException_toString_6630783af08ffc3b5276e8f8ba521757() {
        return "PersistingStrategyException { errorType = " + errorType + ", reason = " + reason + " }";
    }

    /**
     * The getClass() comparison means an instance of a subclass never equals an instance of this
     * class. errorType is compared with == because both sides hold enum constants or null.
     */
    public boolean safedk_PersistingStrategyException_equals_3e1ca307703e133acc9cf35433e4e784(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PersistingStrategyException that = (PersistingStrategyException) obj;
        return errorType == that.errorType &&
                Objects.equals(reason, that.reason);
    }

    /**
     * Hashes exactly the two fields equals compares, so equal instances get equal hashes.
     */
    public int safedk_PersistingStrategyException_hashCode_d8b76fe5404f59bcbcc7d4ab37948066() {
        return Objects.hash(errorType, reason);
    }

    /**
     * Order per construction: logConstruction, then the private constructor starts the measurement
     * if enabled, then stopMeasure here. stopMeasure is called even when the SDK was disabled and
     * nothing was started.
     */
    public PersistingStrategyException(PersistingStrategy.Error error, Exception exception) {
        this(error, exception, logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;-><init>(Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;Ljava/lang/Exception;)V");
    }

    @Override
    public boolean equals(Object object) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->equals(Ljava/lang/Object;)Z");
        // Returns false even when object is this same instance.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->equals(Ljava/lang/Object;)Z");
        boolean result = safedk_PersistingStrategyException_equals_3e1ca307703e133acc9cf35433e4e784(object);
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->equals(Ljava/lang/Object;)Z");
        return result;
    }

    /**
     * Typed getter for the error category. While the SDK is disabled, it returns what
     * DexBridge.generateEmptyObject builds for the Error type instead of the stored field.
     */
    public PersistingStrategy.Error getError() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (PersistingStrategy.Error) DexBridge.generateEmptyObject("Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;");
        PersistingStrategy.Error result = safedk_PersistingStrategyException_getErrorType_f205fbb69515546fbde48695d7b0da8e();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Lcom/smaato/sdk/core/resourceloader/PersistingStrategy$Error;");
        return result;
    }

    /**
     * Enum-typed getter required by SdkComponentException; its enabled path ends in getError, so
     * the field read is measured twice, one measurement nested inside the other.
     */
    @Override
    public Enum getErrorType() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Ljava/lang/Enum;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Enum) DexBridge.generateEmptyObject("Ljava/lang/Enum;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Ljava/lang/Enum;");
        Enum result = safedk_PersistingStrategyException_getErrorType_ce8521982407e0015db5e4a9c4b1c6ac();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getErrorType()Ljava/lang/Enum;");
        return result;
    }

    /**
     * While the SDK is disabled, this returns a DexBridge-generated Exception object, not the
     * stored reason.
     */
    @Override
    public Exception getReason() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getReason()Ljava/lang/Exception;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Exception) DexBridge.generateEmptyObject("Ljava/lang/Exception;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getReason()Ljava/lang/Exception;");
        Exception result = safedk_PersistingStrategyException_getReason_dcf5695138f9f32677ddc23ff8ad2ab2();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->getReason()Ljava/lang/Exception;");
        return result;
    }

    @Override
    public int hashCode() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->hashCode()I");
        // Every instance hashes to 0 while the SDK is disabled.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->hashCode()I");
        int result = safedk_PersistingStrategyException_hashCode_d8b76fe5404f59bcbcc7d4ab37948066();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->hashCode()I");
        return result;
    }

    @Override
    public String toString() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->toString()Ljava/lang/String;");
        // There is no enabled check here, so the measurement always starts and the text is always
        // built, printing null fields as "null".
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->toString()Ljava/lang/String;");
        String result = safedk_PersistingStrategyException_toString_6630783af08ffc3b5276e8f8ba521757();
        stats.stopMeasure("Lcom/smaato/sdk/core/resourceloader/PersistingStrategyException;->toString()Ljava/lang/String;");
        return result;
    }
}
