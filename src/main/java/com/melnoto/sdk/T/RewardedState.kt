/*
 * Holds the app's ad and listener plus once-only flags. Open, click and reward each act once,
 * while close and errors act every time. reportError logs at ERROR when that level is enabled,
 * then always notifies the listener.
 */
package com.melnoto.sdk.T

import android.util.Log
import com.melnoto.sdk.J.AdError
import com.melnoto.sdk.i.Logger

/**
 * The app's side of a rewarded ad: the ad it handed in (may be null) and its listener.
 */
class RewardedCallbacks(val ad: Any?, val listener: RewardedListener) {

    fun reportError(error: AdError) {
        if (Logger.isLoggable(Log.ERROR)) {
            Logger.log(Log.ERROR, "Rewarded ad error: ${error.code}")
        }
        listener.onRewardedError(error)
    }
}

/**
 * The rewarded ad's flags; each event that sets one acts at most once.
 */
class RewardedState(val callbacks: RewardedCallbacks, val impressionTracker: Tracker, val logContext: String) {
    var destroyed = false
    var opened = false
    var clicked = false
    var rewarded = false
}
