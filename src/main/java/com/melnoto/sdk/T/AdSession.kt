/*
 * Ties one ad's state together. The receiver gets the session before it is registered, so no
 * delivered broadcast finds the session unset. Both Trackers share one TrackingClient, and so one
 * WebView, and their log contexts are "rewarded" and "end card". Video start, skip, finish and
 * dismiss go straight to the listener with no flag, so repeated broadcasts repeat the calls.
 */
package com.melnoto.sdk.T

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.melnoto.sdk.R.RewardedEventReceiver

/**
 * One rewarded ad on screen. It registers a receiver for the ad player's broadcasts, which send
 * the receiver's broadcastId, and passes their events to the app's listener until [destroy].
 */
class AdSession(
    private val context: Context,
    ad: Any?,
    private val listener: RewardedListener,
    impressionTrackers: List<Bundle>?,
    endCardTrackers: List<Bundle>?
) {
    internal val receiver = RewardedEventReceiver(context)
    val trackingClient = TrackingClient(context)
    val rewardedState = RewardedState(
        RewardedCallbacks(ad, listener), Tracker(impressionTrackers, trackingClient, "rewarded"), "rewarded"
    )
    val videoState = VideoState(Tracker(endCardTrackers, trackingClient, "end card"))

    init {
        receiver.session = this
        // API 33 added the export flag. RECEIVER_NOT_EXPORTED keeps other apps from sending these
        // actions, while the app's own broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, receiver.intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, receiver.intentFilter)
        }
    }

    fun onVideoStarted() = listener.onVideoStarted()

    fun onVideoSkipped() = listener.onVideoSkipped()

    fun onVideoFinished() = listener.onVideoFinished()

    fun onVideoDismissed(progress: Int) = listener.onVideoDismissed(progress)

    fun destroy() {
        // After destroy no broadcast reaches the receiver, as the tests check.
        rewardedState.destroyed = true
        videoState.destroyed = true
        receiver.closed = true
        context.unregisterReceiver(receiver)
    }
}
