/*
 * One rating icon: its numeric value, text, separate selected and unselected looks, and optional
 * accessibility data.
 */
package com.moengage.inapp.internal.model.customrating

import com.moengage.campaigns.core.model.AccessibilityData

internal data class RatingIcon(
    val value: Int,
    val description: String,
    val selectedState: RatingIconState,
    val unselectedState: RatingIconState,
    val accessibilityData: AccessibilityData? = null
)
