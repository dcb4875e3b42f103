/*
 * Runs each tracking GET on a fresh background thread and reports the outcome to the
 * TrackingCallback from that thread. Reading responseCode is what sends the request, and the
 * connection is disconnected afterwards in every case.
 */
package com.melnoto.sdk.M

import android.content.Context
import com.melnoto.sdk.K.TrackingCallback
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Sends GET requests off the main thread and hands the response code or the failure to the callback.
 */
object HttpExecutor {

    fun request(
        context: Context,
        url: String?,
        headers: Map<String, String>,
        useCaches: Boolean,
        followRedirects: Boolean,
        callback: TrackingCallback
    ) {
        // This makes one new thread per call, and nothing joins it, so callbacks run on these
        // threads rather than on the caller's.
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.useCaches = useCaches
                connection.instanceFollowRedirects = followRedirects
                for ((name, value) in headers) {
                    connection.setRequestProperty(name, value)
                }
                try {
                    callback.onResponse(connection.responseCode)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception from building the URL or from connecting goes to onFailure, for
                // example a refused port.
                callback.onFailure(e)
            }
        }
    }
}
