package com.melnoto.sdk.K

import com.melnoto.sdk.i.Logger

/**
 * Told by HttpExecutor how a tracking request of the given type ended, and logs it.
 */
class TrackingCallback(private val type: String) {

    fun onResponse(code: Int) {
        if (Logger.isLoggable(3)) {
            Logger.log(3, "Tracking $type request went through: HTTP $code")
        }
    }

    fun onFailure(error: Exception) {
        if (Logger.isLoggable(3)) {
            Logger.log(3, "Tracking $type request failed: $error")
        }
    }
}
