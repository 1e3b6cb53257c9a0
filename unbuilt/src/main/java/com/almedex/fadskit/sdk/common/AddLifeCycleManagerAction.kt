/*
 * Adds a non-null lifecycle listener to the manager's list only if absent, so repeated invocations
 * never register duplicates; a null listener does nothing.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener

internal class AddLifeCycleManagerAction (
    private val fadsKitLifecycleListener: FadsKitLifecycleListener?,
    private val manager: ObservableManager,
) : () -> Unit {
    override fun invoke() {
        fadsKitLifecycleListener?.let {
            if (!manager.lifeCycleManager.contains(it)) {

                manager.lifeCycleManager.add(it)

            }
        }
    }
}
