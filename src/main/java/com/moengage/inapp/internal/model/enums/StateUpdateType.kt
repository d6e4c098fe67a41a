package com.moengage.inapp.internal.model.enums

/**
 * What happened to a campaign: shown counts a display, clicked marks the campaign clicked.
 */
internal enum class StateUpdateType {
    SHOWN,
    CLICKED
}
