/*
 * Forwards consent callbacks to Unity by calling UnityPlayer.UnitySendMessage through reflection,
 * so nothing here needs Unity at compile time. unityInitialize must run first: it stores the
 * TasksManager and, on a background thread, resolves the static method before setting the ready
 * flag. The delegate turns each callback into a JSON payload and a Unity method name, and
 * unitySendMessage queues the reflective call as a background task. Until a TasksManager is stored
 * every message is dropped with a log line, and until the method is resolved queued messages only
 * log that it is null.
 */
package com.lanbezo.tcf

import android.app.Activity
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

object TCFUnityPlugin {

    /**
     * Set to true only after the reflective lookup succeeds, so a failed lookup leaves later
     * unityInitialize calls free to try again.
     */
    private val isUnityReady = AtomicBoolean(false)

    /**
     * Built on first access through FAdsTCFConsentDelegate; success, not-applied and failure all
     * go to the same TcfConsentReceived handler, so only JSON fields such as isError and errorCode
     * differ between them.
     */
    private val tcfConsentDelegate: TCFConsentDelegate by lazy {
        object : TCFConsentDelegate {
            private fun sendMessage(methodName: String, tcfConsentData: TCFConsentData) {
                // Argument order here is Unity method, target object, payload; unitySendMessage
                // swaps the first two when invoking UnitySendMessage, whose parameters are object
                // name, method name, message.
                unitySendMessage(
                    methodName,
                    "TcfMonoBehaviourManager",
                    tcfConsentData.toJson().toString()
                )
            }

            override fun TCFConsentOnSuccess(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentReceived", tcfConsentData)
            }

            override fun TCFConsentNotApplied(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentReceived", tcfConsentData)
            }

            override fun TCFConsentOnDismissed(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentOnDismissed", tcfConsentData)
            }

            override fun TCFConsentOnFailure(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentReceived", tcfConsentData)
            }

            override fun TCFShowPreferenceCenter(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentOnShowPreferenceCenter", tcfConsentData)
            }

            override fun TCFShowConsentScreen(tcfConsentData: TCFConsentData) {
                sendMessage("TcfConsentOnShowConsentScreen", tcfConsentData)
            }
        }
    }

    @Volatile
    private var unitySendMessage: Method? = null

    @Volatile
    private var tasksManager: TasksManager? = null

    val FAdsTCFConsentDelegate: TCFConsentDelegate
        get() = tcfConsentDelegate

    @JvmStatic
    fun isInited(): Boolean {
        return isUnityReady.get()
    }

    @JvmStatic
    fun unityInitialize(activity: Activity?) {
        activity ?: return

        if (isInited()) return

        try {
            TasksManager.getInstance().also { tasksManager = it }.executeOnBackgroundThread {
                try {
                    // Resolve UnityPlayer.UnitySendMessage reflectively, Unity may be absent
                    Class.forName("com.unity3d.player.UnityPlayer")
                        .getMethod(
                            "UnitySendMessage",
                            String::class.java,
                            String::class.java,
                            String::class.java
                        ).let {
                            unitySendMessage = it
                            TCFLogs.writeLogs("[TCF] UnityInitialize OK")
                            isUnityReady.set(true)
                        }
                } catch (throwable: Throwable) {
                    TCFLogs.writeLogs("[TCF] UnityInitialize error: ${throwable.localizedMessage}")
                }
            }
        } catch (throwable: Throwable) {
            TCFLogs.writeLogs("[TCF] UnityInitialize error: ${throwable.localizedMessage}")
        }
    }

    @JvmStatic
    @Synchronized
    fun unitySendMessage(
        methodName: String,
        unityEventHandlerClass: String,
        args: String
    ) {
        try {
            // Without a prior unityInitialize there is no TasksManager, so the message is dropped
            // here rather than queued.
            if (tasksManager == null) {
                TCFLogs.writeLogs("[TCF] UnitySendMessage, error: tasksManager is null")
                return
            }

            // @Synchronized covers only the scheduling; the reflective call runs later on the
            // background thread and reads unitySendMessage at that moment.
            tasksManager?.executeOnBackgroundThread {
                try {
                    unitySendMessage?.let {
                        // The receiver is null because UnitySendMessage is static.
                        it.invoke(null, unityEventHandlerClass, methodName, args)
                        TCFLogs.writeLogs("[TCF] unityClassName: $unityEventHandlerClass, methodName: $methodName, args: $args")
                    } ?: TCFLogs.writeLogs("[TCF] UnitySendMessage is null")
                } catch (throwable: Throwable) {
                    TCFLogs.writeLogs("[TCF] UnitySendMessage, error methodName: $methodName")
                }
            }
        } catch (throwable: Throwable) {
            TCFLogs.writeLogs("[TCF] UnitySendMessage, throwable in methodName: $methodName")
        }
    }

    /**
     * Optional fields are left out rather than written as null: tcfType is skipped when null or
     * empty, and errorCode, errorMessage and cmpUserId are skipped when null. If building fails,
     * an empty object is returned so the callback still reaches Unity.
     */
    private fun TCFConsentData.toJson(): JSONObject {
        return try {
            JSONObject().apply {
                put("consentStatus", consentStatus)
                tcfType?.takeIf { it.isNotEmpty() }?.let { put("tcfType", it) }
                put("isError", isError)
                errorCode?.let { put("errorCode", it) }
                errorMessage?.let { put("errorMessage", it) }
                cmpUserId?.let { put("cmpUserId", it) }
            }
        } catch (throwable: Throwable) {
            TCFLogs.writeLogs("[TCF] Failed to create TCFJsonData: ${throwable.localizedMessage}")
            JSONObject()
        }
    }
}
