/*
 * Carries a network-layer failure as an exception holding a NetworkClient.Error and the Exception
 * that caused it, with every override and the typed getter wrapped in SafeDK instrumentation.
 * getErrorType, getErrorType_2, getReason, equals and hashCode log through Logger.d, return a
 * fallback when DexBridge reports the com.smaato SDK disabled, and otherwise time the matching
 * safedk_ body between StartTimeStats startMeasure and stopMeasure. toString logs and times its
 * body without the enabled check. The public constructor delegates through the StartTimeStats
 * overload to the boolean overload, which sets the fields only when enabled, and then closes the
 * constructor measurement with stopMeasure.
 */
package com.smaato.sdk.core.network.execution;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.network.NetworkClient;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.SdkComponentException;

public final class NetworkLayerException extends Exception implements SdkComponentException {

    /**
     * Left null when the SDK was disabled at construction; toString then shows null and equals
     * compares it by identity.
     */
    private NetworkClient.Error errorType;
    /**
     * Matches the cause given to super when enabled; stays null when disabled, while getCause is
     * also null then.
     */
    private Exception reason;

    /**
     * Routes the Enum-typed getErrorType through the typed getErrorType_2, so a single
     * getErrorType call checks enablement twice and nests a second measurement inside the first.
     */
    public Enum safedk_NetworkLayerException_getErrorType_63e4213dbd5ccdb05e9c3cfaf3969202() {
        return getErrorType_2();
    }

    /**
     * The StartTimeStats parameter is never read; the real enablement decision comes from
     * startMeasureIfSdkEnabled, evaluated as the third argument of this().
     */
    private NetworkLayerException(NetworkClient.Error errorType,
                                  Exception reason,
                                  StartTimeStats startTimeStats) {
        this(errorType, reason, startMeasureIfSdkEnabled());
    }

    /**
     * sdkEnabled picks both super arguments: enabled passes reason.toString() as message and
     * reason as cause, disabled passes the fixed SafeDK text and a null cause.
     */
    private NetworkLayerException(NetworkClient.Error errorType,
                                  Exception reason,
                                  boolean sdkEnabled) {
        // With the SDK disabled only the placeholder message is set and the fields stay unset
        super(sdkEnabled ? (reason == null ? null : reason.toString()) : "SafeDK: SDK com.smaato has been disabled",
              sdkEnabled ? reason : null);
        if (!sdkEnabled) {
            return;
        }
        // Reached only after super has run, so a null reason has already produced a null message
        // and cause before requireNonNull sees it.
        this.errorType = Objects.requireNonNull(errorType);
        this.reason = Objects.requireNonNull(reason);
    }

    /**
     * Logs the constructor signature, then passes DexBridge a single string of SDK key and
     * signature separated by '|'; the returned boolean selects the constructor branch.
     */
    private static boolean startMeasureIfSdkEnabled() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;-><init>(Lcom/smaato/sdk/core/network/NetworkClient$Error;Ljava/lang/Exception;)V");
        return DexBridge.startMeasureIfSDKEnabled("com.smaato|Lcom/smaato/sdk/core/network/execution/NetworkLayerException;-><init>(Lcom/smaato/sdk/core/network/NetworkClient$Error;Ljava/lang/Exception;)V");
    }

    /**
     * Only the logging matters here; the returned StartTimeStats instance is ignored by the
     * overload it is passed to.
     */
    private static StartTimeStats loggedStartTimeStats() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;-><init>(Lcom/smaato/sdk/core/network/NetworkClient$Error;Ljava/lang/Exception;)V");
        return StartTimeStats.getInstance();
    }

    /**
     * Builds the text from the fields without any enablement check, e.g. "NetworkLayerException {
     * errorType = null, reason = null }" for a disabled instance.
     */
    public String safedk_NetworkLayerException_toString_aa47d65e14123814a83b43c86cfb4609() {
        return "NetworkLayerException { errorType = " + errorType + ", reason = " + reason + " }";
    }

    /**
     * Same runtime class is required, so a subclass or another SdkComponentException never
     * matches; errorType is compared by reference, which suits enum constants, and reason through
     * Objects.equals.
     */
    public boolean safedk_NetworkLayerException_equals_dee7c0894e405a6d564f961f93726aeb(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkLayerException that = (NetworkLayerException) o;
        return errorType == that.errorType &&
               Objects.equals(reason, that.reason);
    }

    /**
     * Uses the same pair of fields as equals, keeping the equals and hashCode contract.
     */
    public int safedk_NetworkLayerException_hashCode_bb33b331138a33ad04bb2565fae60e89() {
        return Objects.hash(errorType, reason);
    }

    /**
     * Unmeasured raw getter; getReason wraps it with the enablement check and timing.
     */
    public Exception safedk_NetworkLayerException_getReason_225cd3c137352cd2a79415bee17c207f() {
        return reason;
    }

    /**
     * Unmeasured raw getter that getErrorType_2 wraps; it returns the field as stored, null on a
     * disabled instance.
     */
    public NetworkClient.Error safedk_NetworkLayerException_getErrorType_45eac119c6af901237dd6c3a10161821() {
        return errorType;
    }

    /**
     * stopMeasure closes the constructor measurement after delegation and runs on the disabled
     * path too.
     */
    public NetworkLayerException(NetworkClient.Error errorType,
                                 Exception reason) {
        this(errorType, reason, loggedStartTimeStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;-><init>(Lcom/smaato/sdk/core/network/NetworkClient$Error;Ljava/lang/Exception;)V");
    }

    @Override
    public final boolean equals(Object o) {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->equals(Ljava/lang/Object;)Z");
        // A disabled SDK makes equals false for all inputs, even this same object.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->equals(Ljava/lang/Object;)Z");
        boolean result = safedk_NetworkLayerException_equals_dee7c0894e405a6d564f961f93726aeb(o);
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->equals(Ljava/lang/Object;)Z");
        return result;
    }

    public final NetworkClient.Error getErrorType_2() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Lcom/smaato/sdk/core/network/NetworkClient$Error;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            // While disabled, the value returned is DexBridge.generateEmptyObject's result for the
            // enum type, not the stored field.
            return (NetworkClient.Error) DexBridge.generateEmptyObject("Lcom/smaato/sdk/core/network/NetworkClient$Error;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Lcom/smaato/sdk/core/network/NetworkClient$Error;");
        NetworkClient.Error result = safedk_NetworkLayerException_getErrorType_45eac119c6af901237dd6c3a10161821();
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Lcom/smaato/sdk/core/network/NetworkClient$Error;");
        return result;
    }

    @Override
    public final Enum getErrorType() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Ljava/lang/Enum;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            // The disabled fallback is built for the generic Enum type, separately from the typed
            // fallback in getErrorType_2.
            return (Enum) DexBridge.generateEmptyObject("Ljava/lang/Enum;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Ljava/lang/Enum;");
        Enum result = safedk_NetworkLayerException_getErrorType_63e4213dbd5ccdb05e9c3cfaf3969202();
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getErrorType()Ljava/lang/Enum;");
        return result;
    }

    @Override
    public final Exception getReason() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getReason()Ljava/lang/Exception;");
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            // The disabled fallback here is whatever generateEmptyObject returns for Exception,
            // not the stored reason.
            return (Exception) DexBridge.generateEmptyObject("Ljava/lang/Exception;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getReason()Ljava/lang/Exception;");
        Exception result = safedk_NetworkLayerException_getReason_225cd3c137352cd2a79415bee17c207f();
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->getReason()Ljava/lang/Exception;");
        return result;
    }

    @Override
    public final int hashCode() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->hashCode()I");
        // A constant 0 while disabled cannot contradict equals, which is false for every pair in
        // that state.
        if (!DexBridge.isSDKEnabled("com.smaato")) {
            return 0;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->hashCode()I");
        int result = safedk_NetworkLayerException_hashCode_bb33b331138a33ad04bb2565fae60e89();
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->hashCode()I");
        return result;
    }

    @Override
    public final String toString() {
        Logger.d("SmaatoSOMASDK|SafeDK: Execution> Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->toString()Ljava/lang/String;");
        // Unlike the other overrides, toString times its body even when the SDK is disabled.
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.smaato",
                "Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->toString()Ljava/lang/String;");
        String result = safedk_NetworkLayerException_toString_aa47d65e14123814a83b43c86cfb4609();
        instance.stopMeasure("Lcom/smaato/sdk/core/network/execution/NetworkLayerException;->toString()Ljava/lang/String;");
        return result;
    }

}
