/*
 * A member-less annotation that is kept at runtime for reflection.
 */
package com.dalmelio.xcmp.data.common.module

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class Json
