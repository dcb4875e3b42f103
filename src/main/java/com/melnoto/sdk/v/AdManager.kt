/*
 * Holds the single AdManager in instance, which is null until one is made; the tests reset it to
 * null to force a fresh one.
 */
package com.melnoto.sdk.v

import android.content.Context

/**
 * The SDK's shared state. One instance is made, from the application context, under [lock].
 */
class AdManager(val context: Context) {

    companion object {
        val lock = Any()
        var instance: AdManager? = null
    }
}
