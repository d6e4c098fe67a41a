/*
 * Callback pair that brackets a change of an in-app's display size, each call receiving the size
 * in effect at that point.
 */
package com.moengage.inapp.internal.listeners

import com.moengage.inapp.internal.model.enums.DisplaySize

/**
 * InApps that can override their size on the type of device they are loaded on need to implement
 * this listener.
 */
internal interface OnInAppDisplaySizeChangeListener {

    fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize)

    fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize)
}
