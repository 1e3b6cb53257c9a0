/*
 * Declares one private string constant; the JvmName annotation sets this file's JVM class name.
 */
@file:JvmName("ColoringTaskExecutorKt")

package com.unity3d.player

private val KEY_NAME_THREAD = "happy_color_thread_"
