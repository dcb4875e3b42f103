package com.melnoto.sdk.J

/**
 * An error handed to the app's listener.
 */
class AdError(val code: ErrorCode)
