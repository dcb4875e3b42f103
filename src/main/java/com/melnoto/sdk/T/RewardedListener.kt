/*
 * Callbacks the app implements. Per the tests, onVideoDismissed gets the broadcast's progress, or
 * -1 when the broadcast carries none.
 */
package com.melnoto.sdk.T

import com.melnoto.sdk.J.AdError

/**
 * What the app implements to hear about its rewarded ad.
 */
interface RewardedListener {
    fun onRewardedOpened()
    fun onRewardedClick()
    fun onRewardedClosed()
    fun onReward()
    fun onRewardedError(error: AdError)
    fun onVideoStarted()
    fun onVideoSkipped()
    fun onVideoFinished()
    fun onVideoDismissed(progress: Int)
}
