/*
 * Callers check isLoggable before building a message. format prefixes the context, so
 * format("rewarded", "x") gives "[rewarded] x".
 */
package com.melnoto.sdk.i

import android.util.Log

/**
 * Writes the SDK's log lines under one tag. Levels are android.util.Log's.
 */
object Logger {

    const val TAG = "MelnotoSdk"

    fun isLoggable(level: Int) = Log.isLoggable(TAG, level)

    fun log(level: Int, message: String) {
        Log.println(level, TAG, message)
    }

    fun format(logContext: String, message: String) = "[$logContext] $message"
}
