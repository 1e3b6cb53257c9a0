/*
 * Creates each named adapter configuration class by reflection and gives it a copy of its network
 * settings and the shared listener through the UI thread. It collects the created instances in a
 * map keyed by class name. doInBackground does all of this in one pass over
 * adapterConfigurationClasses, then calls ready with the listener and that map. A class is left
 * out of the map if it cannot be created or if the context is gone when the loop reaches it. For
 * example, with three names where one fails to load, ready receives two entries.
 */
package com.almedex.fadskit.sdk.baseadapters

import android.content.Context
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.factories.FadsKitReflection
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap

class AdapterConfigInitializationManager(
        context: Context,
        private val taskExecutor: TaskExecutor,
        private val adapterConfigurationClasses: Set<String>,
        private val networkMediationConfigurations: Map<String, Map<String, String>>,
        private val adapterConfigurationsInitializationListener: FadsAdapterConfInitializationListener
) {
        
        /**
         * The reference is weak, so this manager does not keep the context alive while the loop
         * runs.
         */
        private val weakContext : WeakReference<Context> = WeakReference(context)
        
        fun doInBackground(
                ready: (listener: FadsAdapterConfInitializationListener,
                        adapterConfigurations: Map<String, @JvmSuppressWildcards FadsAdapterConfiguration>) -> Unit
        ) {
                val adapterConfigurations: MutableMap<String, FadsAdapterConfiguration> = Collections.synchronizedMap(
                        HashMap())
                
                for (className in adapterConfigurationClasses) {
                        
                        // The class is built through its no-argument constructor and then cast.
                        // Any Exception thrown here skips that class.
                        val adapterInstance = try {
                                FadsKitReflection.instantiateClassWithEmptyConstructor(className,
                                        FadsAdapterConfiguration::class.java) as FadsAdapterConfiguration
                        } catch (exception: Exception) {
                                LogManager.log(
                                        "Unable to find class $className %s ",
                                        exception.localizedMessage
                                )
                                continue
                        } catch (error: NoClassDefFoundError) {
                                LogManager.log(
                                        "Unable to find class $className %s ",
                                        error.localizedMessage
                                )
                                continue
                        }
                        
                        // The context is read again for each class. Once it has been collected,
                        // every remaining class is skipped.
                        val context = weakContext.get()
                        if (context == null) {
                                LogManager.log("Context null. Unable to initialize adapter configuration $className %s ")
                                continue
                        }
                        val networkConfigMap = networkMediationConfigurations[className]
                        // Copying into a new map means a class with no entry in
                        // networkMediationConfigurations still gets an empty, non-null
                        // configuration.
                        val configuration: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
                        // nullable check here because MutableMap.putAll() causes NullPointerException
                        if (networkConfigMap != null) {
                                configuration.putAll(networkConfigMap)
                        }
                        
                        // Network setup is passed to taskExecutor and wrapped in trySafety, while
                        // the loop goes on to log and record the instance.
                        taskExecutor.runOnUiThread {
                                trySafety {
                                        adapterInstance.initializeNetwork(
                                                context, configuration, adapterConfigurationsInitializationListener
                                        )
                                }
                        }
                        
                        LogManager.log(
                                LogMessages.INITIALIZED_SDK_NETWORK_TYPE.text,
                                arrayOf<Any>(
                                        adapterInstance,
                                        configuration.toString()
                                )
                        )
                        // The instance is recorded after its setup is only handed off, so this map
                        // does not show whether initializeNetwork succeeded.
                        adapterConfigurations[className] = adapterInstance
                        
                }
                // ready is called once, after every class has been tried, even when the map is
                // empty.
                ready(adapterConfigurationsInitializationListener, adapterConfigurations)
        }
}
