/*
 * Codes an AdError can carry; the tests show rendering failures of rewarded ads reporting
 * ERROR_RENDERING_REWARDED.
 */
package com.melnoto.sdk.J

enum class ErrorCode {
    ERROR_RENDERING_REWARDED
}
