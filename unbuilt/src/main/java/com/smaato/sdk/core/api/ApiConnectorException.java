/*
 * Carries an API-connector failure as an exception holding an ApiConnector.Error and the Exception
 * that caused it, with the getters, equals, hashCode and toString wrapped in SafeDK
 * instrumentation. The overridden methods and getErrorType_2 log through Logger.d and measure the
 * matching safedk_ body between StartTimeStats startMeasure and stopMeasure. All of them except
 * toString first ask DexBridge whether the com.smaato SDK is enabled and return a fallback when it
 * is not. Construction chains the public constructor to the StartTimeStats overload and then to
 * the boolean overload, and the public constructor calls stopMeasure last.
 */
package com.smaato.sdk.core.api;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.SdkComponentException;

public final class ApiConnectorException extends Exception implements SdkComponentException {

    /**
     * Null when the SDK was disabled at construction, because the boolean constructor returns
     * before assigning it.
     */
    private ApiConnector.Error errorType;
    /**
     * When set, this is the same object passed to super as the cause, so getCause and getReason
     * agree.
     */
    private Exception reason;

    /**
     * getErrorType calls this, and this calls the measured getErrorType_2, so one getErrorType
     * call opens an Enum-signature measurement with a typed-signature measurement nested inside
     * it.
     */
    public Enum safedk_ApiConnectorException_getErrorType_4ee2142bbc84f670406b5f8dbde7f507() {
        return getErrorType_2();
    }

    /**
     * The StartTimeStats argument is not read; this overload lets loggedStartTimeStats run as an
     * argument expression, and whether the SDK is enabled is decided by startMeasureIfSdkEnabled.
     */
    private ApiConnectorException(ApiConnector.Error errorType,
                                  Exception reason,
                                  StartTimeStats startTimeStats) {
        this(errorType, reason, startMeasureIfSdkEnabled());
    }

    /**
     * Both super arguments are chosen by sdkEnabled; enabled with new IOException("timeout") gives
     * the message "java.io.IOException: timeout" and that exception as cause.
     */
    private ApiConnectorException(ApiConnector.Error errorType,
                                  Exception reason,
                                  boolean sdkEnabled) {
        // With the SDK disabled only the placeholder message is set and the fields stay unset
        super(sdkEnabled ? (reason == null ? null : reason.toString()) : "SafeDK: SDK com.smaato has been disabled",
              sdkEnabled ? reason : null);
        if (!sdkEnabled) {
            return;
        }
        // These checks run only after super, so a null reason has already reached super as a null
        // message and cause.
        this.errorType = Objects.requireNonNull(errorType);
        this.reason = Objects.requireNonNull(reason);
    }

    /**
     * The string passed to DexBridge is the SDK key and the constructor signature joined by '|',
     * and its boolean result picks the constructor branch.
     */
    private static boolean startMeasureIfSdkEnabled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;-><init>(Lcom/smaato/sdk/core/api/ApiConnector$Error;Ljava/lang/Exception;)V");
        return DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/api/ApiConnectorException;-><init>(Lcom/smaato/sdk/core/api/ApiConnector$Error;Ljava/lang/Exception;)V");
    }

    /**
     * Returns the shared StartTimeStats instance, which the receiving constructor ignores; the
     * logging is the part that has an effect.
     */
    private static StartTimeStats loggedStartTimeStats() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;-><init>(Lcom/smaato/sdk/core/api/ApiConnector$Error;Ljava/lang/Exception;)V");
        return StartTimeStats.getInstance();
    }

    /**
     * Reads the fields directly, so a disabled instance prints "ApiConnectorException { errorType
     * = null, reason = null }".
     */
    public String safedk_ApiConnectorException_toString_c4ffe6ea8f166cb3256148e2ce6c8256() {
        return "ApiConnectorException { errorType = " + errorType + ", reason = " + reason + " }";
    }

    /**
     * Equal instances need the same runtime class, the identical enum constant and reasons equal
     * under Objects.equals; message and stack trace are not compared.
     */
    public boolean safedk_ApiConnectorException_equals_d247157b2d7c99fab758f9875ac1ef5e(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApiConnectorException that = (ApiConnectorException) o;
        return errorType == that.errorType &&
               Objects.equals(reason, that.reason);
    }

    /**
     * Hashes exactly the two fields equals compares, so equal instances get equal hashes.
     */
    public int safedk_ApiConnectorException_hashCode_ceb5d74db261b1964c54ca47fef4a5f1() {
        return Objects.hash(errorType, reason);
    }

    public ApiConnector.Error safedk_ApiConnectorException_getErrorType_8849d45252854616d2a68a8322d8b47b() {
        return errorType;
    }

    public Exception safedk_ApiConnectorException_getReason_6d699b63f5effd0989c97917b167d32b() {
        return reason;
    }

    /**
     * stopMeasure runs after both delegated constructors finish and is reached whether or not the
     * SDK was enabled.
     */
    public ApiConnectorException(ApiConnector.Error errorType,
                                 Exception reason) {
        this(errorType, reason, loggedStartTimeStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;-><init>(Lcom/smaato/sdk/core/api/ApiConnector$Error;Ljava/lang/Exception;)V");
    }

    @Override
    public final boolean equals(Object o) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->equals(Ljava/lang/Object;)Z");
        // When disabled, equals returns false for every argument, including this same instance.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/api/ApiConnectorException;->equals(Ljava/lang/Object;)Z");
        boolean result = safedk_ApiConnectorException_equals_d247157b2d7c99fab758f9875ac1ef5e(o);
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->equals(Ljava/lang/Object;)Z");
        return result;
    }

    public final ApiConnector.Error getErrorType_2() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Lcom/smaato/sdk/core/api/ApiConnector$Error;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            // When disabled, the result is whatever DexBridge.generateEmptyObject builds for the
            // enum type, not the stored field.
            return (ApiConnector.Error) DexBridge.generateEmptyObject("Lcom/smaato/sdk/core/api/ApiConnector$Error;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Lcom/smaato/sdk/core/api/ApiConnector$Error;");
        ApiConnector.Error result = safedk_ApiConnectorException_getErrorType_8849d45252854616d2a68a8322d8b47b();
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Lcom/smaato/sdk/core/api/ApiConnector$Error;");
        return result;
    }

    @Override
    public final Enum getErrorType() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Ljava/lang/Enum;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Enum) DexBridge.generateEmptyObject("Ljava/lang/Enum;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Ljava/lang/Enum;");
        Enum result = safedk_ApiConnectorException_getErrorType_4ee2142bbc84f670406b5f8dbde7f507();
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->getErrorType()Ljava/lang/Enum;");
        return result;
    }

    @Override
    public final Exception getReason() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->getReason()Ljava/lang/Exception;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return (Exception) DexBridge.generateEmptyObject("Ljava/lang/Exception;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/api/ApiConnectorException;->getReason()Ljava/lang/Exception;");
        Exception result = safedk_ApiConnectorException_getReason_6d699b63f5effd0989c97917b167d32b();
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->getReason()Ljava/lang/Exception;");
        return result;
    }

    @Override
    public final int hashCode() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->hashCode()I");
        // A constant 0 while disabled still agrees with equals, which then reports false for every
        // pair.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato", "Lcom/smaato/sdk/core/api/ApiConnectorException;->hashCode()I");
        int result = safedk_ApiConnectorException_hashCode_ceb5d74db261b1964c54ca47fef4a5f1();
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->hashCode()I");
        return result;
    }

    @Override
    public final String toString() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/api/ApiConnectorException;->toString()Ljava/lang/String;");
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/api/ApiConnectorException;->toString()Ljava/lang/String;");
        String result = safedk_ApiConnectorException_toString_c4ffe6ea8f166cb3256148e2ce6c8256();
        instance.stopMeasure("Lcom/smaato/sdk/core/api/ApiConnectorException;->toString()Ljava/lang/String;");
        return result;
    }

}
