/*
 * Private constants for the close button's size and its margin.
 */
package com.moengage.inapp.internal.engine

private const val CLOSE_BUTTON_SIZE = 48
private const val CLOSE_BUTTON_MARGIN = 24
