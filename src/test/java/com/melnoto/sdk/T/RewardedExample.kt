/*
 * Plays one rewarded ad from open to close and prints each step: what the ad player sends, what
 * the tracking server receives and what the app's listener hears. The session has a URL and a
 * script impression tracker and one URL end-card tracker, so open and end-card show each wait for
 * one request. Everything runs inside a single test method, and the server is stopped at the end.
 */
package com.melnoto.sdk.T

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example, not a test: the SDK inside an app, with Robolectric as the host, a local server as the
 * ad's tracking endpoint and this class's broadcasts as the ad player. Run: mvn -q test -Dtest=RewardedExample
 */
@RunWith(RobolectricTestRunner::class)
class RewardedExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val requests = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Prints each request and answers 204 with no body, as an ad's tracking endpoint would.
        server.createContext("/") { exchange ->
            println("tracking server: GET ${exchange.requestURI}")
            requests.add(exchange.requestURI.path)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val session = AdSession(
            context, "ad", RecordingListener { println("app: listener $it") },
            listOf(Bundle().apply { putString("url", "$base/impression") }, Bundle().apply { putString("js", "impression()") }),
            listOf(Bundle().apply { putString("url", "$base/end-card") })
        )
        // Idles the main looper so the broadcast is handled, then waits up to 10 seconds for each
        // expected request so that the server's line prints before the next step. A missed request
        // is not treated as an error.
        fun send(action: String, progress: Int? = null, requestsToWaitFor: Int = 0) {
            println("ad player: $action")
            val intent = Intent("com.melnoto.sdk.rewarded.$action")
                .putExtra("rtbsdk_rewarded_broadcastId", session.receiver.broadcastId)
            if (progress != null) intent.putExtra("rtbsdk_video_progress", progress)
            context.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            repeat(requestsToWaitFor) { requests.poll(10, TimeUnit.SECONDS) }
        }
        send("open", requestsToWaitFor = 1)
        // Shows the script tracker that open ran in the session's WebView.
        println("web view ran: ${shadowOf(session.trackingClient.webView).lastEvaluatedJavascript}")
        send("click")
        send("video_start")
        // Expected to print reward before finished.
        send("video_finish")
        send("video_dismiss", progress = 100)
        send("custom_end_card_show", requestsToWaitFor = 1)
        send("close")
        session.destroy()
        println("app: session destroyed")
        // Sent after destroy, this broadcast is no longer received, so the listener prints nothing
        // for it.
        send("open")
        server.stop(0)
    }
}
