/*
 * Drives AdSession the way the ad player would. Each test sends action broadcasts carrying the
 * session's broadcastId and idles the main looper so onReceive has run. It then checks the
 * listener calls, the flags, the WebView's last script and the requests a local HTTP server
 * recorded. Tracking requests run on their own threads, so the request queue is polled with a
 * timeout, and a one-second poll that returns null stands for no request. Every test builds its
 * own server, listener and session.
 */
package com.melnoto.sdk.T

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.melnoto.sdk.J.ErrorCode
import com.melnoto.sdk.i.Logger
import com.melnoto.sdk.v.AdManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdSessionTest {

    private val context = RuntimeEnvironment.getApplication()
    private val requests = LinkedBlockingQueue<String>()
    /**
     * Binding port 0 picks a free port. Each hit is recorded as "path User-Agent" and answered
     * with 204, where -1 means no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add("${exchange.requestURI} ${exchange.requestHeaders.getFirst("User-Agent")}")
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    /**
     * Listener calls in order, named as RecordingListener names them.
     */
    private val calls = mutableListOf<String>()
    private val listener = RecordingListener { calls.add(it) }

    @After
    fun tearDown() {
        // http.agent is JVM-wide, so it is cleared so that one test's agent cannot reach the next
        // test.
        server.stop(0)
        System.clearProperty("http.agent")
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Either argument may be null, which makes URL-only or script-only trackers.
     */
    private fun tracker(url: String?, js: String?) = Bundle().apply {
        putString("url", url)
        putString("js", js)
    }

    /**
     * The impression list has one URL tracker and one script tracker; the end-card list has one
     * tracker with both.
     */
    private fun session(ad: Any? = "ad") = AdSession(
        context, ad, listener,
        listOf(tracker(url("/impression"), null), tracker(null, "impression()")),
        listOf(tracker(url("/end-card"), "endCard()"))
    )

    /**
     * id defaults to the receiver's own, so only a test that passes another id exercises the id
     * check. Idling the main looper delivers the broadcast before send returns.
     */
    private fun send(session: AdSession, action: String, progress: Int? = null, id: Long = session.receiver.broadcastId) {
        val intent = Intent("com.melnoto.sdk.$action").putExtra("rtbsdk_rewarded_broadcastId", id)
        // Without this extra the listener receives -1.
        if (progress != null) intent.putExtra("rtbsdk_video_progress", progress)
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextRequest(seconds: Long = 10) = requests.poll(seconds, TimeUnit.SECONDS)

    /**
     * The second open neither sends a request nor calls the listener again, so one flag guards
     * both.
     */
    @Test
    fun openFiresImpressionTrackersAndTellsTheListenerOnce() {
        // Expected to come back as the impression request's User-Agent.
        System.setProperty("http.agent", "TestAgent")
        val session = session()
        send(session, "rewarded.open")
        assertEquals("/impression TestAgent", nextRequest())
        // The script-only tracker ran in the session's own WebView.
        assertEquals("impression()", shadowOf(session.trackingClient.webView).lastEvaluatedJavascript)
        assertEquals(listOf("opened"), calls)

        send(session, "rewarded.open")
        // Waiting one second with no request shows that the repeated open fired nothing.
        assertNull(nextRequest(1))
        assertEquals(listOf("opened"), calls)
    }

    /**
     * Without an ad, open still sets the flag but skips the listener.
     */
    @Test
    fun openWithoutAnAdCallsNoListener() {
        val session = session(ad = null)
        send(session, "rewarded.open")
        assertTrue(session.rewardedState.opened)
        assertEquals(listOf<String>(), calls)
    }

    @Test
    fun trackingResultsAreLogged() {
        // Lets isLoggable pass at DEBUG, so the tracking callbacks write their lines.
        ShadowLog.setLoggable(Logger.TAG, Log.DEBUG)
        // Binding a socket and closing it leaves a port with nothing listening, so the second
        // tracker fails with ConnectException.
        val closedPort = ServerSocket(0).use { it.localPort }
        val session = AdSession(
            context, "ad", listener,
            listOf(tracker(url("/ok"), null), tracker("http://127.0.0.1:$closedPort/", null)), null
        )
        send(session, "rewarded.open")
        // These are matched by prefix, because the failure line goes on with the exception's
        // message. The first line carries Logger.format's "[rewarded]" prefix.
        val expected = listOf(
            "[rewarded] Tracking IMPRESSION url: ${url("/ok")}",
            "Tracking IMPRESSION request went through: HTTP 204",
            "Tracking IMPRESSION request failed: java.net.ConnectException"
        )
        // The two requests finish on their own threads in either order, so the log is checked
        // every 50 ms for up to 10 seconds until all three lines appear.
        val deadline = System.currentTimeMillis() + 10_000
        while (expected.any { line -> ShadowLog.getLogsForTag(Logger.TAG).none { it.msg.startsWith(line) } }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    /**
     * Click sets clickTracked on the impression list but sends no request to the server.
     */
    @Test
    fun clickTellsTheListenerOnceAndSendsNoRequest() {
        val session = session()
        send(session, "rewarded.click")
        send(session, "rewarded.click")
        assertEquals(listOf("click"), calls)
        assertTrue(session.rewardedState.impressionTracker.clickTracked)
        assertNull(nextRequest(1))
    }

    /**
     * Close has no flag, so every close reaches the listener.
     */
    @Test
    fun everyCloseTellsTheListener() {
        val session = session()
        send(session, "rewarded.close")
        send(session, "rewarded.close")
        assertEquals(listOf("closed", "closed"), calls)
    }

    /**
     * The first finish pays the reward before reporting finished, and the second only reports
     * finished. A dismiss with no progress extra reports -1.
     */
    @Test
    fun videoEventsReachTheListenerAndRewardOnce() {
        val session = session()
        send(session, "rewarded.video_start")
        send(session, "rewarded.video_skip")
        send(session, "rewarded.video_finish")
        send(session, "rewarded.video_finish")
        send(session, "rewarded.video_dismiss", progress = 42)
        send(session, "rewarded.video_dismiss")
        assertEquals(listOf("started", "skipped", "reward", "finished", "finished", "dismissed 42", "dismissed -1"), calls)
    }

    /**
     * Both error actions end in the same code.
     */
    @Test
    fun videoAndRewardedErrorsReportARenderingError() {
        val session = session()
        send(session, "rewarded.video_error")
        send(session, "rewarded.error")
        assertEquals(List(2) { "error ${ErrorCode.ERROR_RENDERING_REWARDED}" }, calls)
    }

    /**
     * Show fires the end-card URL and script once. The load results use the interstitial prefix
     * rather than rewarded.
     */
    @Test
    fun endCardEventsFireItsTrackersOnceAndSetItsFlags() {
        val session = session()
        send(session, "rewarded.custom_end_card_show")
        send(session, "rewarded.custom_end_card_show")
        // The trailing space ends the path before the User-Agent part of the recorded line.
        assertTrue(nextRequest()!!.startsWith("/end-card "))
        assertNull(nextRequest(1))
        assertEquals("endCard()", shadowOf(session.trackingClient.webView).lastEvaluatedJavascript)
        send(session, "rewarded.custom_end_card_click")
        send(session, "interstitial.end_card_load_success")
        send(session, "interstitial.end_card_load_failure")
        val state = session.videoState
        assertTrue(state.endCardShown && state.videoTracker.clickTracked && state.endCardClicked)
        assertTrue(state.endCardLoaded && state.endCardFailed)
    }

    /**
     * A wrong id is ignored while the receiver is registered. After destroy the receiver is
     * unregistered, so neither open nor close arrives.
     */
    @Test
    fun anotherIdOrAnEndedSessionChangesNothing() {
        val session = session()
        send(session, "rewarded.open", id = session.receiver.broadcastId + 1)
        session.destroy()
        send(session, "rewarded.open")
        send(session, "rewarded.close")
        assertTrue(session.receiver.closed && session.rewardedState.destroyed && session.videoState.destroyed)
        assertFalse(session.rewardedState.opened)
        assertEquals(listOf<String>(), calls)
        assertNull(nextRequest(1))
    }

    /**
     * Clearing the singleton makes the first session create the AdManager and the second reuse it.
     * It holds the application context even though the first session was given a wrapper.
     */
    @Test
    fun receiversShareOneAdManagerOnTheApplicationContext() {
        AdManager.instance = null
        val first = AdSession(ContextWrapper(context), null, listener, null, null)
        val second = session()
        assertSame(first.receiver.adManager, second.receiver.adManager)
        assertSame(context, first.receiver.adManager.context)
    }
}
