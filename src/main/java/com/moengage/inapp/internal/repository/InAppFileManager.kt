package com.moengage.inapp.internal.repository

/**
 * Forward slash that separates segments in built file paths.
 */
private const val FILE_PATH_SEPARATOR = "/"

private const val HTML_SUBFOLDER = "html"
