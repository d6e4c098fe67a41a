/*
 * Enumerates three player states used to track video playback: none, started, paused.
 */
package com.moengage.inapp.internal.widgets

internal enum class VideoPlayerState {
    NONE, STARTED, PAUSED
}
