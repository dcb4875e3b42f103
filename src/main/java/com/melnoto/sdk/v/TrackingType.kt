/*
 * Kinds of tracking request; the name shows up in log lines such as "Tracking IMPRESSION url".
 */
package com.melnoto.sdk.v

enum class TrackingType {
    IMPRESSION
}
