/*
 * Logs, at DEBUG and only when that level is enabled for the SDK tag, whether a tracking request
 * got an HTTP status or threw. The type names the request kind in each line.
 */
package com.melnoto.sdk.K

import android.util.Log
import com.melnoto.sdk.i.Logger

/**
 * Told by HttpExecutor how a tracking request of the given type ended, and logs it.
 */
class TrackingCallback(private val type: String) {

    fun onResponse(code: Int) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, "Tracking $type request went through: HTTP $code")
        }
    }

    fun onFailure(error: Exception) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, "Tracking $type request failed: $error")
        }
    }
}
