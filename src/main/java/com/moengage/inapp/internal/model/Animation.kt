package com.moengage.inapp.internal.model

/**
 * Entry and exit animations as animation resource ids; -1 means none.
 */
internal data class Animation(val entry: Int, val exit: Int)
