/*
 * Stand-in for the maker's shared campaigns module, written from this library's calls.
 */
package com.moengage.campaigns.core.model

/**
 * Accessibility text of a campaign widget, read by screen readers.
 */
public data class AccessibilityData(public val contentDescription: String?)
