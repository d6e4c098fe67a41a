/*
 * Pairs a native campaign payload with the Android View that displays it.
 */
package com.moengage.inapp.internal.model

import android.view.View

internal class Nudge(val nativeCampaignPayload: NativeCampaignPayload, val view: View)
