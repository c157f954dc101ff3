/*
 * Names the JVM facade class for this file's top-level declarations ClientKt.
 */
@file:JvmName("ClientKt")

package com.pelranor.android.rest

private const val TAG = "Client"
