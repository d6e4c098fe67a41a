/*
 * Immutable value with a margin, width and height; equality compares all three.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin

data class HtmlNudgeStyle(val margin: Margin, val width: Double, val height: Double)
