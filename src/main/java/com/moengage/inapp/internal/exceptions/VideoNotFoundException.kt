package com.moengage.inapp.internal.exceptions

/**
 * An exception representing Video could not be rendered.
 *
 * The exception provides the reason for the video not showing.
 *
 * */
internal class VideoNotFoundException(errorMessage: String) : Exception(errorMessage)
