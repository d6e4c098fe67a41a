package com.moengage.inapp.internal.model.enums

/**
 * SHOWN is the only constant, so no other update type can be expressed.
 */
internal enum class StateUpdateType {
    SHOWN
}
