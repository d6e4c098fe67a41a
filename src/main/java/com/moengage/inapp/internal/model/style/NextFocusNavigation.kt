package com.moengage.inapp.internal.model.style

/**
 * Holds four integers, one per direction; equality and hashCode compare all four.
 */
data class NextFocusNavigation(val up: Int, val right: Int, val down: Int, val left: Int)
