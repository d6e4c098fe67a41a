package com.moengage.inapp.internal.engine

private const val CONTROLLER_BUTTON_SIZE = 48

private const val CONTROLLER_BUTTON_PADDING = 8

private const val CONTROLLER_HIDE_INTERVAL = 1500L

/**
 * Declared Long to match the type that Animator durations take.
 */
private const val RESIZEABLE_NUDGES_DEFAULT_ANIMATION_DURATION: Long = 300

private const val IS_AUDIO_ENABLED_STATE_YES = "yes"
