/*
 * Declares three sync kinds as plain constants, with no data or behaviour.
 */
package com.moengage.inapp.internal.model

enum class SyncType {
    APP_OPEN, IMMEDIATE, SEGMENT_RE_EVALUATION
}
