package com.moengage.inapp.internal

/**
 * False for the strings a page's JavaScript hands over for a missing value: blank, "undefined"
 * and "null".
 */
internal fun isValidJavaScriptString(string: String): Boolean =
    string.isNotBlank() && string != "undefined" && string != "null"
