package com.moengage.inapp.internal.model.enums

/**
 * Size a resizeable nudge is shown in; a container without one is not resizeable.
 */
internal enum class DisplaySize {
    FULLSCREEN, MINIMISED
}
