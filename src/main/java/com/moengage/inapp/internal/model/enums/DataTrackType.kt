/*
 * Public enum naming two kinds of tracked data: events and user attributes.
 */
package com.moengage.inapp.internal.model.enums

enum class DataTrackType {
    EVENT, USER_ATTRIBUTE
}
