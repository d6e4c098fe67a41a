package com.moengage.inapp.internal.engine

import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.listeners.OnInAppDisplaySizeChangeListener
import com.moengage.inapp.internal.model.NativeCampaignPayload

private const val CONTROLLER_BUTTON_SIZE = 48

private const val CONTROLLER_BUTTON_PADDING = 8

private const val CONTROLLER_HIDE_INTERVAL = 1500L

/**
 * Declared Long to match the type that Animator durations take.
 */
private const val RESIZEABLE_NUDGES_DEFAULT_ANIMATION_DURATION: Long = 300

private const val IS_AUDIO_ENABLED_STATE_YES = "yes"

/**
 * State that the resize animator listeners and the video and size-change log messages of a nudge
 * share: the instance, the nudge's payload and the listener told when its display size changes.
 */
internal class NudgesViewEngineHelper(
    val sdkInstance: SdkInstance,
    val payload: NativeCampaignPayload
) {
    val tag = "${MODULE_TAG}NudgesViewEngineHelper"

    var onInAppDisplaySizeChangeListener: OnInAppDisplaySizeChangeListener? = null
}
