/*
 * Events a rewarded-ad broadcast can carry, one per action, such as rewarded.open or
 * interstitial.end_card_load_success in the tests.
 */
package com.melnoto.sdk.R

/**
 * What a rewarded-ad broadcast asks for. NONE stands for an action that onReceive does not know.
 */
internal enum class RewardedEvent {
    OPEN,
    CLICK,
    CLOSE,
    VIDEO_START,
    VIDEO_SKIP,
    VIDEO_FINISH,
    VIDEO_DISMISS,
    VIDEO_ERROR,
    ERROR,
    CUSTOM_END_CARD_SHOW,
    CUSTOM_END_CARD_CLICK,
    DEFAULT_END_CARD_SHOW,
    DEFAULT_END_CARD_CLICK,
    END_CARD_LOAD_SUCCESS,
    END_CARD_LOAD_FAILURE,
    NONE
}
