/*
 * Keys for the six static video control images in VideoComponent.
 */
package com.moengage.inapp.internal.model.enums

internal enum class InAppStaticImageType {
    MUTE, UNMUTE, PLAY, PAUSE, MINIMIZE, MAXIMIZE
}
