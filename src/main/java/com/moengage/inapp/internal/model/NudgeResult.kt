/*
 * Reports success with a flag and an optional nudge, null by default.
 */
package com.moengage.inapp.internal.model

internal class NudgeResult(val isSuccess: Boolean, val nudge: Nudge? = null)
