/*
 * Flags that make a tracker list's impression and click fire at most once; logContext prefixes its
 * log lines.
 */
package com.melnoto.sdk.T

import android.os.Bundle

/**
 * A list of trackers, each a Bundle with a "url", a "js" or both, and whether they have fired.
 */
class Tracker(val trackers: List<Bundle>?, val trackingClient: TrackingClient, val logContext: String) {
    var impressionTracked = false
    var clickTracked = false
}
