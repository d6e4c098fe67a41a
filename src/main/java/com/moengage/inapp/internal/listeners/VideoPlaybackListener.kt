/*
 * Callback interface told when video playback starts and when it pauses.
 */
package com.moengage.inapp.internal.listeners

internal interface VideoPlaybackListener {
    fun onStart()

    fun onPause()
}
