package com.moengage.inapp.internal.html

/**
 * These names are private to this file and cannot be seen from the parser.
 */
private const val USER_ATTRIBUTE_NAME = "name"
private const val USER_ATTRIBUTE_VALUE = "value"
private const val USER_ATTRIBUTE_WIDGET_ID = "widgetId"
private const val USER_ATTRIBUTE_RATING = "rating"
private const val USER_ATTRIBUTE_LATITUDE = "latitude"
private const val USER_ATTRIBUTE_LONGITUDE = "longitude"
