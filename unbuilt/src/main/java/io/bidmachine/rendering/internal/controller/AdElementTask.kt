/*
 * Runs an AdElement as a CancelableTask, catching anything it throws and passing it to
 * ErrorReporter instead of letting it leave runTask.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.ErrorReporter
import io.bidmachine.rendering.utils.taskmanager.CancelableTask

class AdElementTask(
    private val adElement: AdElement,
) : CancelableTask() {

    override fun runTask() {
        // Catching Throwable, not only Exception, also stops Errors from reaching the caller of
        // runTask.
        try {
            adElement.run()
        } catch (throwable: Throwable) {
            ErrorReporter.report(throwable)
        }
    }
}
