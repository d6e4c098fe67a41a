package com.moengage.inapp.internal.engine

/**
 * Size of the close button.
 */
private const val CLOSE_BUTTON_SIZE = 42

/**
 * Margin for the close button.
 */
private const val CLOSE_BUTTON_MARGIN = 21
