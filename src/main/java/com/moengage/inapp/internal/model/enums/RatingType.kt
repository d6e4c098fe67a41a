package com.moengage.inapp.internal.model.enums

/**
 * Kind of icon a rating bar draws.
 */
enum class RatingType {
    STAR
}
