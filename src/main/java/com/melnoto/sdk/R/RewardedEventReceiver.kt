/*
 * Listens for rewarded-ad lifecycle broadcasts and turns each one into state changes and listener
 * callbacks on the attached AdSession. Each receiver gets a random id and handles only intents
 * whose "rtbsdk_rewarded_broadcastId" extra carries that same id, so it ignores broadcasts meant
 * for another receiver with the same actions. onReceive maps the action to a RewardedEvent and
 * then acts on the session's rewardedState for open, click, close, reward and error, and on its
 * videoState for end-card events. Video start, skip, finish and dismiss are passed to the session
 * itself. Flags on the states make open, click, reward and the end-card events take effect once,
 * and a destroyed state ignores them.
 */
package com.melnoto.sdk.R

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log
import com.melnoto.sdk.J.AdError
import com.melnoto.sdk.J.ErrorCode
import com.melnoto.sdk.K.TrackingCallback
import com.melnoto.sdk.M.HttpExecutor
import com.melnoto.sdk.T.AdSession
import com.melnoto.sdk.i.Logger
import com.melnoto.sdk.v.AdManager
import com.melnoto.sdk.v.TrackingType
import java.util.HashMap
import java.util.Random

/**
 * The context is used only to reach its application context when the shared AdManager has to be
 * created.
 */
internal class RewardedEventReceiver(context: Context) : BroadcastReceiver() {

    /**
     * While this is null, onReceive drops every broadcast. It must be assigned before any event
     * can be handled.
     */
    var session: AdSession? = null
    /**
     * The id that senders must echo in the intent extra. The extra defaults to -1L when absent, so
     * an intent without it is dropped unless this random value happens to be -1.
     */
    val broadcastId = Random().nextLong()

    // Shared instance, created once from the application context
    val adManager: AdManager = synchronized(AdManager.lock) {
        if (AdManager.instance == null) {
            AdManager.instance = AdManager(context.applicationContext)
        }
        AdManager.instance!!
    }
    /**
     * Once true, onReceive returns at its first check and every later broadcast is ignored.
     */
    var closed = false
    /**
     * Holds the 15 actions listed in init, which are the same strings that onReceive's when maps
     * to events.
     */
    val intentFilter = IntentFilter()

    init {
        intentFilter.addAction("com.melnoto.sdk.rewarded.open")
        intentFilter.addAction("com.melnoto.sdk.rewarded.click")
        intentFilter.addAction("com.melnoto.sdk.rewarded.close")
        intentFilter.addAction("com.melnoto.sdk.rewarded.video_start")
        intentFilter.addAction("com.melnoto.sdk.rewarded.video_skip")
        intentFilter.addAction("com.melnoto.sdk.rewarded.video_finish")
        intentFilter.addAction("com.melnoto.sdk.rewarded.video_dismiss")
        intentFilter.addAction("com.melnoto.sdk.rewarded.video_error")
        intentFilter.addAction("com.melnoto.sdk.rewarded.custom_end_card_show")
        intentFilter.addAction("com.melnoto.sdk.rewarded.custom_end_card_click")
        intentFilter.addAction("com.melnoto.sdk.rewarded.default_end_card_show")
        intentFilter.addAction("com.melnoto.sdk.rewarded.default_end_card_click")
        intentFilter.addAction("com.melnoto.sdk.interstitial.end_card_load_success")
        intentFilter.addAction("com.melnoto.sdk.interstitial.end_card_load_failure")
        intentFilter.addAction("com.melnoto.sdk.rewarded.error")
    }

    /**
     * The guards run in order: closed or no session, then a mismatched broadcast id. Only after
     * both pass is the action decoded.
     */
    override fun onReceive(context: Context, intent: Intent) {

        if (closed || session == null) {
            return
        }

        val intentBroadcastId = intent.getLongExtra("rtbsdk_rewarded_broadcastId", -1L)

        // Only react to broadcasts addressed to this receiver
        if (broadcastId != intentBroadcastId) {
            return
        }

        val localSession = session!!
        // Unknown actions become NONE. DEFAULT_END_CARD_SHOW and DEFAULT_END_CARD_CLICK are also
        // mapped, but no branch below handles them, so like NONE they reach the empty else.
        val event = when (intent.action) {
            "com.melnoto.sdk.rewarded.open" -> RewardedEvent.OPEN
            "com.melnoto.sdk.rewarded.click" -> RewardedEvent.CLICK
            "com.melnoto.sdk.rewarded.close" -> RewardedEvent.CLOSE
            "com.melnoto.sdk.rewarded.video_start" -> RewardedEvent.VIDEO_START
            "com.melnoto.sdk.rewarded.video_skip" -> RewardedEvent.VIDEO_SKIP
            "com.melnoto.sdk.rewarded.video_finish" -> RewardedEvent.VIDEO_FINISH
            "com.melnoto.sdk.rewarded.video_dismiss" -> RewardedEvent.VIDEO_DISMISS
            "com.melnoto.sdk.rewarded.video_error" -> RewardedEvent.VIDEO_ERROR
            "com.melnoto.sdk.rewarded.error" -> RewardedEvent.ERROR
            "com.melnoto.sdk.rewarded.custom_end_card_show" -> RewardedEvent.CUSTOM_END_CARD_SHOW
            "com.melnoto.sdk.rewarded.custom_end_card_click" -> RewardedEvent.CUSTOM_END_CARD_CLICK
            "com.melnoto.sdk.rewarded.default_end_card_show" -> RewardedEvent.DEFAULT_END_CARD_SHOW
            "com.melnoto.sdk.rewarded.default_end_card_click" -> RewardedEvent.DEFAULT_END_CARD_CLICK
            "com.melnoto.sdk.interstitial.end_card_load_success" -> RewardedEvent.END_CARD_LOAD_SUCCESS
            "com.melnoto.sdk.interstitial.end_card_load_failure" -> RewardedEvent.END_CARD_LOAD_FAILURE
            else -> RewardedEvent.NONE
        }
        // Extras are read only by VIDEO_DISMISS, which needs the progress value.
        val extras = intent.extras
        // The session must still hold its receiver
        localSession.receiver!!
        // When rewardedState is null, nothing below runs, including the video and end-card events.
        val rewardedState = localSession.rewardedState
        val videoState = localSession.videoState

        if (rewardedState != null) {
            when (event) {
                RewardedEvent.OPEN -> {
                    // Both flags are checked, so a second OPEN, or one after destroy, does
                    // nothing.
                    if (!rewardedState.destroyed && !rewardedState.opened) {
                        val tracker = rewardedState.impressionTracker!!
                        // The impression flag on the tracker is separate from
                        // rewardedState.opened, so trackers fire at most once per tracker.
                        if (!tracker.impressionTracked) {
                            val trackers = tracker.trackers
                            val trackingType = TrackingType.IMPRESSION
                            if (trackers != null) {
                                // Fire each impression tracker, as a URL request or as JavaScript
                                for (item in trackers) {
                                    // A tracker item may carry both "url" and "js", and each
                                    // non-empty one is fired. TextUtils.isEmpty is true for null,
                                    // so a null item or a missing key is skipped.
                                    if (!TextUtils.isEmpty(item?.getString("url"))) {
                                        if (Logger.isLoggable(Log.DEBUG)) {
                                            Logger.log(Log.DEBUG, Logger.format(
                                                tracker.logContext,
                                                "Tracking $trackingType url: ${item?.getString("url")}"
                                            ))
                                        }
                                        val client = tracker.trackingClient!!
                                        val url = item?.getString("url")
                                        // The User-Agent header is sent only when the "http.agent"
                                        // system property is non-empty. Otherwise the headers map
                                        // is sent empty.
                                        val userAgent = System.getProperty("http.agent")
                                        val headers = HashMap<String, String>()
                                        if (!TextUtils.isEmpty(userAgent)) {
                                            headers["User-Agent"] = userAgent!!
                                        }
                                        HttpExecutor.request(
                                            client.context, url, headers, false, true,
                                            TrackingCallback("IMPRESSION")
                                        )
                                    }
                                    if (!TextUtils.isEmpty(item?.getString("js"))) {
                                        if (Logger.isLoggable(Log.DEBUG)) {
                                            Logger.log(Log.DEBUG, Logger.format(
                                                tracker.logContext,
                                                "Tracking $trackingType js: ${item?.getString("js")}"
                                            ))
                                        }
                                        val client = tracker.trackingClient!!
                                        client.executeJavascript(item?.getString("js"))
                                    }
                                }
                            }
                            // This is set after the loop even when trackers is null, so a null
                            // list also counts as tracked.
                            tracker.impressionTracked = true
                        }
                        val callbacks = rewardedState.callbacks
                        // The open callback needs callbacks.ad, yet opened is set to true
                        // regardless. An OPEN arriving while ad is null therefore never calls
                        // onRewardedOpened later.
                        if (callbacks.ad != null) {
                            callbacks.listener.onRewardedOpened()
                        }
                        rewardedState.opened = true
                    }
                }
                RewardedEvent.CLICK -> {
                    if (!rewardedState.destroyed && !rewardedState.clicked) {
                        val tracker = rewardedState.impressionTracker!!
                        // Here the click only sets the flag; no tracker request or script is sent
                        // in this branch.
                        if (!tracker.clickTracked) {
                            tracker.clickTracked = true
                        }
                        rewardedState.callbacks.listener.onRewardedClick()
                        rewardedState.clicked = true
                    }
                }
                RewardedEvent.CLOSE -> {
                    // There is no once-flag, so each CLOSE broadcast calls onRewardedClosed again
                    // while the state is not destroyed.
                    if (!rewardedState.destroyed) {
                        rewardedState.callbacks.listener.onRewardedClosed()
                    }
                }
                // Start and skip are passed to the session without checking destroyed.
                RewardedEvent.VIDEO_START -> localSession.onVideoStarted()
                RewardedEvent.VIDEO_SKIP -> localSession.onVideoSkipped()
                RewardedEvent.VIDEO_FINISH -> {
                    // The reward is granted once. onVideoFinished still runs on every finish
                    // broadcast, even after destroy.
                    if (!rewardedState.destroyed && !rewardedState.rewarded) {
                        rewardedState.callbacks.listener.onReward()
                        rewardedState.rewarded = true
                    }
                    localSession.onVideoFinished()
                }
                RewardedEvent.VIDEO_DISMISS -> {
                    // A missing progress extra and missing extras both pass -1, so -1 means no
                    // progress was reported.
                    if (extras != null) {
                        localSession.onVideoDismissed(
                            extras.getInt("rtbsdk_video_progress", -1)
                        )
                    } else {
                        localSession.onVideoDismissed(-1)
                    }
                }
                // Each video or rewarded error reports ERROR_RENDERING_REWARDED again, because no
                // flag stops a repeat.
                RewardedEvent.VIDEO_ERROR, RewardedEvent.ERROR -> {
                    // A destroyed state suppresses the error report. Otherwise, both action
                    // strings produce the same error code.
                    if (!rewardedState.destroyed) {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.log(Log.DEBUG, Logger.format(
                                rewardedState.logContext,
                                "Rewarded error"
                            ))
                        }
                        rewardedState.callbacks.reportError(
                            AdError(ErrorCode.ERROR_RENDERING_REWARDED)
                        )
                    }
                }
                RewardedEvent.CUSTOM_END_CARD_SHOW -> {
                    // End-card events act on videoState and do nothing when the session has none.
                    if (videoState != null) {
                        // This mirrors OPEN's impression logic but uses videoState.videoTracker,
                        // with no listener callback. endCardShown then blocks later shows.
                        if (!videoState.destroyed && !videoState.endCardShown) {
                            val tracker = videoState.videoTracker
                            if (!tracker.impressionTracked) {
                                val trackers = tracker.trackers
                                val trackingType = TrackingType.IMPRESSION
                                if (trackers != null) {
                                    // Fire each impression tracker, as a URL request or as JavaScript
                                    for (item in trackers) {
                                        if (!TextUtils.isEmpty(item?.getString("url"))) {
                                            if (Logger.isLoggable(Log.DEBUG)) {
                                                Logger.log(Log.DEBUG, Logger.format(
                                                    tracker.logContext,
                                                    "Tracking $trackingType url: ${item?.getString("url")}"
                                                ))
                                            }
                                            val client = tracker.trackingClient!!
                                            val url = item?.getString("url")
                                            val userAgent = System.getProperty("http.agent")
                                            val headers = HashMap<String, String>()
                                            if (!TextUtils.isEmpty(userAgent)) {
                                                headers["User-Agent"] = userAgent!!
                                            }
                                            HttpExecutor.request(
                                                client.context, url, headers, false, true,
                                                TrackingCallback("IMPRESSION")
                                            )
                                        }
                                        if (!TextUtils.isEmpty(item?.getString("js"))) {
                                            if (Logger.isLoggable(Log.DEBUG)) {
                                                Logger.log(Log.DEBUG, Logger.format(
                                                    tracker.logContext,
                                                    "Tracking $trackingType js: ${item?.getString("js")}"
                                                ))
                                            }
                                            val client = tracker.trackingClient!!
                                            client.executeJavascript(item?.getString("js"))
                                        }
                                    }
                                }
                                tracker.impressionTracked = true
                            }
                            videoState.endCardShown = true
                        }
                    }
                }
                RewardedEvent.CUSTOM_END_CARD_CLICK -> {
                    if (videoState != null) {
                        if (!videoState.destroyed && !videoState.endCardClicked) {
                            val tracker = videoState.videoTracker
                            // Like CLICK, this only marks the click as tracked and makes no
                            // request.
                            if (!tracker.clickTracked) {
                                tracker.clickTracked = true
                            }
                            videoState.endCardClicked = true
                        }
                    }
                }
                RewardedEvent.END_CARD_LOAD_SUCCESS -> {
                    if (videoState != null) {
                        // The success and failure flags are independent, so both may end up true
                        // if both broadcasts arrive.
                        if (!videoState.destroyed && !videoState.endCardLoaded) {
                            videoState.endCardLoaded = true
                        }
                    }
                }
                RewardedEvent.END_CARD_LOAD_FAILURE -> {
                    if (videoState != null) {
                        // Only the flag is set. Nothing in this receiver reports the failure to a
                        // listener.
                        if (!videoState.destroyed && !videoState.endCardFailed) {
                            videoState.endCardFailed = true
                        }
                    }
                }
                else -> {}
            }
        }
    }

}
