@file:JvmName("HtmlViewEngineKt")

package com.moengage.inapp.internal.engine

/**
 * Scripts in the campaign HTML reach the JavaScript interface under this name.
 */
internal const val INTERFACE_NAME: String = "moengageInternal"

/**
 *  "text/html", represents a String consisting of HTML data in the same general format
 *  as would be used for an entity body of a HTTP message using a MIME type of "text/html".
 */
internal const val HTML_MIME_TYPE = "text/html"

/**
 * Encoding of the data
 */
internal const val HTML_ENCODING = "utf-8"

/**
 * URI scheme prefix for local file://
 */
internal const val FILE_URI_SCHEME_PREFIX = "file://"

/**
 * Ends the base URL so it points at a directory.
 */
internal const val FILE_PATH_SEPARATOR = "/"
