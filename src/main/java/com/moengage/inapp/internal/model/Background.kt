/*
 * Background with an optional color and an optional content string, both nullable.
 */
package com.moengage.inapp.internal.model

data class Background(val color: Color?, val content: String?)
