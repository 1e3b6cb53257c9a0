/*
 * Holds two status labels that only this file can reference.
 */
package com.almedex.admobmediation.networks

private const val errorStatus = "error"
private const val successStatus = "success"
