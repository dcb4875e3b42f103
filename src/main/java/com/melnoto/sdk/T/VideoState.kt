/*
 * End-card flags. Per the tests, show fires its trackers at most once, and the load results only
 * set flags.
 */
package com.melnoto.sdk.T

/**
 * The video's end card: its trackers and flags.
 */
class VideoState(val videoTracker: Tracker) {
    var destroyed = false
    var endCardShown = false
    var endCardClicked = false
    var endCardLoaded = false
    var endCardFailed = false
}
