package com.moengage.inapp.internal.exceptions

/**
 * An exception representing Image could not be rendered.
 *
 * The exception provides the reason for the image not showing.
 *
 * */
internal class ImageNotFoundException(errorMessage: String) : Exception(errorMessage)
