/*
 * Builds, when invoked, a log line for a volume change attempted while the media player is not
 * initialized.
 */
package com.moengage.inapp.internal.engine

internal class VolumeNotInitializedMessage(private val helper: NudgesViewEngineHelper) : () -> String {
    override fun invoke(): String {
        return "${helper.tag} setVolume(): media player not initialized"
    }
}
