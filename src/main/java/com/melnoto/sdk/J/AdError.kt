package com.melnoto.sdk.J

/**
 * An error handed to the app's listener.
 */
data class AdError(val code: ErrorCode)
