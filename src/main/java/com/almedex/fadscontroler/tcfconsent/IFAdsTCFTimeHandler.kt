/*
 * Contract for timing a request: start it with a timeout callback, then stop it.
 */
package com.almedex.fadscontroler.tcfconsent

interface IFAdsTCFTimeHandler {
	fun startRequest(requestTimeout: () -> Unit)
	fun stopRequest()
}
