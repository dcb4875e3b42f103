/*
 * Turns each listener call into a short string, so tests can compare the calls in order as a list.
 * Errors carry their code and dismissals their progress, for example "dismissed 42".
 */
package com.melnoto.sdk.T

import com.melnoto.sdk.J.AdError

/**
 * The app's listener in the tests and the example: hands each call, by name, to [record].
 */
class RecordingListener(private val record: (String) -> Unit) : RewardedListener {
    override fun onRewardedOpened() = record("opened")
    override fun onRewardedClick() = record("click")
    override fun onRewardedClosed() = record("closed")
    override fun onReward() = record("reward")
    override fun onRewardedError(error: AdError) = record("error ${error.code}")
    override fun onVideoStarted() = record("started")
    override fun onVideoSkipped() = record("skipped")
    override fun onVideoFinished() = record("finished")
    override fun onVideoDismissed(progress: Int) = record("dismissed $progress")
}
